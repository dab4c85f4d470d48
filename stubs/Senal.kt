/*
 * Señales de prueba del portal de reemplazo: HLS con segmentos MPEG-TS de 2 s de audio AAC en
 * silencio, armados acá mismo. /senal/<canal>.m3u8 es en vivo (ventana móvil);
 * /grabacion/<canal>.m3u8?inicio=<s>&fin=<s> es la grabación de ese tramo, completa.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream

object Senal {
    private const val SEGUNDOS = 2
    /** Una trama AAC-LC mono en silencio, sin su encabezado ADTS. */
    private val SILENCIO = byteArrayOf(0x01, 0x40, 0x20, 0x07)

    fun atender(x: HttpExchange, partes: List<String>, base: String) {
        val canal = partes[1].substringBefore('.')
        val texto: String
        val cuerpo: ByteArray
        if (partes.size == 3) {
            // /senal/<canal>/<n>.ts
            cuerpo = segmento(partes[2].substringBefore('.').toLong())
            x.responseHeaders.add("Content-Type", "video/mp2t")
        } else {
            val ahora = System.currentTimeMillis() / 1000 / SEGUNDOS
            val q = x.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val (desde, hasta, vivo) = if (partes[0] == "grabacion") {
                Triple(q["inicio"]!!.toLong() / SEGUNDOS, minOf(q["fin"]!!.toLong() / SEGUNDOS, ahora), false)
            } else Triple(ahora - 3, ahora, true)
            texto = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGUNDOS\n#EXT-X-MEDIA-SEQUENCE:$desde\n")
                if (!vivo) append("#EXT-X-PLAYLIST-TYPE:VOD\n")
                for (n in desde until hasta) append("#EXTINF:$SEGUNDOS.0,\n$base/senal/$canal/$n.ts\n")
                if (!vivo) append("#EXT-X-ENDLIST\n")
            }
            cuerpo = texto.toByteArray()
            x.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
        }
        x.sendResponseHeaders(200, cuerpo.size.toLong())
        x.responseBody.use { it.write(cuerpo) }
    }

    /** Segmento n: PAT, PMT y un PES de audio ADTS con su PTS. */
    fun segmento(n: Long): ByteArray {
        val tramas = SEGUNDOS * 44_100 / 1024 + 1
        val audio = ByteArrayOutputStream()
        repeat(tramas) {
            val largo = 7 + SILENCIO.size
            // ADTS: MPEG-4, sin CRC, AAC-LC, 44,1 kHz (índice 4), un canal.
            audio.write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (largo shr 11)).toByte(),
                ((largo shr 3) and 0xFF).toByte(), (((largo and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()))
            audio.write(SILENCIO)
        }
        val pts = (n * SEGUNDOS * 90_000) and 0x1FFFFFFFFL
        val pes = ByteArrayOutputStream().apply {
            val datos = audio.toByteArray()
            val largo = datos.size + 8
            write(byteArrayOf(0, 0, 1, 0xC0.toByte(), (largo shr 8).toByte(), largo.toByte(), 0x80.toByte(), 0x80.toByte(), 5))
            write(byteArrayOf((0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(),
                ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte()))
            write(datos)
        }.toByteArray()
        val ts = ByteArrayOutputStream()
        var contador = 0
        fun paquete(pid: Int, inicio: Boolean, carga: ByteArray) {
            val relleno = 184 - carga.size
            ts.write(0x47); ts.write((if (inicio) 0x40 else 0) or (pid shr 8)); ts.write(pid and 0xFF)
            if (relleno > 0) {
                ts.write(0x30 or (contador and 0xF)); ts.write(relleno - 1)
                if (relleno > 1) { ts.write(0); repeat(relleno - 2) { ts.write(0xFF) } }
            } else ts.write(0x10 or (contador and 0xF))
            ts.write(carga)
        }
        fun seccion(pid: Int, tabla: ByteArray) {
            val s = tabla + crc(tabla)
            paquete(pid, true, (byteArrayOf(0) + s).let { it + ByteArray(184 - it.size) { 0xFF.toByte() } })
        }
        seccion(0, byteArrayOf(0x00, 0xB0.toByte(), 13, 0, 1, 0xC1.toByte(), 0, 0, 0, 1, 0xF0.toByte(), 0x00))
        seccion(0x1000, byteArrayOf(0x02, 0xB0.toByte(), 18, 0, 1, 0xC1.toByte(), 0, 0, 0xE1.toByte(), 0x01,
            0xF0.toByte(), 0, 0x0F, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0))
        var i = 0
        while (i < pes.size) {
            val trozo = pes.copyOfRange(i, minOf(i + 184, pes.size))
            paquete(0x101, i == 0, trozo); contador++; i += trozo.size
        }
        return ts.toByteArray()
    }

    /** CRC-32 de MPEG-2 para las tablas PSI. */
    private fun crc(d: ByteArray): ByteArray {
        var c = 0xFFFFFFFF.toInt()
        for (b in d) {
            c = c xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
        }
        return byteArrayOf((c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte())
    }
}
