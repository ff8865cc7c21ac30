package io.github.valvavo.directionassistant;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Counts the tones Beeper starts on its worker thread. */
@Implements(AudioTrack.class)
public class CountingAudioTrack extends ShadowAudioTrack {
    static final AtomicInteger played = new AtomicInteger();

    @Implementation
    @Override
    protected void play() {
        played.incrementAndGet();
    }

    /** Waits up to ten seconds for the worker to start more than `before` tones. */
    static boolean playedMoreThan(int before) throws InterruptedException {
        for (int i = 0; i < 200 && played.get() <= before; i++) Thread.sleep(50);
        return played.get() > before;
    }
}
