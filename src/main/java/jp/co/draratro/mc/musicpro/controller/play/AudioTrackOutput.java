/*
 * Wraps one AudioTrack for stereo float PCM at the metronome's sample rate. startTrack builds a
 * fresh track and plays it. writeSamples queues blocks of samples. pauseTrack pauses the track,
 * and releaseTrack tears it down. writeSamples needs a prior startTrack, because track is null
 * until then and after release.
 */
package jp.co.draratro.mc.musicpro.controller.play;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

public class AudioTrackOutput {

    private AudioTrack track;

    public void startTrack() {
        int sampleRate = Metronome.SAMPLE_RATE;
        // The buffer is set to the minimum size AudioTrack reports for this rate, stereo mask and
        // float encoding.
        int bufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_FLOAT
        );

        // Any earlier track is stopped, flushed and released first, so at most one track is held
        // at a time.
        releaseTrack();
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build())
            .setBufferSizeInBytes(bufferSize)
            .build();
        int playState = track.getPlayState();

        // A freshly built track is checked anyway; if it reports playing, it is stopped and
        // flushed before play is called.
        if (playState == AudioTrack.PLAYSTATE_PLAYING) {
            track.stop();
            track.flush();
        }
        track.play();
    }

    public void releaseTrack() {
        if (track != null) {
            track.stop();
            track.flush();
            track.release();
            track = null;
        }
    }

    public void pauseTrack() {
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
        }
    }

    public void writeSamples(float[] samples) {
        // Samples are interleaved stereo floats. WRITE_BLOCKING returns only once all of them are
        // queued, so the caller is held back to the playback pace.
        track.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
    }

    public void setVolume(float volume) {

    }
}
