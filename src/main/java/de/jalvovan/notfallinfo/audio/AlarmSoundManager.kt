/*
 * Stores which alarm sound is chosen in private shared preferences and plays it, either as a
 * device ringtone from a saved URI or as a tone sequence synthesized into 16-bit PCM. Every play
 * call first stops the previous sound. stopAlarm bumps a generation counter, and each worker
 * thread compares the generation it captured with the current one before publishing, keeping or
 * releasing its AudioTrack, so a stale thread leaves a newer sound alone. The ringtone path stops
 * itself after five seconds; the synthesized path renders 3.6 seconds into a static AudioTrack and
 * releases it after at most about 3.7 seconds or on an earlier stop.
 */
package de.jalvovan.notfallinfo.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import kotlin.concurrent.thread
import kotlin.math.exp
import kotlin.math.sin

/**
 * Verwaltet die Alarmton-Presets (synthetisch erzeugte Warn- und Sirenensignale)
 * sowie die Auswahl eigener Geräteklingeltöne / Audiodateien.
 */
object AlarmSoundManager {

    /**
     * Preference file and keys; renaming them makes values already stored on devices unreachable.
     */
    private const val PREFS_NAME = "kalypso_alarm_sound_prefs"
    private const val KEY_SELECTED_PRESET = "selected_preset_id"
    private const val KEY_CUSTOM_URI = "custom_ringtone_uri"
    private const val KEY_CUSTOM_TITLE = "custom_ringtone_title"

    /**
     * Preset ids are persisted and matched in playSoundById; an id matched by no branch there
     * plays the multi-tone sequence.
     */
    const val PRESET_SIREN_E57 = "PRESET_SIREN_E57"
    const val PRESET_BOS_PAGER = "PRESET_BOS_PAGER"
    const val PRESET_CELL_BROADCAST = "PRESET_CELL_BROADCAST"
    const val PRESET_FIRE_STATION_GONG = "PRESET_FIRE_STATION_GONG"
    const val PRESET_TACTICAL_SONAR = "PRESET_TACTICAL_SONAR"
    const val PRESET_MODERN_CHIME = "PRESET_MODERN_CHIME"
    /**
     * Selects the ringtone path; setCustomRingtone stores it together with the URI and title.
     */
    const val CUSTOM_RINGTONE = "CUSTOM_RINGTONE"

    data class SoundPreset(
        val id: String,
        val title: String,
        val subtitle: String
    )

    /**
     * getActiveSoundDisplayName shows the first entry's title for unknown ids, so the order of
     * this list matters.
     */
    val PRESETS = listOf(
        SoundPreset(
            id = PRESET_SIREN_E57,
            title = "🚨 Klassische Jalvovan-Sirene (E57 Heulton)",
            subtitle = "Auf- und abschwellender Bevölkerungsschutz-Heulton (380–920 Hz)"
        ),
        SoundPreset(
            id = PRESET_BOS_PAGER,
            title = "📟 BOS Digitalfunk-Pager (Feuerwehr / THW Melder)",
            subtitle = "Markanter DME-Einsatzwecker der Rettungskräfte mit Schnell-Piep"
        ),
        SoundPreset(
            id = PRESET_CELL_BROADCAST,
            title = "⚠️ Katastrophen-Doppelton (Cell-Broadcast / EAS)",
            subtitle = "Durchdringender 853 Hz + 960 Hz Dual-Tone nach Notfall-Standard"
        ),
        SoundPreset(
            id = PRESET_FIRE_STATION_GONG,
            title = "🚒 Feuerwachen-Einsatzgong & Alarmglocke",
            subtitle = "Dreiklang-Wachgong gefolgt von schnellem Alarm-Impuls"
        ),
        SoundPreset(
            id = PRESET_TACTICAL_SONAR,
            title = "🔴 Taktischer Hochfrequenz-Puls (2400 Hz Sonar)",
            subtitle = "Maximal durchdringender Impulston bei starkem Umgebungslärm"
        ),
        SoundPreset(
            id = PRESET_MODERN_CHIME,
            title = "🔔 Moderner KALYPSO-Warn-Dreiklang",
            subtitle = "Klarer, melodischer Mehrton-Alarm (deutlich, aber nicht schrill)"
        ),
        SoundPreset(
            id = CUSTOM_RINGTONE,
            title = "🎵 Eigener Klingelton / Eigene Audiodatei vom Gerät...",
            subtitle = "Wählen Sie einen beliebigen Klingelton oder eigenen Sound vom Handy"
        )
    )

