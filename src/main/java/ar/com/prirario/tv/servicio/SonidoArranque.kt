package ar.com.prirario.tv.servicio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Sonido del arranque: tres notas cortas que la app arma sola, sin archivos. */
object SonidoArranque {
    private const val MUESTREO = 22_050
    private var pista: AudioTrack? = null

    fun sonar(c: Context) {
        callar()
        val muestras = notas(listOf(523.25, 659.25, 783.99), 0.28)
        // PCM de 16 bits como bytes: la pista de flujo guarda todas las notas en su búfer.
        val pcm = ByteBuffer.allocate(muestras.size * 2).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(muestras) }.array()
        pista = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(MUESTREO).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(pcm.size)
                .build().apply { play(); write(pcm, 0, pcm.size) }
        }.getOrNull()
    }

    fun callar() {
        pista?.let { runCatching { it.stop() }; it.release() }
        pista = null
    }

    /** Cada nota dura `segundos` y se apaga sola; la última suena el doble. */
    private fun notas(frecuencias: List<Double>, segundos: Double): ShortArray {
        val porNota = (MUESTREO * segundos).toInt()
        val total = porNota * (frecuencias.size + 1)
        return ShortArray(total) { i ->
            val n = minOf(i / porNota, frecuencias.size - 1)
            val t = (i - n * porNota).toDouble() / MUESTREO
            (sin(2 * PI * frecuencias[n] * t) * exp(-t * 5) * 9_000).toInt().toShort()
        }
    }
}
