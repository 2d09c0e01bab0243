package ir.dortenia.game.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * [SoundController] on Android's [AudioTrack]. The game ships no sound files, so every effect and
 * both music tracks are plain placeholder tones synthesised here: an effect is a short static
 * track replayed from the start (pitched up with the chain length through the playback rate), a
 * music track a static buffer looped forever. Everything starts off until the settings switch it
 * on. All audio work runs on one background thread in call order, so callers never wait; after
 * [release] the tracks are built again on the next use. No resources are read from [context].
 */
class AndroidSoundController(@Suppress("UNUSED_PARAMETER") context: Context) : SoundController {

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "DorteniaSound").apply { isDaemon = true }
    }

    // Touched only on the worker thread.
    private val effects = HashMap<Effect, AudioTrack>()
    private val music = HashMap<MusicTrack, AudioTrack>()
    private var soundEnabled = false
    private var musicEnabled = false
    private var track: MusicTrack? = null
    private var foreground = true
    private var playing: MusicTrack? = null

    override fun onGameStart() = play(Effect.GameStart)
    override fun onSelect(chainLength: Int) = play(Effect.Select, pitchFor(chainLength))
    override fun onMerge(chainLength: Int) = play(Effect.Merge, pitchFor(chainLength))
    override fun onMagnet() = play(Effect.Magnet)
    override fun onHammer() = play(Effect.Hammer)
    override fun onSwap() = play(Effect.Swap)

    override fun setSoundEnabled(enabled: Boolean) = post { soundEnabled = enabled }

    override fun setMusicEnabled(enabled: Boolean) = post {
        musicEnabled = enabled
        updateMusic()
    }

    override fun setMusicTrack(track: MusicTrack) = post {
        this.track = track
        updateMusic()
    }

    override fun onAppBackground() = post {
        foreground = false
        updateMusic()
    }

    override fun onAppForeground() = post {
        foreground = true
        updateMusic()
    }

    /** Frees every track; the flags stay, so the next call builds what it needs again. */
    override fun release() = post {
        (effects.values + music.values).forEach { runCatching { it.release() } }
        effects.clear()
        music.clear()
        playing = null
    }

    private fun play(effect: Effect, rate: Double = 1.0) = post {
        if (!soundEnabled) return@post
        val t = effects[effect] ?: build(effect.notes, EFFECT_VOLUME, effect.decay, loop = false)
            ?.also { effects[effect] = it } ?: return@post
        // A static track replays from the start only after a stop and a reload.
        t.stop()
        t.reloadStaticData()
        t.playbackRate = (SAMPLE_RATE * rate).toInt()
        t.play()
    }

    /** Plays the chosen track only while music is on and the app is in the foreground. */
    private fun updateMusic() {
        val want = track?.takeIf { musicEnabled && foreground }
        val current = playing
        if (current != null && current != want) {
            music[current]?.pause()
            playing = null
        }
        if (want != null && playing == null) {
            val t = music[want] ?: build(melody(want), MUSIC_VOLUME, MUSIC_DECAY, loop = true)
                ?.also { music[want] = it } ?: return
            // A paused track resumes where it stopped.
            t.play()
            playing = want
        }
    }

    /** Builds a static 16-bit mono track holding [notes]; null when the device refuses one. */
    private fun build(notes: List<Note>, volume: Double, decay: Double, loop: Boolean): AudioTrack? =
        runCatching {
            val pcm = synth(notes, volume, decay)
            val contentType = if (loop) AudioAttributes.CONTENT_TYPE_MUSIC else AudioAttributes.CONTENT_TYPE_SONIFICATION
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(contentType)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size)
                .build()
            t.write(pcm, 0, pcm.size)
            // Loop count -1 repeats the whole buffer until paused.
            if (loop) t.setLoopPoints(0, pcm.size / 2, -1)
            t
        }.onFailure { Log.w(TAG, "audio track unavailable", it) }.getOrNull()

    /** Runs [block] on the audio thread; a failing sound is logged and never reaches the game. */
    private fun post(block: () -> Unit) {
        worker.execute {
            try {
                block()
            } catch (t: Throwable) {
                Log.w(TAG, "sound failed", t)
            }
        }
    }

    /** One tone: [hz] sliding to [toHz] over [ms] milliseconds; 0 Hz is a rest. */
    private class Note(val hz: Double, val ms: Int, val toHz: Double = hz)

    private enum class Effect(val decay: Double, val notes: List<Note>) {
        GameStart(6.0, listOf(Note(C5, 90), Note(E5, 90), Note(G5, 90), Note(C6, 180))),
        Select(18.0, listOf(Note(A5, 45))),
        Merge(9.0, listOf(Note(D5, 70), Note(A5, 110))),
        Magnet(5.0, listOf(Note(330.0, 180, toHz = 990.0))),
        Hammer(22.0, listOf(Note(160.0, 140, toHz = 90.0))),
        Swap(12.0, listOf(Note(E5, 60), Note(A5, 70))),
    }

    private companion object {
        const val TAG = "DorteniaSound"
        const val SAMPLE_RATE = 22_050
        const val EFFECT_VOLUME = 0.5
        const val MUSIC_VOLUME = 0.22
        const val MUSIC_DECAY = 4.0

        const val C4 = 261.63; const val D4 = 293.66; const val E4 = 329.63; const val F4 = 349.23
        const val G4 = 392.0; const val A4 = 440.0; const val B4 = 493.88; const val C5 = 523.25
        const val D5 = 587.33; const val E5 = 659.25; const val F5 = 698.46; const val G5 = 783.99
        const val A5 = 880.0; const val C6 = 1046.5

        /** One semitone up per extra link, capped at an octave. */
        fun pitchFor(chainLength: Int): Double = 2.0.pow((chainLength - 1).coerceIn(0, 12) / 12.0)

        /** Home: a slow C–Am–F–G arpeggio. Game: a quicker Am–F–C–G figure, played twice. */
        fun melody(track: MusicTrack): List<Note> = when (track) {
            MusicTrack.Home -> listOf(
                C4, E4, G4, E4, A4, C5, E5, C5, F4, A4, C5, A4, G4, B4, D5, B4,
            ).map { Note(it, 300) }
            MusicTrack.Game -> List(2) {
                listOf(A4, E5, A5, E5, F4, C5, F5, C5, C5, G5, C6, G5, G4, D5, G5, D5)
            }.flatten().map { Note(it, 180) }
        }

        /**
         * Renders [notes] as 16-bit little-endian PCM: a sine with a soft second harmonic, a 4 ms
         * attack, an exponential [decay] per second and a 5 ms fade at each note's end, so neither
         * the notes nor a loop's seam click.
         */
        fun synth(notes: List<Note>, volume: Double, decay: Double): ByteArray {
            val total = notes.sumOf { it.ms * SAMPLE_RATE / 1000 }
            val out = ByteArray(total * 2)
            val attack = SAMPLE_RATE * 0.004
            val fade = SAMPLE_RATE * 0.005
            var i = 0
            for (n in notes) {
                val len = n.ms * SAMPLE_RATE / 1000
                var phase = 0.0
                for (k in 0 until len) {
                    val hz = n.hz + (n.toHz - n.hz) * k / len
                    phase += 2 * PI * hz / SAMPLE_RATE
                    val env = min(1.0, k / attack) * exp(-decay * k / SAMPLE_RATE) * min(1.0, (len - k) / fade)
                    val s = if (n.hz <= 0.0) 0.0 else (sin(phase) + 0.3 * sin(2 * phase)) / 1.3
                    val v = (s * env * volume * Short.MAX_VALUE).toInt()
                    out[2 * i] = (v and 0xff).toByte()
                    out[2 * i + 1] = (v shr 8 and 0xff).toByte()
                    i++
                }
            }
            return out
        }
    }
}
