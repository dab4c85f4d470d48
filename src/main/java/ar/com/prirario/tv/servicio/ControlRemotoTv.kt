package ar.com.prirario.tv.servicio

import android.content.Context
import android.view.KeyEvent

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.concurrent.thread

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Control remoto por el protocolo de Android TV Remote, con TLS y mensajes protobuf
 * escritos a mano.
 *
 * Dos fases, dos puertos:
 *  1. **Vincular** (6467): se anuncia como "atvremote" y se confirma con el código que
 *     muestra la tele, atado a nuestro certificado.
 *  2. **Controlar** (6466): handshake TLS presentando ese mismo certificado (sin validar el
 *     del servidor), después un intercambio corto de configuración y se pueden mandar teclas.
 */
object ControlRemotoTv {

    /** Indica si el control remoto por este protocolo está habilitado. */
    const val disponible = true

    /** El puerto donde el televisor escucha los comandos del control remoto. */
    const val PUERTO_CONTROL = 6466

    /** Puerto donde el televisor escucha el vínculo (la primera vuelta). */
    const val PUERTO_VINCULO = 6467

    private const val CLAVE = "CLAVE_ALMACEN"

    /** Nuestra identidad: un RSA de 2048 con certificado autofirmado (unos diez años).
     *  Queda guardado en un PKCS12 dentro de la memoria privada de la app, así el vínculo
     *  sigue vivo aunque la app se cierre y se reabra. */
    @Synchronized
    private fun almacen(ctx: Context): KeyStore {
        val dir = File(ctx.filesDir, "control-remoto").apply { mkdirs() }
        val archivo = File(dir, "identidad.p12")
        val ks = KeyStore.getInstance("PKCS12")
        if (archivo.exists() && runCatching {
                FileInputStream(archivo).use { ks.load(it, CLAVE.toCharArray()) }
            }.isSuccess && ks.containsAlias("control")) return ks

        val par = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val nombre = X500Name("CN=atvremote")
        val ahora = System.currentTimeMillis()
        val cert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                nombre, BigInteger.valueOf(1000L),
                Date(ahora - 86_400_000L),
                Date(ahora + 315360000_000L), // ~10 años
                nombre, par.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(par.private))
        )
        ks.load(null, null)
        ks.setKeyEntry("control", par.private, CLAVE.toCharArray(), arrayOf(cert))
        FileOutputStream(archivo).use { ks.store(it, CLAVE.toCharArray()) }
        return ks
    }

    /** Conexión TLS presentando nuestra identidad. El certificado de la tele no se valida;
     *  en el vínculo su clave pública entra en la comprobación del código. */
    private fun conectar(ctx: Context, ip: String, puerto: Int): SSLSocket {
        val almacen = almacen(ctx)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(almacen, CLAVE.toCharArray())
        val confiar = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, arrayOf<TrustManager>(confiar), SecureRandom())
        }
        val socket = ssl.socketFactory.createSocket() as SSLSocket
        socket.connect(InetSocketAddress(ip, puerto), 5000)
        socket.soTimeout = 15000
        socket.startHandshake()
        return socket
    }

    /** El nuestro, ya guardado en el llavero. */
    private fun certificadoPropio(ctx: Context): X509Certificate =
        almacen(ctx).getCertificate("control") as X509Certificate

    /**
     * Abrir el vínculo: tras el intercambio inicial la tele muestra un código de 6 caracteres
     * en pantalla, que se devuelve con [VinculoTv.terminar].
     */
    fun iniciarVinculo(ctx: Context, ip: String): VinculoTv {
        val socket = conectar(ctx, ip, PUERTO_VINCULO)
        try {
            escribir(socket.outputStream, externo().mensaje(
                10, Pb().texto(1, "atvremote").texto(2, "Mando Hogar")
            ))
            var yaReintento = false
            while (true) {
                val r = leerExterno(socket.inputStream)
                if (r.estado != 200) {
                    throw IOException("El televisor rechazó la vinculación (estado ${r.estado}).")
                }
                when {
                    r.campos.containsKey(11) -> escribir(
                        socket.outputStream, externo().mensaje(
                            20, Pb()
                                .mensaje(1, Pb().varint(1, 3).varint(2, 6))
                                .varint(3, 1)
                        )
                    )
                    // El mensaje 30 se manda una sola vez.
                    r.campos.containsKey(20) && !yaReintento -> {
                        yaReintento = true
                        escribir(
                            socket.outputStream, externo().mensaje(
                                30, Pb()
                                    .mensaje(1, Pb().varint(1, 3).varint(2, 6))
                                    .varint(2, 1)
                            )
                        )
                    }
                    r.campos.containsKey(31) -> return Vinculo(ctx, socket)
                }
            }
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
    }

    /** Abrir el canal de control con un vínculo ya hecho. Espera hasta 8 segundos la
     *  confirmación de inicio de la tele (mensaje 40). */
    fun conectarControl(ctx: Context, ip: String, puerto: Int = PUERTO_CONTROL): ControlTv =
        Control(conectar(ctx, ip, puerto)).empezar()

    private fun externo() = Pb().varint(1, 2).varint(2, 200) // estado 200 en el campo 2

    private class Externo(val estado: Int, val campos: Map<Int, List<Any>>)

    private fun leerExterno(ins: InputStream): Externo {
        val campos = leer(leerMarco(ins))
        return Externo((campos.numero(2) ?: 0L).toInt(), campos)
    }

    // --- Marco y formato en el cable: cada mensaje viaja con su tamaño adelante ---------------

    private fun leerMarco(ins: InputStream): ByteArray {
        var largo = 0; var mult = 0
        while (true) {
            val b = ins.read()
            if (b < 0) throw IOException("El televisor cerró la conexión")
            if (mult > 28) throw IOException("Mensaje del televisor con un tamaño inválido")
            largo = largo or ((b and 0x7f) shl mult)
            if ((b and 0x80) == 0) break
            mult += 7
        }
        if (largo < 0) throw IOException("Mensaje del televisor con un tamaño inválido")
        // Se junta a medida que llegan los bytes, sin reservar de antemano lo que anuncia el marco.
        val buf = ByteArrayOutputStream(minOf(largo, 8192))
        val trozo = ByteArray(8192)
        var falta = largo
        while (falta > 0) {
            val n = ins.read(trozo, 0, minOf(falta, trozo.size))
            if (n < 0) throw IOException("El televisor cerró la conexión")
            buf.write(trozo, 0, n)
            falta -= n
        }
        return buf.toByteArray()
    }

    private fun escribir(sal: OutputStream, m: Pb) {
        val cuerpo = m.aBytes()
        val marco = ByteArrayOutputStream().run {
            var largo = cuerpo.size
            while (largo >= 0x80) { write((largo and 0x7f) or 0x80); largo = largo ushr 7 }
            write(largo)
            toByteArray()
        }
        sal.write(marco + cuerpo)
        sal.flush()
    }

    // --- Protobuf a mano: un escritor chico y un lector que entiende todo lo que necesito -----

    private fun leer(d: ByteArray): Map<Int, List<Any>> {
        val out = LinkedHashMap<Int, MutableList<Any>>()
        var p = 0
        fun varint(): Long {
            var r = 0L; var sh = 0
            while (true) { val b = d[p++].toInt(); r = r or ((b and 0x7f).toLong() shl sh)
                if ((b and 0x80) == 0) break; sh += 7 }
            return r
        }
        while (p < d.size) {
            val clave = varint()
            val campo = (clave ushr 3).toInt()
            when ((clave and 7).toInt()) {
                0 -> out.getOrPut(campo) { mutableListOf() }.add(varint())
                1 -> p += 8
                5 -> p += 4
                2 -> { val n = varint().toInt(); out.getOrPut(campo) { mutableListOf() }.add(d.copyOfRange(p, p + n)); p += n }
                else -> throw IOException("Mensaje del televisor con un tipo desconocido")
            }
        }
        return out
    }

    private fun Map<Int, List<Any>>.numero(c: Int): Long? = this[c]?.firstOrNull() as? Long
    private fun Map<Int, List<Any>>.mensaje(c: Int): ByteArray? = this[c]?.firstOrNull() as? ByteArray
    private fun Map<Int, List<Any>>.texto(c: Int): String? = mensaje(c)?.toString(Charsets.UTF_8)

    class Pb {
        private val out = ByteArrayOutputStream()
        private fun varint(x: Long) {
            var v = x
            while ((v and 0x7f.inv().toLong()) != 0L) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
        fun varint(campo: Int, valor: Long) = apply { varint((campo shl 3).toLong()); varint(valor) }
        fun bytes(campo: Int, valor: ByteArray) = apply {
            varint(((campo shl 3) or 2).toLong()); varint(valor.size.toLong()); out.write(valor)
        }
        fun texto(campo: Int, valor: String) = bytes(campo, valor.toByteArray(Charsets.UTF_8))
        fun mensaje(campo: Int, m: Pb) = bytes(campo, m.aBytes())
        fun aBytes(): ByteArray = out.toByteArray()
    }

    private fun hex(n: BigInteger): String = n.toString(16).uppercase()

    private fun desdeHex(texto: String): ByteArray {
        val limpio = if (texto.length % 2 == 1) "0$texto" else texto
        return ByteArray(limpio.length / 2) { limpio.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // --- El vínculo: comprobamos el código que muestra la tele --------------------------------

    private class Vinculo(
        private val ctx: Context, private val socket: SSLSocket
    ) : VinculoTv {
        override fun terminar(codigo: String) {
            val c = codigo.trim().uppercase()
            if (!c.matches(Regex("^[0-9A-F]{6}$"))) throw CodigoIncorrecto()

            val nuestra = certificadoPropio(ctx).publicKey as RSAPublicKey
            val deLaTv = (socket.session.peerCertificates[0] as X509Certificate).publicKey as RSAPublicKey
            // SHA-256 sobre nuestro módulo y exponente, los de la tele y los últimos cuatro
            // caracteres del código; los primeros dos caracteres deben coincidir con el primer
            // byte del hash.
            val hash = MessageDigest.getInstance("SHA-256").run {
                update(desdeHex(hex(nuestra.modulus)))
                update(desdeHex("0" + hex(nuestra.publicExponent)))
                update(desdeHex(hex(deLaTv.modulus)))
                update(desdeHex("0" + hex(deLaTv.publicExponent)))
                update(desdeHex(c.substring(2)))
                digest()
            }
            if (hash[0] != c.substring(0, 2).toInt(16).toByte()) throw CodigoIncorrecto()

            escribir(socket.outputStream, externo().mensaje(40, Pb().bytes(1, hash)))
            val r = leerExterno(socket.inputStream)
            if (r.estado == 402) throw CodigoIncorrecto()
            if (r.estado != 200 || !r.campos.containsKey(41)) {
                throw IOException("El televisor no aceptó la vinculación (estado ${r.estado}).")
            }
        }

        override fun close() { runCatching { socket.close() } }
    }

    private class Control(private val socket: SSLSocket) : ControlTv {
        @Volatile override var abierto = true
            private set
        /** Por qué se cayó, si se cayó. */
        @Volatile override var motivoCorte: String? = null
            private set
        /** Última vez que la tele avisó qué app tiene en pantalla. */
        @Volatile override var ultimoAviso = 0L
            private set
        @Volatile override var modelo = ""
            private set
        @Volatile override var appActual = ""
            private set
        /** Resumen de lo negociado al conectar y de los errores que no cortaron el canal. */
        @Volatile override var diagnostico = ""
            private set
        /** El campo de texto abierto: su número y el contador, los manda la tele en el aviso del
         *  teclado; hacen falta para escribirle texto. */
        @Volatile private var imeContador = 0
        @Volatile private var campoContador = 0
        private val listo = CountDownLatch(1)
        private val salida = socket.outputStream
        private val inicio = System.currentTimeMillis()
        private val registro = ArrayDeque<String>()

        /** Registro de actividad para diagnosticar: qué le mandamos y qué nos fue contestando.
         *  Cada evento lleva los segundos desde el inicio; se guardan los últimos 40. */
        @Synchronized
        private fun anotar(evento: String) {
            registro.addLast("${(System.currentTimeMillis() - inicio) / 1000}s $evento")
            while (registro.size > 40) registro.removeFirst()
        }

        override val historial: String
            @Synchronized get() = registro.joinToString(" · ")

        /** Arranca el hilo lector y espera hasta 8 segundos la confirmación de la tele. */
        fun empezar(): Control {
            socket.soTimeout = 0
            thread(name = "control-remoto", isDaemon = true) {
                try {
                    while (abierto) {
                        val mensaje = leerMarco(socket.inputStream)
                        // Anotamos qué campos trae cada mensaje antes de intentar responderlo.
                        val claves = runCatching { leer(mensaje).keys.sorted().joinToString(",") }
                            .getOrElse { null }
                        if (claves != null) anotar(if (claves == "8") "ping" else "tele $claves")
                        val campos = try {
                            leer(mensaje)
                        } catch (e: Exception) {
                            // Un mensaje que no se puede leer no corta el canal.
                            if (motivoCorte == null) {
                                diagnostico = "$diagnostico · mensaje no leído: ${e.javaClass.simpleName}"
                            }
                            continue
                        }
                        try {
                            when {
                                // Configuración de la tele: su modelo y las funciones que anuncia.
                                campos.containsKey(1) -> {
                                    val conf = leer(campos.mensaje(1)!!)
                                    val info = conf.mensaje(2)?.let { leer(it) }
                                    modelo = listOfNotNull(info?.texto(2), info?.texto(1)).joinToString(" ")
                                    // Nos quedamos solo con las funciones que la tele también anuncia.
                                    val tele = conf.numero(1)?.toInt() ?: 0
                                    if (tele != 0) funciones = funciones and tele
                                    diagnostico = "tele=$tele activas=$funciones app=${info?.texto(6).orEmpty()}"
                                    // Respondemos con nuestra configuración.
                                    enviar(Pb().mensaje(1, Pb()
                                        .varint(1, funciones.toLong())
                                        .mensaje(2, Pb()
                                            .varint(3, 1).texto(4, "1")
                                            .texto(5, "atvremote").texto(6, "1.0.0"))))
                                }
                                campos.containsKey(2) ->
                                    enviar(Pb().mensaje(2, Pb().varint(1, funciones.toLong())))
                                // El ping: se devuelve con el mismo número.
                                campos.containsKey(8) -> {
                                    val pid = leer(campos.mensaje(8)!!).numero(1) ?: 0L
                                    enviar(Pb().mensaje(9, Pb().varint(1, pid)))
                                }
                                // Estado del teclado: número del campo y contador, para atar el texto.
                                campos.containsKey(21) -> {
                                    val ime = leer(campos.mensaje(21)!!)
                                    imeContador = (ime.numero(1) ?: 0L).toInt()
                                    campoContador = (ime.numero(2) ?: 0L).toInt()
                                }
                                // La app que está en pantalla.
                                campos.containsKey(20) -> {
                                    val nombre = leer(campos.mensaje(20)!!).mensaje(1)?.let { leer(it) }?.texto(12)
                                    if (nombre != null) {
                                        val app = nombre.ifBlank { null }
                                        if (app != null) {
                                            if (app != appActual) { appActual = app; anotar("app $app") }
                                            ultimoAviso = System.currentTimeMillis()
                                        }
                                    }
                                }
                                // "Listo, ya empezamos". Desde acá puede mandar pulsaciones.
                                campos.containsKey(40) -> listo.countDown()
                            }
                        } catch (e: IOException) {
                            throw e // un corte del canal sí importa
                        } catch (e: Exception) {
                            // Un fallo al responder no mata el canal: queda en el diagnóstico y
                            // seguimos escuchando.
                            diagnostico = "$diagnostico · error al responder: ${e.javaClass.simpleName}"
                        }
                    }
                } catch (e: Exception) {
                    if (abierto) motivoCorte = "${e.javaClass.simpleName}: ${e.message.orEmpty()}"
                    anotar("corte: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
                    abierto = false
                    runCatching { socket.close() }
                    listo.countDown()
                }
            }
            if (!listo.await(8, TimeUnit.SECONDS) || !abierto) {
                close()
                throw IOException("El televisor no terminó de conectar el control remoto.")
            }
            return this
        }

        /** Una escritura por vez, para que no se mezclen los mensajes. */
        @Synchronized
        private fun enviar(m: Pb) = escribir(salida, m)

        private fun enviarAnotado(evento: String, m: Pb) { anotar(evento); enviar(m) }

        override fun tecla(codigo: Int) =
            enviarAnotado("tecla $codigo", Pb().mensaje(10,
                Pb().varint(1, codigo.toLong()).varint(2, 3)))

        override fun abrir(enlace: String) =
            enviarAnotado("abrir", Pb().mensaje(90, Pb().texto(1, enlace)))

        override fun texto(t: String) {
            // Si todos los caracteres tienen tecla, se tipean uno a uno; si no, el texto entra
            // de una vez por el protocolo de teclado.
            val porTeclas = t.map(::teclaDe)
            if (porTeclas.all { it != null }) {
                for (k in porTeclas) { tecla(k!!); Thread.sleep(60) }
            } else {
                textoPorTeclado(t)
            }
        }

        /** Código KEYCODE que tipea ese carácter (minúsculas, dígitos, '.' '/' '-' espacio), o
         *  null si el carácter no tiene tecla y hay que escribirlo por el protocolo de teclado: las
         *  mayúsculas también, porque la tecla sola escribe la minúscula. */
        private fun teclaDe(c: Char): Int? = when (c) {
            in 'a'..'z' -> KeyEvent.KEYCODE_A + (c - 'a')
            in 'A'..'Z' -> null
            in '0'..'9' -> KeyEvent.KEYCODE_0 + (c - '0')
            '.' -> KeyEvent.KEYCODE_PERIOD
            '/' -> KeyEvent.KEYCODE_SLASH
            '-' -> KeyEvent.KEYCODE_MINUS
            ' ' -> KeyEvent.KEYCODE_SPACE
            else -> null
        }

        /** Escribe en el campo de texto abierto: manda los contadores del teclado, el valor
         *  completo del campo y la posición del cursor al final (sin selección). */
        private fun textoPorTeclado(t: String) {
            val fin = t.length.toLong()
            enviar(Pb().mensaje(21,
                Pb().varint(1, imeContador.toLong()).varint(2, campoContador.toLong())
                    .mensaje(3, Pb().varint(1, 1)
                        .mensaje(2, Pb().varint(1, fin - 1).varint(2, fin - 1).texto(3, t)))))
        }

        /** Máscara de funciones que anunciamos; se recorta con las que anuncia la tele. */
        @Volatile private var funciones = 615

        override fun close() { abierto = false; runCatching { socket.close() } }
    }
}
