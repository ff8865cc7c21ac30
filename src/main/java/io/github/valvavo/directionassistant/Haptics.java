/*
 * Plays vibration patterns on the device vibrator with alarm usage. On API 31+ it takes the
 * default vibrator from VibratorManager, and before that the Vibrator service. A missing vibrator
 * leaves the field null, and then vibrate and cancel do nothing.
 */
package io.github.valvavo.directionassistant;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/** Haptic output for drift vibration; uses VibratorManager on API 31+. */
final class Haptics {
    private final Vibrator vibrator;

    Haptics(Context ctx) {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = ctx.getSystemService(VibratorManager.class);
            vibrator = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            vibrator = ctx.getSystemService(Vibrator.class);
        }
    }

    void vibrate(long[] pattern) {
        if (vibrator == null || !vibrator.hasVibrator() || pattern == null || pattern.length == 0) return;
        // Leading zero: start vibrating immediately.
        long[] pat = new long[pattern.length + 1];
        // Shifting by one leaves pat[0] as a zero off time, so {120} becomes {0, 120}, a single
        // 120 ms buzz. A repeat index of -1 plays the waveform once.
        System.arraycopy(pattern, 0, pat, 1, pattern.length);
        VibrationEffect effect = VibrationEffect.createWaveform(pat, -1);
        // API 33 adds the VibrationAttributes overload. Older versions take AudioAttributes for
        // the same alarm usage.
        if (Build.VERSION.SDK_INT >= 33) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
        } else {
            vibrator.vibrate(effect, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
        }
    }

    void cancel() {
        if (vibrator != null) vibrator.cancel();
    }
}
