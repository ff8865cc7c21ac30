/*
 * Wraps one TextToSpeech engine so callers can speak before it has started. Until onInit succeeds,
 * say() keeps only the latest text and callback in pending. onInit then sets the language, rate,
 * audio attributes and progress listener, marks the engine ready and replays the deferred text.
 * Each spoken utterance gets the id "u" plus counter, and the listener routes every way an
 * utterance can end to finished(). finished() posts the stored callback to the main looper only
 * when the id is the newest one.
 */
package io.github.valvavo.directionassistant;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/** Text-to-speech wrapper speaking with navigation-guidance audio attributes. */
final class Speaker implements TextToSpeech.OnInitListener {
    /** The engine failed to start or has no voice for the requested language. */
    interface LanguageProblem { void onMissing(); }

    /**
     * Created in the constructor with this as the init listener, so onInit arrives later and
     * nothing may be spoken before it.
     */
    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final LanguageProblem problem;
    private boolean ready;
    /** Language tag to use (or null for the app's default tts_lang). Applied at
     *  init if set before the engine is ready. */
    private String langTag;
    /**
     * Only the latest text requested before the engine is ready; a second early say() overwrites
     * it and its callback, and that first callback never fires.
     */
    private String pending;
    /** Callback belonging to the deferred text in pending. */
    private Runnable afterPending;
    /** One-shot callback for the utterance in flight (set by say, fired by the
     *  progress listener on the main thread). */
    private Runnable afterUtterance;
    /**
     * Incremented once per spoken utterance, so only its current value marks the utterance whose
     * end counts; after two say() calls it is 2 and finished("u1") is ignored.
     */
    private int counter;

    Speaker(Context c, LanguageProblem onMissingLanguage) {
        ctx = c;
        problem = onMissingLanguage;
        tts = new TextToSpeech(c, this);
    }

    @Override
    public void onInit(int status) {
        // On failure ready stays false, so later say() calls keep deferring and their callbacks
        // never fire.
        if (status != TextToSpeech.SUCCESS) {
            if (problem != null) problem.onMissing();
            return;
        }
        // Apply the configured language (or the app's default before any is set).
        int r = tts.setLanguage(Locale.forLanguageTag(
                langTag != null ? langTag : ctx.getString(R.string.tts_lang)));
        // A missing voice is only reported; setup continues, so the engine still becomes ready and
        // speaks.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (problem != null) problem.onMissing();
        }
        // Slightly faster than the engine's normal rate.
        tts.setSpeechRate(1.1f);
        // Navigation-guidance usage for the announcements.
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // Done, error and stop all reach finished(), which clears afterUtterance, so a callback
        // fires at most once however the utterance ends.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { finished(id); }
            @Override public void onError(String id) { finished(id); }
            @Override public void onStop(String id, boolean interrupted) { finished(id); }
        });
        // Set only after the listener is installed, so the replayed utterance below still reports
        // its end.
        ready = true;
        if (pending != null) {
            // Copied and cleared before say() so the deferred text is spoken once and cannot be
            // replayed again.
            String s = pending;
            Runnable a = afterPending;
            pending = null; afterPending = null;
            say(s, a);
        }
    }

    /** Utterance-finished callback (engine thread; the hook is posted to main).
     *  Only the id of the most recently queued utterance fires afterUtterance;
     *  callbacks for older, flushed utterances are ignored. */
    private synchronized void finished(String utteranceId) {
        // The id is rebuilt from the current counter, so a flushed older utterance finishing late
        // matches nothing.
        if (!("u" + counter).equals(utteranceId)) return;
        Runnable a = afterUtterance;
        afterUtterance = null;
        // Progress callbacks run on the engine's thread, so the hook is posted to the main looper.
        if (a != null) main.post(a);
    }

    void setLanguage(String tag) {
        // Null or unchanged tags are ignored; before the engine is ready the tag is only stored,
        // and onInit applies it.
        if (tag == null || tag.equals(langTag)) return;
        langTag = tag;
        if (ready) tts.setLanguage(Locale.forLanguageTag(tag));
    }

    /** Interrupt anything in progress. Any queued deferred speech is dropped
     *  too, including its callback. */
    void stop() {
        // Only the deferred request is cleared; a callback for an utterance in flight is left for
        // the engine's stop event, which reaches finished().
        pending = null;
        afterPending = null;
        if (ready) tts.stop();
    }

    /** Speak text (queued if the engine isn't up yet). */
    void say(String text) { say(text, null); }

    /** Speak text, firing a one-shot callback (on the main thread) when it has
     *  finished — played, errored, or stopped. The callback never fires if the
     *  engine never starts. */
    synchronized void say(String text, Runnable after) {
        if (!ready) { pending = text; afterPending = after; return; }
        // Pre-increment makes the id equal to the counter that finished() checks; the first
        // utterance is "u1".
        String id = "u" + (++counter);
        // Replaces any earlier callback; QUEUE_FLUSH drops the earlier utterance, whose id no
        // longer matches, so its callback never fires.
        afterUtterance = after;
        // If speak() fails outright no progress callback will follow, so fire
        // the callback right away.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
                != TextToSpeech.SUCCESS && after != null) {
            afterUtterance = null;
            main.post(after);
        }
    }

    /**
     * Unlike stop() there is no ready check, and the engine is not used again after this.
     */
    void shutdown() {
        tts.stop();
        tts.shutdown();
    }
}
