/*
 * Holds one project's own columns in the inherited values map, plus lists of its child records,
 * and turns the whole tree into one JSON object. Callers fill it through the setters and the add
 * methods, which append to the lists. They then call toJson, which copies every values entry and
 * writes each list as its own named array. The list getters hand out the live lists, so changes
 * made through them show up in later toJson output. updateIds passes an old and a new project id
 * to two kinds of child record, while subtitles and regions have their own remap methods.
 */
package jp.co.draratro.mc.musicpro.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectData extends TransferRecord {

    /**
     * Filled only by getMusicproId, which reloads it from values on each call.
     */
    private String musicproId = "";
    /**
     * mediaPath and finished live outside values, so toJson does not write them.
     */
    private String mediaPath = "";
    private boolean finished;
    // Child lists
    private List<TrackRecord> tracks = new ArrayList<>();
    private List<TakeRecord> takes = new ArrayList<>();
    private List<TrackData> regions = new ArrayList<>();
    private List<TakeEffectAreaRecord> takeEffectAreas = new ArrayList<>();
    private List<MetronomeRecord> metronomes = new ArrayList<>();
    private List<IntervalRecord> intervals = new ArrayList<>();
    private List<EffectRecord> effects = new ArrayList<>();
    private List<ExportParameterRecord> exportParameters = new ArrayList<>();
    private List<SubtitleData> subtitles = new ArrayList<>();
    private Map<String, Long> ids = new HashMap<>();

    /**
     * Returns -1 when there is no "transfer_status" entry, so callers can tell an unset status
     * from any stored one.
     */
    public int getTransferStatus() {
        if (values.containsKey("transfer_status")) {
            return values.getAsInteger("transfer_status");
        }
        return -1;
    }


    public List<SubtitleData> getSubtitles() {
        return subtitles;
    }

    public List<TakeEffectAreaRecord> getTakeEffectAreas() {
        return takeEffectAreas;
    }

    public List<TakeRecord> getTakes() {
        return takes;
    }

    public List<TrackRecord> getTracks() {
        return tracks;
    }

    public void setMediaPath(String media) {
        this.mediaPath = media;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Writes the "_id" entry that getId reads back and that toJson copies out with the other
     * values.
     */
    public void setId(long id) {
        values.put("_id", id);
    }

    public void setTransferStatus(int status) {
        values.put("transfer_status", status);
    }

    @Override
    public long getId() {
        return values.getAsLong("_id");
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Project Table
            for (String key : values.keySet()) {
                obj.put(key, values.get(key));
            }
            // Every list is written even when empty, so a reader always finds all nine array keys,
            // e.g. "take_array": [] for a project without takes.
            JSONArray pts = new JSONArray();
            for (TrackRecord track : tracks) {
                pts.put(track.toJson());
            }
            obj.put("track_array", pts);

            JSONArray takeArray = new JSONArray();
            for (TakeRecord take : takes) {
                takeArray.put(take.toJson());
            }
            obj.put("take_array", takeArray);

            JSONArray pra = new JSONArray();
            // The regions list holds TrackData records and is written under "region_array".
            for (TrackData region : regions) {
                pra.put(region.toJson());
            }
            obj.put("region_array", pra);

            JSONArray taea = new JSONArray();
            for (TakeEffectAreaRecord area : takeEffectAreas) {
                taea.put(area.toJson());
            }
            obj.put("take_effect_area_array", taea);

            JSONArray metrArray = new JSONArray();
            for (MetronomeRecord metronome : metronomes) {
                metrArray.put(metronome.toJson());
            }
            obj.put("metronome_array", metrArray);

            JSONArray pes = new JSONArray();
            for (ExportParameterRecord param : exportParameters) {
                pes.put(param.toJson());
            }
            obj.put("exportparameter_array", pes);

            JSONArray subtitleArray = new JSONArray();
            for (SubtitleData subtitle : subtitles) {
                subtitleArray.put(subtitle.toJson());
            }
            obj.put("subtitles_array", subtitleArray);


            JSONArray stes = new JSONArray();
            for (EffectRecord eff : effects) {
                stes.put(eff.toJson());
            }
            obj.put("effects_array", stes);

            JSONArray metainForRange = new JSONArray();
            for (IntervalRecord interval : intervals) {
                metainForRange.put(interval.toJson());
            }
            obj.put("intervals_array", metainForRange);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return obj;
    }


    /**
     * Like the other add methods, this appends without checking for duplicates: passing the same
     * list twice stores each record twice, and toJson writes it twice.
     */
    public void addEffects(List<EffectRecord> list) {
        this.effects.addAll(list);
    }

    public void addExportParameters(List<ExportParameterRecord> list) {
        this.exportParameters.addAll(list);
    }

    public void addIntervals(List<IntervalRecord> list) {
        this.intervals.addAll(list);
    }

    public void addMetronomes(List<MetronomeRecord> list) {
        this.metronomes.addAll(list);
    }

    public void addRegions(List<TrackData> list) {
        this.regions.addAll(list);
    }

    public void addSubtitles(List<SubtitleData> list) {
        this.subtitles.addAll(list);
    }

    public void addTakeEffectAreas(List<TakeEffectAreaRecord> list) {
        this.takeEffectAreas.addAll(list);
    }

    public void addTakes(List<TakeRecord> list) {
        this.takes.addAll(list);
    }

    public void addTracks(List<TrackRecord> list) {
        this.tracks.addAll(list);
    }

    /**
     * Set project name
     */
    public void setProjectName(String s) {
        values.put("project_name", s);
    }

    /**
     * Calls remapProject with prevId and newProjectId on each export-parameter and metronome
     * record; tracks, takes, regions, subtitles, effects and intervals are not touched here.
     */
    public void updateIds(long prevId, long newProjectId) {
        for (ExportParameterRecord record : exportParameters) {
            record.remapProject(prevId,newProjectId);
        }
        for (MetronomeRecord metronome : metronomes) {
            metronome.remapProject(prevId,newProjectId);
        }
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public List<EffectRecord> getEffects() {
        return effects;
    }

    public List<ExportParameterRecord> getExportParameters() {
        return exportParameters;
    }

    public List<IntervalRecord> getIntervals() {
        return intervals;
    }

    public List<MetronomeRecord> getMetronomes() {
        return metronomes;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getMusicproId() {
        // Reads "musicpro_id" from values on each call and caches it in the field, so a later
        // change to values shows up on the next call.
        musicproId =  values.getAsString("musicpro_id");
        return musicproId;
    }

    public List<TrackData> getRegions() {
        return regions;
    }
}
