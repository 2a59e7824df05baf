/*
 * Every hook has an empty body, so a subclass overrides only the events it needs. CommandManager
 * calls onBeforeChange and onAfterChange around each execute, undo and redo, while the commands
 * themselves call the other hooks.
 */
package jp.co.draratro.mc.musicpro.command;

import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.Project;

public class CommandCallback {
    public void onTrackChanged(final Project track, final Take indexData) {
    }

    public void onVolumeChanged(float volume) {
    }

    public void onCommandCompleted(int id) {
    }

    public void onIndexChanged(int index) {
    }

    public void onTimesChanged(final long... times) {
    }

    public void onTracksDeleted() {
    }

    public void onFinish() {
    }

    public void onCommandRemoved(int id) {
    }

    public void onCommandChanged(int id, boolean flag) {
    }

    public void onReset() {
    }

    public void onBeforeChange() {
    }

    public void onAfterChange() {
    }
}
