package video.display;

import jp.co.draratro.mc.musicpro.video.player.inputsource.InputSourceSettings;

public interface SourceProvider<I extends InputSourceSettings> {
    I createInputSource(int videoSegSeq);
}
