package jp.co.draratro.mc.musicpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.FileOutputStream;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.ui.VideoRecordTakeTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README, Start): the application class first, then the
 * manifest's MAIN/LAUNCHER activity, or the activity named by -Dactivity=NAME (with -Dextra=KEY=VALUE),
 * the main looper run, each video's end reported as the device would and the looper run on until the
 * screen settles; prints the visible texts and ids of the window and saves it as
 * target/start.png. Not a test of its own: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent;
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        } else {
            intent = new Intent();
        }
        if (!name.contains(".")) name = "jp.co.draratro.mc.musicpro.ui." + name;
        if (!name.endsWith("WelcomeActivity") && !name.endsWith("ProjectManagerActivity")
                && ProjectManager.getInstance().getCurrentProject() == null) {
            // The project list's part (ProjectManagerFragment), on its screen: a new project of the screen's kind,
            // selected. Its first project (the tutorial's) loads the effect lists' texts from its activity.
            Robolectric.buildActivity(jp.co.draratro.mc.musicpro.ui.ProjectManagerActivity.class).setup();
            while (!"created".equals(jp.co.draratro.mc.musicpro.setting.PreferenceStore.getString("TutorialProjectCreated", ""))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
            ProjectManager projects = ProjectManager.getInstance();
            long id = projects.createProject("Start", name.contains(".ui.Video") ? 1 : 0);
            projects.setProjectId(id);
            projects.setCurrentProject(ProjectStore.getInstance(RuntimeEnvironment.getApplication()).getProject(id));
        }
        if (name.endsWith(".ui.VideoEditActivity")) {
            // The app opens the editor after a take on the record screen: one is recorded first.
            VideoRecordTakeTest.device(RuntimeEnvironment.getApplication());
            VideoRecordTakeTest.describe(MusicLibraryUtil.getTrackFile("Take_1.mp4", ProjectManager.getInstance().getProjectId()));
            intent = VideoRecordTakeTest.recordTake(RuntimeEnvironment.getApplication(), null);
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        String extra = System.getProperty("extra");
        if (extra != null && extra.contains("=")) {
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Robolectric plays no video: report each video's end as the device would, then run the
        // looper on (the splash moves on 3 s after its background step) until the screen settles.
        String shown = "";
        Set<VideoView> ended = new HashSet<>();
        for (int i = 0, same = 0; i < 150 && same < 40; i++) {
            for (VideoView video : videos(root, new ArrayList<>())) {
                MediaPlayer.OnCompletionListener listener = shadowOf(video).getOnCompletionListener();
                if (ended.add(video) && listener != null) listener.onCompletion(new MediaPlayer());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            String now = texts(root, "");
            same = now.equals(shown) ? same + 1 : 0;
            shown = now;
        }
        System.out.println("Started " + name);
        System.out.print(texts(root, ""));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i), indent + "  "));
        }
        return out.toString();
    }

    private static List<VideoView> videos(View view, List<VideoView> found) {
        if (view instanceof VideoView && view.isShown()) found.add((VideoView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) videos(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(view.getId());
        }
    }
}
