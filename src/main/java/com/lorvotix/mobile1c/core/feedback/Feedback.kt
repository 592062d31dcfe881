/*
 * Gives a short beep and 50 ms vibration on success, or an error tone and 200 ms vibration on
 * failure, each gated by its own setting flag. Three coroutines copy the settings flows into
 * volatile flags, so success and error read the latest values without suspending. Success checks
 * the sound flag and error checks the error-sound flag, while both share the vibrate flag. Every
 * flag reads true until its flow first emits.
 */
package com.lorvotix.mobile1c.core.feedback

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class Feedback(context: Context, settings: SettingsStore) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other two.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var sound = true

    @Volatile private var vibrate = true

    @Volatile private var errorSound = true

    private val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    /**
     * If the ToneGenerator constructor throws, tone is null and every tone call becomes a no-op.
     */
    private val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()

    init {
        scope.launch { settings.soundEnabled.collect { sound = it } }
        scope.launch { settings.vibrateEnabled.collect { vibrate = it } }
        scope.launch { settings.errorSoundEnabled.collect { errorSound = it } }
    }

    fun success() {
        if (sound) runCatching { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }
        if (vibrate) vibrateMs(50)
    }

    fun error() {
        if (errorSound) runCatching { tone?.startTone(ToneGenerator.TONE_SUP_ERROR, 250) }
        if (vibrate) vibrateMs(200)
    }

    private fun vibrateMs(ms: Long) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        runCatching {
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(ms)
            }
        }
    }
}
