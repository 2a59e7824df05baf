/*
 * Keeps a process-wide undo/redo history in static deques, with the next undo and the next redo at
 * the deque heads. enqueue, undoAsync and redoAsync all submit work to a single-thread executor,
 * so commands execute, undo and redo one at a time in submission order. Every command in history
 * receives the current model and callback. Snapshots are kept in step with track edits through
 * syncTrackData and replaceTrackIndex. Files registered with trackFile are deleted in the
 * background when history is cleared, unless they were untracked first. Listeners and toasts are
 * notified through AppUtils.post after each change.
 */
package jp.co.draratro.mc.musicpro.command;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class CommandManager {
    /**
     * Execution trims the undo stack to this size and clears redo, and undo and redo only move
     * commands between the two stacks. Their combined size therefore never exceeds 20.
     */
    public static final int MAX_HISTORY_SIZE = 20;

    private static final Deque<Command> undoStack = new ConcurrentLinkedDeque<>();
    private static final Deque<Command> redoStack = new ConcurrentLinkedDeque<>();
    private static final Set<String> pendingFiles = ConcurrentHashMap.newKeySet();
    /**
     * A single thread gives a strict order: a command enqueued before an undo request is executed
     * before that undo runs.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Holds commands that are enqueued but not yet executed. executeCommand removes each one after
     * its execute returns.
     */
    private static final List<Command> pendingCommands = new CopyOnWriteArrayList<>();
    /**
     * True only while undo or redo is running a command, which makes canUndo and canRedo report
     * false during that time.
     */
    private static boolean executing;

    /**
     * -1 is the value before any setSessionId call. Setting any different id clears the history.
     */
    private static long sessionId = -1;
    private static CommandCallback callback;
    private static TrackModel currentModel;

    public interface CommandListener {
        void onExecuted(Command command);
        void onUndone(Command command);
        void onRedone(Command command);
    }

    private static final CopyOnWriteArrayList<CommandListener> listeners = new CopyOnWriteArrayList<>();

    public static void submit(Runnable run) {
        if (run == null) return;
        executor.execute(run);
    }

    /**
     * The model is attached at enqueue time, so a setModel call made between enqueue and execution
     * does not reach this command.
     */
    public static void enqueue(final Command command) {
        command.setModel(currentModel);
        pendingCommands.add(command);
        submit(() -> executeCommand(command));
    }

    public static void clearCallback() {
        setCallback(null);
    }

    public static void untrackFile(String path) {
        pendingFiles.remove(path);
    }

    /**
     * Later undo and redo act on the new model. Commands still pending keep the model they were
     * enqueued with.
     */
    public static void setModel(TrackModel currentModel) {
        CommandManager.currentModel = currentModel;
        for (final Command command : undoStack) {
            command.setModel(currentModel);
        }
        for (final Command command : redoStack) {
            command.setModel(currentModel);
        }
    }


    public static void setCallback(CommandCallback callback) {
        CommandManager.callback = callback;
        for (final Command command : undoStack) {
            command.setCallback(callback);
        }
        for (final Command command : redoStack) {
            command.setCallback(callback);
        }
    }

    /**
     * In each BaseCommand snapshot, finds the take whose id equals currentIndex and sets its state
     * to targetIndex. Snapshots without such a take are left unchanged.
     */
    public static void replaceTrackIndex(int currentIndex, int targetIndex) {
        updateDequeIndexes(currentIndex, targetIndex, undoStack);
        updateDequeIndexes(currentIndex, targetIndex, redoStack);
    }

    private static void updateDequeIndexes(int currentIndex, int targetIndex, Deque<Command> deque) {
        for (Command command : deque) {
            if (command instanceof BaseCommand) {
                BaseCommand baseCommand = (BaseCommand) command;
                updateTrackIndex(baseCommand.trackBefore, currentIndex, targetIndex);
                updateTrackIndex(baseCommand.trackAfter, currentIndex, targetIndex);
                updateTrackIndex(baseCommand.trackOriginal, currentIndex, targetIndex);
            }
        }
    }

    private static void updateTrackIndex(Project track, int currentIndex, int targetIndex) {
        if (track != null) {
            Take take = LibraryUtils.findTakeById(track.getTakes(), currentIndex);
            if (take != null) {
                take.setState(targetIndex);
            }
        }
    }

    private static void copyTrackFields(Project target, Project source) {
        // Copies only between snapshots of the same track id. A null on either side is skipped.
        if (target == null || source == null || target.getId() != source.getId()) return;

        target.setHidden(source.isHidden());
        target.setTempoMode(source.getTempoMode());
        target.setTrackType(source.getTrackType());
        target.setSongTitle(source.getSongTitle());
        target.setVolume(source.getVolume());
        target.setBalance(source.getBalance());
        target.setAccentLevel(source.getAccentLevel());
        target.setRhythm(source.getRhythm());
        target.setOctave(source.getOctave());
        target.setStartPosition(source.getStartPosition());
        target.setEndPosition(source.getEndPosition());
        target.setChordCount(source.getChordCount());
        target.setNoteCount(source.getNoteCount());
        target.setLyricCount(source.getLyricCount());
        target.setPan(source.getPan());
        target.setGain(source.getGain());
    }

    /**
     * Writes the listed fields of the given track into every matching snapshot in both stacks. A
     * later undo or redo that merges one of those snapshots then keeps these current values.
     */
    public static void syncTrackData(final Project track) {
        syncDeque(track, undoStack);
        syncDeque(track, redoStack);
    }

    private static void syncDeque(Project track, Deque<Command> deque) {
        for (Command command : deque) {
            if (command instanceof BaseCommand) {
                BaseCommand baseCommand = (BaseCommand) command;
                copyTrackFields(baseCommand.trackBefore, track);
                copyTrackFields(baseCommand.trackAfter, track);
                copyTrackFields(baseCommand.trackOriginal, track);
            }
        }
    }

    /**
     * Registers a file for deletion when history is cleared. untrackFile takes it back out of the
     * set.
     */
    public static void trackFile(String path) {
        pendingFiles.add(path);
    }

    public static boolean canRedo() {
        return !redoStack.isEmpty() && !executing;
    }

    private static void postCommandToast(Command command, boolean isUndo) {
        AppUtils.post(() -> showCommandToast(command, isUndo));
    }

    public static boolean canUndo() {
        return !undoStack.isEmpty() && !executing;
    }

    /**
     * Returns the limit dialog's result only when the next redo is a ToggleTrackCommand or the
     * next undo is a RemoveTrackCommand. An empty stack peeks null, which yields false, as does
     * every other command.
     */
    public static boolean canPerform(UndoRedoType type, int limitDialogId) {
        if (type == UndoRedoType.COMMAND_REDO) {
            Command commandToApply = redoStack.peek();
            if (commandToApply instanceof ToggleTrackCommand) {
                return CommonDialogs.maybeShowLimitDialog(limitDialogId);
            }
        } else if (type == UndoRedoType.COMMAND_UNDO) {
            Command commandToApply = undoStack.peek();
            if (commandToApply instanceof RemoveTrackCommand) {
                return CommonDialogs.maybeShowLimitDialog(limitDialogId);
            }
        }
        return false;
    }

    /**
     * Drops the history and the model. File deletion runs on another executor, which removes the
     * handled paths from the pending set afterwards.
     */
    public static void clear() {
        // With the model nulled, commands enqueued later have no model until setModel is called
        // again.
        currentModel = null;
        undoStack.clear();
        redoStack.clear();
        TaskExecutor.getInstance().execute(CommandManager::deleteCachedFiles);
    }

    private static void deleteCachedFiles() {
        // Deletes from a copy of the set and afterwards removes only the copied paths, so a path
        // registered while deletion runs stays pending. A path whose delete fails is logged and
        // still removed.
        final List<String> paths = new ArrayList<>(pendingFiles);
        for (String path : paths) {
            final File file = new File(path);
            if (!file.delete()) {
                LogUtils.error("delete cached file failed:" + file.getAbsolutePath());
            }
        }
        pendingFiles.removeAll(paths);
    }

    private static void showCommandToast(Command command, boolean undo) {
        int resId = command.getTitleId();
        // With a title id, the formatted title is inserted into the undo or redo format string.
        // With -1, fixed text is shown instead.
        if (resId != -1) {
            String title = AppUtils.getFormattedString(resId);
            String message = AppUtils.getFormattedString(undo ? ResourceIds.String.undo_done_format : ResourceIds.String.redo_done_format, title);
            ViewUtil.showShortToastText(AppUtils.getActivity(), message);
        } else {
            ViewUtil.showShortToastRes(AppUtils.getActivity(), undo ? ResourceIds.String.undo_done : ResourceIds.String.redo_done);
        }
    }

    /**
     * Runs on the executor thread. The callback is attached before execute so that the command can
     * report through it.
     */
    private static void executeCommand(Command command) {
        if (callback != null) {
            callback.onBeforeChange();
            command.setCallback(callback);
        }
        command.execute();
        pendingCommands.remove(command);
        undoStack.push(command);
        // A newly executed command makes the old redo history invalid.
        redoStack.clear();
        // push adds at the head, so removeLast drops the oldest entry. For example, the 21st
        // command brings the size to 21, and the first command is removed, leaving 20.
        if (undoStack.size() > MAX_HISTORY_SIZE) {
            undoStack.removeLast();
        }
        if (callback != null) {
            callback.onAfterChange();
        }

        // Each listener gets its own posted task, and notifyExecuted logs any exception instead of
        // letting it escape that task.
        for (final CommandListener listener : listeners) {
            AppUtils.post(() -> {
                notifyExecuted(listener, command);
            });
        }
    }

    private static void notifyExecuted(CommandListener listener, Command command) {
        try {
            listener.onExecuted(command);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * Takes the top of redoStack, calls its redo and moves it to undoStack. The toast uses redo
     * text and listeners receive onRedone.
     */
    private static void redo() {
        // The toast is posted before the command's redo runs, and the command moves to the undo
        // stack only after its redo returns.
        if (canRedo()) {
            if (callback != null) callback.onBeforeChange();
            executing = true;
            final Command command = redoStack.pop();
            postCommandToast(command, false);
            command.redo();
            undoStack.push(command);
            executing = false;
            if (callback != null) callback.onAfterChange();

            for (final CommandListener listener : listeners) {
                AppUtils.post(() -> notifyRedone(listener, command));
            }
        }
    }

    private static void notifyUndone(CommandListener listener, Command command) {
        try {
            listener.onUndone(command);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * Takes the top of undoStack, calls its undo and moves it to redoStack. The toast uses undo
     * text and listeners receive onUndone.
     */
    private static void undo() {
        if (canUndo()) {
            if (callback != null) callback.onBeforeChange();
            executing = true;
            final Command command = undoStack.pop();
            postCommandToast(command, true);
            command.undo();
            redoStack.push(command);
            executing = false;
            if (callback != null) callback.onAfterChange();

            for (final CommandListener listener : listeners) {
                AppUtils.post(() -> notifyUndone(listener, command));
            }
        }
    }

    public static void addListener(final Lifecycle lifecycle,  final CommandListener listener) {
        if (listener == null) return;
        // New listeners are placed first in notification order, and a listener that is already
        // registered is not added again.
        if (!listeners.contains(listener)) listeners.add(0, listener);
        if (lifecycle != null) {
            // The observer removes the listener on ON_DESTROY, so a listener tied to a lifecycle
            // needs no manual removal.
            lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> onLifecycleEvent(listener, owner, event));
        }
    }

    public static void removeListener(final CommandListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }

    private static void onLifecycleEvent(CommandListener listener, LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            removeListener(listener);
        }
    }

    private static void notifyRedone(CommandListener listener, Command command) {
        try {
            listener.onRedone(command);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    /**
     * The lock covers only the submission. The undo itself runs later on the executor thread.
     */
    public static synchronized void undoAsync() {
        submit(CommandManager::undo);
    }

    public static synchronized void redoAsync() {
        submit(CommandManager::redo);
    }

    public static CommandCallback getCallback() {
        return callback;
    }

    public static List<Command> getPendingCommands() {
        return pendingCommands;
    }

    public static void setSessionId(long sessionId) {
        // Clears only when the id changes, so repeated calls with the same session keep the
        // history.
        if (CommandManager.sessionId != sessionId) {
            clear();
        }
        CommandManager.sessionId = sessionId;
    }

    /**
     * Unlike clear, this keeps the current model, so new commands are still enqueued against it.
     */
    public static void resetForTutorial() {
        undoStack.clear();
        redoStack.clear();
        TaskExecutor.getInstance().execute(CommandManager::deleteCachedFilesForTutorial);
    }

    /** Query trackId for undo operation */
    public static boolean isHighQualityUndo() {
        // Only a non-zero id on the top undo command is checked, and HighQualityService then
        // decides whether that track id is running.
        final Command command = undoStack.peek();
        return (command != null && command.getId() != 0) && HighQualityService.isTrackIdRunning(command.getId());
    }

    /**
     * Same snapshot-then-remove deletion as deleteCachedFiles, with a different log message.
     */
    private static void deleteCachedFilesForTutorial() {
        final List<String> paths = new ArrayList<>(pendingFiles);
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete())
                LogUtils.error(
                        " initForTutorial delete cached file failed:" + file.getAbsolutePath());
        }
        pendingFiles.removeAll(paths);
    }

    public enum UndoRedoType {
        COMMAND_UNDO, COMMAND_REDO
    }
}
