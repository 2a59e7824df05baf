/*
 * Keeps the selected take for each project and resolves it against the adapter's track list.
 * Selections live in a static map keyed by project id and shared by every instance, and each save
 * is also passed to ProjectManager.updateProjectField. resolveSelectedId falls back to a default
 * take, which it stores, when nothing is selected. select accepts only high-quality eligible
 * takes, then notifies the listener and, if asked, the adapter.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

public class TakeSelector {
    /**
     * Marks no selection; it is also the value used when a project has no entry in the map.
     */
    public static final int NO_SELECTION = -1;
    /**
     * Static, so selections outlive any one adapter; only saveSelection writes to it.
     */
    private static HashMap<Long, Integer> selectedByProject = new HashMap<>();
    private BaseWaveformAdapter adapter;
    private OnTakeSelectedListener listener;

    public TakeSelector(BaseWaveformAdapter adapter) {
        this.adapter = adapter;
    }

    private int mapPosition(int takeId) {
        List<Project> tracks = adapter.getTracks();
        int index = LibraryUtils.indexOfProject(tracks, takeId);
        return index;
    }

    public static void saveIfUnset(Project takeItem) {
        // Saves only when ProjectManager reports NO_SELECTION for the item's kind; kind is used as
        // the project id and index as the take id.
        if (ProjectManager.getVideoIntervalId(takeItem.getKind()) == NO_SELECTION) {
            saveSelection(takeItem.getKind(), takeItem.getIndex());
        }
    }

    public static void saveSelection(long projectId, int takeId) {
        // Written to the in-memory map first, then to ProjectManager.
        selectedByProject.put(Long.valueOf(projectId), takeId);
        ProjectManager.updateProjectField(projectId, takeId);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void resetSelection() {
        saveSelection(ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId(), NO_SELECTION);
        // The whole list is refreshed, since any row's selected state may have changed.
        adapter.notifyDataSetChanged();
    }

    public Project findDefaultTake() {
        List<Project> tracks = adapter.getTracks();
        // First choice is the track whose id equals ProjectManager's getVideoIntervalCount().
        // Failing that, the first eligible track in list order is used, and null is returned for
        // an empty list or no eligible track.
        Project def = LibraryUtils.findProjectById(tracks,
                ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getVideoIntervalCount());
        if (def != null) {
            return def;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isHighQualityEligible()) {
                return tracks.get(i);
            }
        }
        return null;
    }

    public int getSelectedPosition() {
        return mapPosition(resolveSelectedId());
    }

    public Project getSelectedTake() {
        List<Project> tracks = adapter.getTracks();
        return LibraryUtils.findProjectById(tracks, resolveSelectedId());
    }

    public int resolveSelectedId() {
        Integer selectedId = selectedByProject.getOrDefault(ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId(), NO_SELECTION);
        // A stored take whose start bar is set counts as no selection. NO_SELECTION is returned
        // directly, skipping the fallback below and leaving the stored value unchanged.
        if (selectedId != NO_SELECTION) {
            List<Project> tracks = adapter.getTracks();
            Project take = LibraryUtils.findProjectById(tracks, selectedId);
            if (take != null) {
                boolean sync = take.isStartBarSet();
                if (sync) {
                    return NO_SELECTION;
                }
            }
        }
        // With nothing stored, the default take is saved and returned; e.g. no entry and a default
        // with index 3 stores and returns 3. Without a default, NO_SELECTION is returned.
        if (selectedId == NO_SELECTION) {
            MediaItem defaultTake = findDefaultTake();
            if (defaultTake != null) {
                int defaultId = defaultTake.getIndex();
                saveSelection(ProjectManager.getInstanceForContext(
                        AppUtils.getAppContext()).getProjectId(), defaultId);
                return defaultId;
            }
        }
        // A stored id that is missing from the current tracks is returned unchanged.
        return selectedId;
    }

    public void setListener(OnTakeSelectedListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void select(int takeId, boolean updateAdapter) {
        List<Project> tracks = adapter.getTracks();
        Project takeItem = LibraryUtils.findProjectById(tracks, takeId);
        // Unknown or ineligible ids are ignored, so nothing is saved and the listener is not
        // called.
        if (takeItem == null || !takeItem.isHighQualityEligible()) {
            return;
        }
        saveSelection(ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId(), takeId);
        if (listener != null) {
            listener.onTakeSelected(takeItem);
        }
        if (updateAdapter) {
            // Notifies the full item range, passing the track list as the payload.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), adapter.getTracks());
        }
    }

    public interface OnTakeSelectedListener {
        void onTakeSelected(Project take);
    }
}
