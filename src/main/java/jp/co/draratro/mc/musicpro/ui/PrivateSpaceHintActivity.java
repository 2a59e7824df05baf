/*
 * Shows a hint dialog over a plain layout and closes the activity once the user answers or the
 * dialog goes away. Tapping outside does not cancel it.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;

public class PrivateSpaceHintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Mipmap.activityPrivateSpaceHint);

        // Both the dismiss task and the OK button call finish, so the activity ends however the
        // dialog closes.
        new DialogNormal<>().setMessage(ResourceIds.String.privateSpaceHint)
                .setCancelableOutside(false)
                .setOnDismissTask(this::onHintConfirmed)
                .setOkButton(this::onHintDismissed)
                .show();
    }

    private void onHintConfirmed() {
        finish();
    }

    private boolean onHintDismissed(DialogNormal dialog, View view) {
        finish();
        return false;
    }
}
