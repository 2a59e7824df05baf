package jp.co.draratro.mc.musicpro.video.player.sequencer;

import jp.co.draratro.mc.musicpro.video.player.inputsource.AudioExtractor;

/**
 * A Segment whose source is an AudioExtractor. It adds nothing else.
 */
public class AudioSegment extends Segment<AudioExtractor> {

    public AudioSegment(AudioExtractor audioSource, long startTimeUs, long endTimeUs) {
        super(audioSource, startTimeUs, endTimeUs);
    }
}
