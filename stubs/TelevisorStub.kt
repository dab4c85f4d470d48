/*
 * Televisor de reemplazo (no es un equipo real): habla, en 127.0.0.1 y con TLS, el protocolo de
 * control remoto de Android TV que usa servicio/ControlRemotoTv.kt. En el puerto de vínculo arma
 * el código que la comprobación del protocolo acepta para las claves del cliente y las suyas, lo
 * "muestra" (lo imprime) y confirma el secreto; en el de control manda su configuración, los pings
 * y el inicio, anota teclas, textos y enlaces, y avisa la app que queda al frente tras un enlace.
 */
package stubs

import android.view.KeyEvent
import ar.com.prirario.tv.servicio.ControlRemotoTv
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class TelevisorStub(
    puertoControl: Int = ControlRemotoTv.PUERTO_CONTROL, puertoVinculo: Int = ControlRemotoTv.PUERTO_VINCULO,
    val modelo: String = "Prueba 55", val marca: String = "Televisor",
) : AutoCloseable {
    /** El último código que mostró la pantalla. */
    @Volatile var codigo: String? = null
    @Volatile var appActual = "com.tv.inicio"
    val teclas = CopyOnWriteArrayList<Int>()
    val textos = CopyOnWriteArrayList<String>()
    val enlaces = CopyOnWriteArrayList<String>()
    /** Claves públicas de los controles ya vinculados. */
    private val vinculados = CopyOnWriteArrayList<RSAPublicKey>()
    private val clave = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val tls: SSLContext
    private val vinculo: SSLServerSocket
    private val control: SSLServerSocket
    private val abiertos = CopyOnWriteArrayList<SSLSocket>()

    init {
        val nombre = X500Name("CN=televisor")
        val cert = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(
            nombre, BigInteger.ONE, Date(System.currentTimeMillis() - 86_400_000), Date(System.currentTimeMillis() + 86_400_000L * 365),
            nombre, clave.public).build(JcaContentSignerBuilder("SHA256withRSA").build(clave.private)))
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("tv", clave.private, CharArray(0), arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        val todos = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf<TrustManager>(todos), SecureRandom()) }
        val local = InetAddress.getByName("127.0.0.1")
        fun servidor(puerto: Int) = (tls.serverSocketFactory.createServerSocket(puerto, 5, local) as SSLServerSocket)
            .apply { needClientAuth = true }
        vinculo = servidor(puertoVinculo)
        control = servidor(puertoControl)
        aceptar(vinculo, ::vincular)
        aceptar(control, ::controlar)
    }

    private fun aceptar(s: SSLServerSocket, atender: (SSLSocket) -> Unit) = thread(isDaemon = true, name = "televisor") {
        while (!s.isClosed) {
            val c = runCatching { s.accept() as SSLSocket }.getOrNull() ?: break
            abiertos += c
            thread(isDaemon = true) { runCatching { c.use { atender(it) } } }
        }
    }

    override fun close() {
        vinculo.close(); control.close()
        abiertos.forEach { runCatching { it.close() } }
    }

    // --- Vínculo --------------------------------------------------------------------------------

    private fun externo(estado: Int = 200) = Mensaje().varint(1, 2).varint(2, estado.toLong())

    private fun vincular(s: SSLSocket) {
        s.startHandshake()
        val cliente = s.session.peerCertificates[0].publicKey as RSAPublicKey
        var secreto: ByteArray? = null
        while (true) {
            val m = leer(leerMarco(s.inputStream))
            when {
                10 in m -> escribir(s.outputStream, externo().mensaje(11, Mensaje().texto(1, "televisor")))
                20 in m -> escribir(s.outputStream, externo().mensaje(20, Mensaje().mensaje(1, Mensaje().varint(1, 3).varint(2, 6)).varint(3, 1)))
                30 in m -> {
                    // La tele muestra el código: dos caracteres del hash y los cuatro al azar.
                    val resto = "%04X".format(SecureRandom().nextInt(0x10000))
                    val hash = hash(cliente, clave.public as RSAPublicKey, resto)
                    secreto = hash
                    codigo = "%02X".format(hash[0]) + resto
                    println("Televisor: el código en pantalla es $codigo")
                    escribir(s.outputStream, externo().mensaje(31, Mensaje()))
                }
                40 in m -> {
                    val recibido = leer(m[40]!!.first() as ByteArray)[1]?.first() as? ByteArray
                    if (secreto != null && recibido.contentEquals(secreto)) {
                        vinculados += cliente
                        escribir(s.outputStream, externo().mensaje(41, Mensaje().bytes(1, recibido!!)))
                    } else escribir(s.outputStream, externo(402))
                }
            }
        }
    }

    private fun hash(cliente: RSAPublicKey, propia: RSAPublicKey, resto: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            update(bytes(cliente.modulus.toString(16).uppercase())); update(bytes("0" + cliente.publicExponent.toString(16).uppercase()))
            update(bytes(propia.modulus.toString(16).uppercase())); update(bytes("0" + propia.publicExponent.toString(16).uppercase()))
            update(bytes(resto)); digest()
        }

    private fun bytes(hex: String): ByteArray {
        val h = if (hex.length % 2 == 1) "0$hex" else hex
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // --- Control --------------------------------------------------------------------------------

    private fun controlar(s: SSLSocket) {
        s.startHandshake()
        val cliente = s.session.peerCertificates[0].publicKey as RSAPublicKey
        if (vinculados.none { it.modulus == cliente.modulus }) return
        val salida = s.outputStream
        fun enviar(m: Mensaje) = synchronized(salida) { escribir(salida, m) }
        enviar(Mensaje().mensaje(1, Mensaje().varint(1, 622).mensaje(2, Mensaje()
            .texto(1, modelo).texto(2, marca).varint(3, 1).texto(4, "1").texto(6, appActual).texto(7, "1.0"))))
        var ping = 0L
        val latido = thread(isDaemon = true) {
            runCatching { while (!s.isClosed) { Thread.sleep(1000); enviar(Mensaje().mensaje(8, Mensaje().varint(1, ++ping))) } }
        }
        while (true) {
            val m = leer(leerMarco(s.inputStream))
            when {
                1 in m -> enviar(Mensaje().mensaje(2, Mensaje().varint(1, 622)))
                2 in m -> enviar(Mensaje().mensaje(40, Mensaje().varint(1, 1)))
                // A real TV carries out each key press. Here the key code is only appended to
                // teclas. Letters, digits and the four symbols in caracter are also appended to
                // the last entry of textos, so no navigation or input actually happens.
                10 in m -> {
                    val codigoTecla = (leer(m[10]!!.first() as ByteArray)[1]?.first() as Long).toInt()
                    teclas += codigoTecla
                    caracter(codigoTecla)?.let { c -> if (textos.isEmpty()) textos += "$c" else textos[textos.size - 1] = textos.last() + c }
                }
                21 in m -> {
                    val edicion = leer(leer(m[21]!!.first() as ByteArray)[3]!!.first() as ByteArray)
                    val texto = leer(edicion[2]!!.first() as ByteArray)[3]?.first() as? ByteArray
                    // A real TV puts edited text into the focused field. This stub only appends
                    // the decoded string as a new entry in textos and sends no reply.
                    if (texto != null) textos += texto.toString(Charsets.UTF_8)
                }
                // A real TV opens the link. This stub launches nothing: it records the link and
                // treats whatever follows the first "id=" as the new foreground app, whatever the
                // scheme or host. If there is no "id=", appActual stays as it was and no message
                // is sent.
                90 in m -> {
                    val enlace = (leer(m[90]!!.first() as ByteArray)[1]!!.first() as ByteArray).toString(Charsets.UTF_8)
                    enlaces += enlace
                    // Un enlace market://launch?id=<paquete> deja esa app al frente.
                    enlace.substringAfter("id=", "").takeIf { it.isNotEmpty() }?.let { app ->
                        appActual = app
                        textos += ""
                        enviar(Mensaje().mensaje(20, Mensaje().mensaje(1, Mensaje().texto(12, app))))
                    }
                }
            }
            if (!latido.isAlive) break
        }
    }

    /** El carácter que tipea una tecla del control, si es de texto. */
    private fun caracter(k: Int): Char? = when (k) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> 'a' + (k - KeyEvent.KEYCODE_A)
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> '0' + (k - KeyEvent.KEYCODE_0)
        KeyEvent.KEYCODE_PERIOD -> '.'; KeyEvent.KEYCODE_SLASH -> '/'; KeyEvent.KEYCODE_MINUS -> '-'; KeyEvent.KEYCODE_SPACE -> ' '
        else -> null
    }

    // --- Formato: mensajes protobuf con su largo adelante ---------------------------------------

    class Mensaje {
        private val out = ByteArrayOutputStream()
        private fun varint(v0: Long) { var v = v0; while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }; out.write(v.toInt()) }
        fun varint(campo: Int, valor: Long) = apply { varint((campo shl 3).toLong()); varint(valor) }
        fun bytes(campo: Int, b: ByteArray) = apply { varint(((campo shl 3) or 2).toLong()); varint(b.size.toLong()); out.write(b) }
        fun texto(campo: Int, t: String) = bytes(campo, t.toByteArray())
        fun mensaje(campo: Int, m: Mensaje) = bytes(campo, m.aBytes())
        fun aBytes(): ByteArray = out.toByteArray()
    }

    private fun escribir(o: OutputStream, m: Mensaje) {
        val cuerpo = m.aBytes()
        val marco = ByteArrayOutputStream()
        var n = cuerpo.size
        while (n >= 0x80) { marco.write((n and 0x7F) or 0x80); n = n ushr 7 }
        marco.write(n)
        o.write(marco.toByteArray() + cuerpo); o.flush()
    }

    private fun leerMarco(i: InputStream): ByteArray {
        var largo = 0; var corrimiento = 0
        while (true) {
            val b = i.read().also { if (it < 0) throw java.io.EOFException() }
            largo = largo or ((b and 0x7F) shl corrimiento)
            if (b and 0x80 == 0) break
            corrimiento += 7
        }
        return i.readNBytes(largo).also { if (it.size < largo) throw java.io.EOFException() }
    }

    private fun leer(d: ByteArray): Map<Int, List<Any>> {
        val campos = LinkedHashMap<Int, MutableList<Any>>()
        var p = 0
        fun varint(): Long { var r = 0L; var s = 0; while (true) { val b = d[p++].toInt(); r = r or ((b and 0x7F).toLong() shl s); if (b and 0x80 == 0) return r; s += 7 } }
        while (p < d.size) {
            val k = varint()
            val campo = (k ushr 3).toInt()
            when ((k and 7).toInt()) {
                0 -> campos.getOrPut(campo) { mutableListOf() } += varint()
                2 -> { val n = varint().toInt(); campos.getOrPut(campo) { mutableListOf() } += d.copyOfRange(p, p + n); p += n }
                1 -> p += 8
                5 -> p += 4
            }
        }
        return campos
    }
}

/** Arranca el televisor de reemplazo en 127.0.0.1 (6466 y 6467) hasta que se corte el proceso. */
fun main() {
    TelevisorStub()
    println("Televisor de reemplazo escuchando en 127.0.0.1:6466 (control) y 6467 (vínculo)")
    Thread.currentThread().join()
}
