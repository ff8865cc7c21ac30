/*
 * Plays short synthesized tones off the caller's thread: beep queues a request on a single-thread
 * executor, which renders a stereo PCM buffer with render and plays it through a one-shot static
 * AudioTrack. The executor runs one task at a time, and each task sleeps until its tone ends.
 * Queued beeps therefore sound in order without overlapping, which chime relies on for its two
 * centered notes. After shutdown, further beeps are dropped silently.
 */
package io.github.valvavo.directionassistant;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Beeper {
    private static final int RATE = 44100;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    void beep(float pan, float freq, int durMs, boolean triangle) {
        if (worker.isShutdown()) return;
        worker.execute(() -> play(pan, freq, durMs, triangle));
    }

    void chime() {
        beep(0f, 523f, 100, false);
        beep(0f, 784f, 140, false);
    }

    void shutdown() { worker.shutdown(); }

    // Interleaved stereo 16-bit PCM: attack/release envelope, pan law, optional triangle wave.
    static short[] render(float pan, float freq, int durMs, boolean triangle) {
        final double attack = 0.02;
        final double seconds = durMs / 1000.0;
        // Frames cover the tone plus one attack length, e.g. durMs 100 gives (0.1 + 0.02) * 44100
        // = 5292 frames, or 10584 interleaved shorts. Frames past seconds get a zero envelope, so
        // the extra frames are a silent tail.
        final int frames = (int) ((seconds + attack) * RATE);
        final short[] samples = new short[frames * 2];

        float p = Math.max(-1f, Math.min(1f, pan));
        // Maps pan -1..1 to an angle of 0..pi/2 so the cos/sin gains keep constant power: pan 0
        // gives about 0.707 on both sides, pan 1 only right and pan -1 only left.
        double angle = ((p + 1) * Math.PI / 2) / 2;
        double gl = Math.cos(angle);
        double gr = Math.sin(angle);

        for (int i = 0; i < frames; i++) {
            double t = (double) i / RATE;
            double env;
            // The envelope rises exponentially from 0.0001 to 0.5 at the end of the attack, then
            // decays from 0.5 down to 0.0001 at seconds.
            if (t < attack) env = 0.0001 * Math.pow(5000, t / attack);
            else if (t < seconds) env = 0.5 * Math.pow(0.0002, (t - attack) / (seconds - attack));
            else env = 0;

            // asin of sin, scaled by 2/pi, folds the sine into a triangle wave with the same
            // period and range -1..1.
            double w = triangle
                    ? (2 / Math.PI) * Math.asin(Math.sin(2 * Math.PI * freq * t))
                    : Math.sin(2 * Math.PI * freq * t);
            double y = w * env * 32767 * 0.9;
            samples[i * 2] = (short) Math.round(y * gl);
            samples[i * 2 + 1] = (short) Math.round(y * gr);
        }
        return samples;
    }

    private void play(float pan, float freq, int durMs, boolean triangle) {
        final short[] samples = render(pan, freq, durMs, triangle);
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * 2)
                    .build();
            track.write(samples, 0, samples.length);
            track.play();
            // Sleeping past the tone length keeps the track alive until playback ends, since the
            // release in finally would cut it off. It also holds the worker, so the next beep
            // waits.
            Thread.sleep(durMs + 60L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ignored) {
            // Playback failures are ignored.
        } finally {
            if (track != null) track.release();
        }
    }
}
