package jp.co.draratro.mc.musicpro.video.player.sequencer;

import jp.co.draratro.mc.musicpro.video.player.inputsource.AudioSource;

/**
 * A Segment whose source is an AudioSource. It adds nothing else.
 */
public class AudioSegment extends Segment<AudioSource> {

    public AudioSegment(AudioSource audioSource, long startTimeUs, long endTimeUs) {
        super(audioSource, startTimeUs, endTimeUs);
    }
}
