package com.cyberia.mbos.util

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 模拟器的本地发声：把 TONE / MELODY 用 AudioTrack 实时合成正弦波播放。
 *
 * - 调用立即返回，合成与写入在后台线程进行
 * - 新的 tone / melody 打断正在播放的（与开发板上 music 的行为一致）
 * - [stop] 随时停下；每次播放结束即释放 AudioTrack，无需单独 release
 * - 频率 0 为休止符，只占时长
 */
class TonePlayer {

    /** Guards the audio device: one track plays at a time. */
    private val playLock = Any()

    /** Bumped by every play and stop; a worker whose generation is stale winds down. */
    @Volatile private var generation = 0

    /** 播放单音：频率（Hz），时长（毫秒） */
    fun tone(freqHz: Int, durMs: Int) {
        if (durMs <= 0) return
        play(listOf(freqHz.toDouble() to durMs.toDouble()))
    }

    /** 播放旋律：Melodies.parse 的音符序列 */
    fun melody(notes: List<Note>) {
        if (notes.isEmpty()) return
        play(notes.map { it.freqHz to it.durMs })
    }

    /** 停止当前播放（没有在播时无操作） */
    @Synchronized
    fun stop() { generation++ }

    @Synchronized
    private fun play(segments: List<Pair<Double, Double>>) {
        val gen = ++generation
        Thread({ render(gen, segments) }, "TonePlayer").apply { isDaemon = true }.start()
    }

    private fun render(gen: Int, segments: List<Pair<Double, Double>>) = synchronized(playLock) {
        // A newer request arrived while this one waited for the device.
        if (gen != generation) return@synchronized
        // No audio device (or it refused the format): the command is simply silent.
        val track = runCatching { buildTrack() }.getOrNull() ?: return@synchronized
        var cut = false
        try {
            track.play()
            val chunk = ByteArray(CHUNK_FRAMES * 2)
            for ((freq, ms) in segments) {
                val total = (ms * SAMPLE_RATE / 1000.0).toInt()
                val fade = min(FADE_FRAMES, total / 2)
                var phase = 0.0
                val stepRad = 2 * PI * freq / SAMPLE_RATE
                var done = 0
                while (done < total) {
                    if (gen != generation) { cut = true; break }
                    val n = min(CHUNK_FRAMES, total - done)
                    for (i in 0 until n) {
                        val k = done + i
                        // Short linear ramps at both ends of each note avoid clicks.
                        val env = min(1.0, min(k, total - 1 - k).toDouble() / max(1, fade))
                        val s = if (freq <= 0.0) 0 else (sin(phase) * AMPLITUDE * env).toInt()
                        phase += stepRad
                        chunk[2 * i] = (s and 0xFF).toByte()
                        chunk[2 * i + 1] = (s shr 8 and 0xFF).toByte()
                    }
                    track.write(chunk, 0, n * 2)
                    done += n
                }
                if (cut) break
            }
            if (!cut) {
                // Silence the size of the buffer pushes the last note out before stop/release.
                java.util.Arrays.fill(chunk, 0)
                var pad = track.bufferSizeInFrames.coerceAtLeast(CHUNK_FRAMES)
                while (pad > 0 && gen == generation) {
                    val n = min(CHUNK_FRAMES, pad)
                    track.write(chunk, 0, n * 2)
                    pad -= n
                }
            }
        } catch (_: Exception) {
            // A track that fails mid-way just ends this playback.
        } finally {
            runCatching {
                if (cut) { track.pause(); track.flush() }
                track.stop()
            }
            track.release()
        }
    }

    private fun buildTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(max(minBuf, CHUNK_FRAMES * 2 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    private companion object {
        const val SAMPLE_RATE = 22050
        /** About 20 ms per write, so stop() takes effect within one chunk. */
        const val CHUNK_FRAMES = 441
        /** 5 ms ramps */
        const val FADE_FRAMES = 110
        /** Peak of the 16-bit sine, about 30% of full scale. */
        const val AMPLITUDE = 10000.0
    }
}
