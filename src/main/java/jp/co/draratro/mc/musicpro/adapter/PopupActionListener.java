package jp.co.draratro.mc.musicpro.adapter;

import android.view.View;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.data.Scene;

/**
 * Holds the row state captured when the popup opens, so a later tap on the copy entry duplicates
 * that row. TrackListAdapter passes the scene ID, not the list position.
 */
public final class PopupActionListener implements View.OnClickListener {
    public final TrackListAdapter adapter;
    public final Scene track;
    public final TextView copyButton;
    public final TextView deleteButton;
    public final TrackListAdapter.TrackViewHolder holder;
    public final int sceneId;

    public PopupActionListener(TrackListAdapter adapter, Scene track, TextView copyButton, TextView deleteButton, TrackListAdapter.TrackViewHolder holder, int sceneId) {
        this.adapter = adapter;
        this.track = track;
        this.copyButton = copyButton;
        this.deleteButton = deleteButton;
        this.holder = holder;
        this.sceneId = sceneId;
    }

    @Override
    public final void onClick(View view) {
        // Goes through the static bridge because startDuplicate is private to the adapter.
        TrackListAdapter.dispatchDuplicate(adapter, track, copyButton, deleteButton, holder, sceneId, view);
    }
}