    /**
     * Written only under the object's lock (stopAlarm and the synthesis thread); volatile because
     * other calls read it without the lock.
     */
    @Volatile
    private var currentAudioTrack: AudioTrack? = null

    /**
     * The five-second timer thread compares against this to tell whether its ringtone is still the
     * active one.
     */
    @Volatile
    private var currentRingtone: Ringtone? = null

    /**
     * Returned by isCurrentlyPlaying and polled by the synthesis wait loop; cleared by stopAlarm,
     * the ringtone timer or a failed synthesis.
     */
    @Volatile
    private var isPlaying = false

    /** Counts stopAlarm calls; a synthesis thread only acts while its own count is current. */
    @Volatile
    private var playGeneration = 0

    fun getSelectedPresetId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to the siren when nothing is stored; the elvis only satisfies the nullable
        // return type.
        return prefs.getString(KEY_SELECTED_PRESET, PRESET_SIREN_E57) ?: PRESET_SIREN_E57
    }

    fun setSelectedPresetId(context: Context, presetId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_PRESET, presetId)
            .apply()
    }

    /**
     * Preset id, URI and title go into one edit, so getActiveSoundDisplayName and playSoundById
     * see them as a consistent set.
     */
    fun setCustomRingtone(context: Context, uri: Uri, title: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_PRESET, CUSTOM_RINGTONE)
            .putString(KEY_CUSTOM_URI, uri.toString())
            .putString(KEY_CUSTOM_TITLE, title)
            .apply()
    }

    fun getCustomRingtoneUri(context: Context): Uri? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val uriStr = prefs.getString(KEY_CUSTOM_URI, null) ?: return null
        return try {
            Uri.parse(uriStr)
        } catch (e: Exception) {
            null
        }
    }

    fun getActiveSoundDisplayName(context: Context): String {
        val id = getSelectedPresetId(context)
        if (id == CUSTOM_RINGTONE) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A generic label is shown if no title was stored.
            return "🎵 Eigener Ton: ${prefs.getString(KEY_CUSTOM_TITLE, "Eigener Geräteklingelton")}"
        }
        return PRESETS.find { it.id == id }?.title ?: PRESETS[0].title
    }

    /**
     * Stoppt jeden aktuell laufenden Alarm und gibt Audio-Ressourcen sofort frei.
     */
    @Synchronized
    fun stopAlarm() {
        isPlaying = false
        // Bumping the generation makes any synthesis thread still rendering or waiting stale, so
        // it will not publish or keep its track.
        playGeneration++
        try {
            // Ringtone and track are stopped in separate try blocks, so an exception from one
            // still lets the other be released.
            currentRingtone?.stop()
            currentRingtone = null
        } catch (_: Exception) {}
        try {
            currentAudioTrack?.let {
                // pause and flush before release end a static track at once instead of letting the
                // rest of its buffer play.
                it.pause()
                it.flush()
                it.release()
            }
            currentAudioTrack = null
        } catch (_: Exception) {}
    }

    fun isCurrentlyPlaying(): Boolean = isPlaying

    /**
     * Spielt den gespeicherten Alarm-Ton ab.
     */
    fun playConfiguredAlarm(context: Context) {
        val presetId = getSelectedPresetId(context)
        playSoundById(context, presetId)
    }

    /**
     * Spielt einen bestimmten Ton nach ID ab.
     */
    fun playSoundById(context: Context, presetId: String) {
        // The previous sound is stopped first, so at most one sound is started per call.
        stopAlarm()

        if (presetId == CUSTOM_RINGTONE) {
            // Without a stored URI the system alarm sound is used, then the ringtone sound.
            val customUri = getCustomRingtoneUri(context) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            try {
                val ringtone = RingtoneManager.getRingtone(context.applicationContext, customUri)
                // A null ringtone or any exception falls through to synthesis, where
                // CUSTOM_RINGTONE matches no preset branch and so plays the multi-tone sequence.
                if (ringtone != null) {
                    ringtone.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    currentRingtone = ringtone
                    isPlaying = true
                    ringtone.play()

                    // Klingelton nach 5 Sekunden automatisch stoppen, sofern er noch der aktuelle ist
                    Thread {
                        try {
                            Thread.sleep(5000)
                            if (currentRingtone == ringtone) {
                                ringtone.stop()
                                isPlaying = false
                            }
                        } catch (_: Exception) {}
                    }.start()
                    return
                }
            } catch (_: Exception) {
                // Bei Fehler weiter zur synthetisch erzeugten Tonfolge
            }
        }

        // Synthesis and playback run on a worker thread, so this call returns immediately.
        // The flag is set here, so a stopAlarm right after this call still ends the sound.
        isPlaying = true
        // Captured before the thread starts; any stopAlarm after this point makes this thread
        // stale.
        val generation = playGeneration
        thread(start = true) {
            try {
                val sampleRate = 44100
                val durationSeconds = 3.6
                // 44100 × 3.6 = 158760 samples, which is 317520 bytes of 16-bit mono PCM.
                val numSamples = (sampleRate * durationSeconds).toInt()
                val pcmData = ShortArray(numSamples)

                // Phases accumulate step by step instead of computing sin(2πft), so a frequency
                // change does not make the waveform jump.
                var phase1 = 0.0
                var phase2 = 0.0

                for (i in 0 until numSamples) {
                    val t = i.toDouble() / sampleRate.toDouble()
                    var value = 0.0

                    when (presetId) {
                        PRESET_SIREN_E57 -> {
                            // Auf- und abschwellender Heulton zwischen 380 Hz und 920 Hz
                            val frequency = 380.0 + (sin(t * 3.455751918948773 - Math.PI / 2.0) * 0.5 + 0.5) * 540.0
                            // At t = 0 the sine is -1, which maps to 380 Hz; at +1 the result is
                            // 380 + 540 = 920 Hz. The overtone at half weight keeps the sum within
                            // ±1.
                            phase1 += 2.0 * Math.PI * frequency / sampleRate.toDouble()
                            phase2 += 2.0 * Math.PI * (frequency * 2.0) / sampleRate.toDouble() // Oberton mit doppelter Frequenz
                            value = (sin(phase1) * 0.75) + (sin(phase2) * 0.25)
                        }
                        PRESET_BOS_PAGER -> {
                            // Pager-Piepfolge mit wechselnden Tonhöhen und Pausen, Zyklus 0,9 s
                            val phase = t % 0.9
                            // Frequency 0 marks a gap. For example, t = 1.0 s gives phase 0.1,
                            // below 0.12, so 1850 Hz; phase 0.5 lies in the gap from 0.48 to 0.6.
                            val freq = if (phase < 0.12) 1850.0 else if (phase < 0.24) 2400.0 else if (phase < 0.36) 1850.0 else if (phase < 0.48) 2650.0 else if (phase < 0.6) 0.0 else if (phase < 0.72) 2650.0 else if (phase < 0.78) 0.0 else if (phase < 0.9) 2650.0 else 0.0
                            if (freq > 0.0) {
                                phase1 += 2.0 * Math.PI * freq / sampleRate.toDouble()
                                value = sin(phase1)
                            } else {
                                value = 0.0
                            }
                        }
                        PRESET_CELL_BROADCAST -> {
                            // Dual-Tone (853 Hz + 960 Hz) mit kurzen Pausen
                            val phase = t % 0.65
                            // Each 0.65 s cycle has 0.52 s of tone and 0.13 s of silence; both
                            // tones at weight 0.5 keep the sum within ±1.
                            if (phase < 0.52) {
                                phase1 += 2.0 * Math.PI * 853.0 / sampleRate.toDouble()
                                phase2 += 2.0 * Math.PI * 960.0 / sampleRate.toDouble()
                                value = (sin(phase1) * 0.5) + (sin(phase2) * 0.5)
                            } else {
                                value = 0.0
                            }
                        }
                        PRESET_FIRE_STATION_GONG -> {
                            // Dreiklang-Gong mit Abkling-Hülle, danach schneller Wechsel zwischen 1567.98 Hz und 1174.66 Hz
                            val phase = t
                            // Three gong notes of 0.45, 0.45 and 0.55 s. From 1.45 s on, each 0.18
                            // s step plays 0.11 s high and 0.07 s low.
                            val freq = if (phase < 0.45) 523.25 else if (phase < 0.9) 659.25 else if (phase < 1.45) 783.99 else {
                                if (phase % 0.18 < 0.11) 1567.98 else 1174.66
                            }
                            // Each note starts at 1 and decays as exp(-2.2 × elapsed); at 0.45 s
                            // the first note has fallen to about 0.37 when the second restarts at
                            // 1. After 1.45 s the level stays at exp(-0.11), about 0.90.
                            val fading = if (phase < 0.45) exp(-phase * 2.2) else if (phase < 0.9) exp(-(phase - 0.45) * 2.2) else if (phase < 1.45) exp(-(phase - 0.9) * 2.2) else exp(-0.05 * 2.2)
                            phase1 += 2.0 * Math.PI * freq / sampleRate.toDouble()
                            value = sin(phase1) * fading
                        }
                        PRESET_TACTICAL_SONAR -> {
                            // Impulston, der in jedem Zyklus von 2400 Hz abwärts gleitet
                            val cycle = t % 0.4
                            if (cycle < 0.22) {
                                // Sweeps from 2400 Hz at the start of a cycle down to 1800 Hz at
                                // 0.22 s, followed by silence until 0.4 s.
                                val sweepFreq = 2400.0 - ((cycle / 0.22) * 600.0)
                                phase1 += 2.0 * Math.PI * sweepFreq / sampleRate.toDouble()
                                value = sin(phase1)
                            } else {
                                value = 0.0
                            }
                        }
                        else -> {
                            // Mehrton-Folge (880 Hz -> 1108.73 Hz -> 1318.51 Hz -> 1760 Hz); auch Ersatz für unbekannte IDs
                            val index = (t / 0.28).toInt() % 4
                            val freq = when (index) {
                                0 -> 880.0
                                1 -> 1108.73
                                2 -> 1318.51
                                else -> 1760.0
                            }
                            val cycleT = t % 0.28
                            val fading = exp(-cycleT * 4.5)
                            phase1 += 2.0 * Math.PI * freq / sampleRate.toDouble()
                            value = sin(phase1) * fading
                        }
                    }

                    // Clamped to ±1 and scaled by 31000, below Short.MAX_VALUE (32767), so the
                    // conversion to Short never wraps.
                    val sample = (value.coerceIn(-1.0, 1.0) * 31000).toInt().toShort()
                    pcmData[i] = sample
                }

                // MODE_STATIC needs the whole clip in the buffer before play; the size is the
                // sample count at two bytes per sample.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(numSamples * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                // The track is published before playback so that stopAlarm from another thread can
                // release it; a thread whose sound was stopped meanwhile releases it itself.
                synchronized(this) {
                    // A stop after the generation was captured means this sound is no longer
                    // wanted; the track was never shared, so this thread releases it.
                    if (generation != playGeneration) {
                        track.release()
                        return@thread
                    }
                    currentAudioTrack = track
                }
                // A static track must be written before play; playback then runs from the buffer
                // without further writes.
                track.write(pcmData, 0, numSamples)
                track.play()

                // Slightly longer than the 3.6 s clip, so the loop normally ends after playback
                // has finished; it exits early on stopAlarm or a newer play call.
                val maxWaitMillis = 3700
                var waitedMillis = 0
                while (isPlaying && generation == playGeneration && waitedMillis < maxWaitMillis) {
                    Thread.sleep(100)
                    waitedMillis += 100
                }
                // The track is released both after a normal finish and after an early stop; a
                // newer sound is left playing.
                synchronized(this) {
                    // Only the current generation stops, which bumps the generation and releases
                    // this track. Holding the lock keeps a new play call from getting in between
                    // the check and the stop. stopAlarm can take the same lock again because it is
                    // reentrant.
                    if (generation == playGeneration) stopAlarm()
                }
            } catch (e: Exception) {
                synchronized(this) {
                    // Only the current generation clears the flag, so a stale thread that fails
                    // cannot mark a newer sound as stopped.
                    if (generation == playGeneration) isPlaying = false
                }
            }
        }
    }
}
