// Stand-in for the layout-to-binding table that the data binding compiler generates into an app
// (no such compiler runs in this build): the binding class for each layout that has one.
package androidx.databinding;

import java.util.HashMap;
import java.util.Map;

class DataBinderMapperImpl {
    private static final String PACKAGE = "jp.co.draratro.mc.musicpro.databinding.";
    private static final Map<String, String> BINDINGS = new HashMap<>();

    static {
        // layouts of the screens (as their code names them) and of the bindings' own inflate()
        BINDINGS.put("activity_audio", "ActivityAudioBinding");
        BINDINGS.put("fragment_recording", "RecordingControlsBindingImpl");
        BINDINGS.put("recording_controls", "RecordingControlsBindingImpl");
        BINDINGS.put("screen_main", "EditScreenBinding");
        BINDINGS.put("main_screen", "EditScreenBinding");
        BINDINGS.put("projectManagerFragment", "ListScreenContentBinding");
        BINDINGS.put("mipmap_Z", "ListScreenContentBinding");
        BINDINGS.put("main_activity", "ScoreFrameBindingImpl");
        BINDINGS.put("score_frame", "ScoreFrameBindingImpl");
        BINDINGS.put("activityVideo", "PlaybackFrameBindingImpl");
        BINDINGS.put("playback_frame", "PlaybackFrameBindingImpl");
        BINDINGS.put("activityVideoEdit", "MixerFrameBindingImpl");
        BINDINGS.put("mixer_frame", "MixerFrameBindingImpl");
        BINDINGS.put("frame_layout", "FrameLayoutBindingImpl");
        BINDINGS.put("edit_controls", "EditControlsBindingImpl");
        BINDINGS.put("fragment_video_record", "FragmentVideoRecordBinding");
        BINDINGS.put("mipmap_Z0", "WaveformEditorBinding");
        BINDINGS.put("a1", "ScrollControlLayoutBinding");
    }

    /** The binding class's name for the layout of that resource name, or null. */
    static String bindingClassFor(String layoutName) {
        String simpleName = BINDINGS.get(layoutName);
        return simpleName == null ? null : PACKAGE + simpleName;
    }
}
