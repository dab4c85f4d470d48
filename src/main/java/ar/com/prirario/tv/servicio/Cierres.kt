package ar.com.prirario.tv.servicio

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ar.com.prirario.tv.datos.Equipo
import ar.com.prirario.tv.datos.Portal
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Reportes de cierre y de traba de la app móvil al portal.
 *
 * Cada falla se guarda como archivo JSON en filesDir/cierres (tipo, versión, modelo, mensaje,
 * traza y, si aplica, el canal) y después se manda al portal; lo que no se pudo mandar queda
 * en la carpeta para el próximo envío.
 *
 * La traba se detecta con un latido: un hilo que cada segundo postea un tic al Handler principal.
 * Si el tic no corre en 6 s con la app a la vista, se guarda el stack del hilo principal.
 */
object Cierres {

    /**
     * Guards against overlapping sends: only one batch runs at a time, and a call made meanwhile
     * just returns, leaving its files for a later call.
     */
    private val enviando = AtomicBoolean(false)
    private const val TRABADA_MS = 6_000L

    private fun carpeta(c: Context) = File(c.filesDir, "cierres").apply { mkdirs() }

    private fun traza(e: Throwable): String {
        val s = StringWriter()
        e.printStackTrace(PrintWriter(s))
        return s.toString()
    }

    /**
     * Never throws; runCatching swallows any write failure, which matters inside the
     * uncaught-exception handler. Two reports of the same tipo in the same millisecond share a
     * file name, so the second overwrites the first.
     */
    private fun guardar(c: Context, tipo: String, mensaje: String, traza: String, canal: String? = null) =
        runCatching {
            val j = JSONObject()
                .put("tipo", tipo).put("app", "movil").put("version", 67)
                .put("modelo", Equipo.modelo()).put("android", Build.VERSION.RELEASE)
                .put("mensaje", mensaje.take(1900)).put("traza", traza.take(59_000))
                .put("ocurrio_at", System.currentTimeMillis())
            if (canal != null) j.put("canal", canal.take(80))
            File(carpeta(c), "${System.currentTimeMillis()}-$tipo.json").writeText(j.toString())
        }

    /** Instala el manejador general de cierres y, fuera de Robolectric, el vigía de trabas. */
    fun instalar(c: Context) {
        // The handler and the daemon thread outlive any Activity, so only the application context
        // is kept.
        val app = c.applicationContext
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, e ->
            guardar(app, "cierre", "${e.javaClass.simpleName}: ${e.message ?: ""}",
                "Hilo: ${hilo.name}\n" + traza(e))
            // no tragarse el cierre: se pasa al manejador anterior
            anterior?.uncaughtException(hilo, e)
        }
        // el vigía de traba no se arranca bajo Robolectric
        if (Build.FINGERPRINT != "robolectric") vigilarTrabadas(app)
    }

    /**
     * Declara una falla que el usuario vivió (ej. "el video no arrancó") y la manda de inmediato.
     * No cierra la app. [canal] es el id del canal si aplica; viaja en su propio campo.
     */
    fun informar(c: Context, tipo: String, mensaje: String, error: Throwable, canal: String? = null) {
        val app = c.applicationContext
        guardar(app, tipo, mensaje, traza(error), canal)
        enviarPendientes(app)
    }

    private fun vigilarTrabadas(app: Context) = thread(isDaemon = true, name = "vigia-trabadas") {
        val principal = Handler(Looper.getMainLooper())
        // Starts at "now" so the first check does not report a block.
        val ultimoTic = AtomicLong(SystemClock.uptimeMillis())
        val tic = Runnable { ultimoTic.set(SystemClock.uptimeMillis()) }
        var yaAvisada = false
        while (true) {
            principal.post(tic)
            Thread.sleep(1_000)
            // Example: last tic at 10_000, now 17_500, so the delay is 7_500, which is over 6_000
            // and counts as a block.
            val atraso = SystemClock.uptimeMillis() - ultimoTic.get()
            // con la app fuera de la vista no se cuenta como traba.
            if (atraso > TRABADA_MS && !yaAvisada && Avisos.aLaVista) {
                // One report per block. It is re-armed only once the delay drops below 2 s;
                // between 2 s and 6 s the state is kept.
                yaAvisada = true
                val stack = Looper.getMainLooper().thread.stackTrace
                    .joinToString("\n") { "\tat $it" }
                guardar(app, "trabada", "La app dejó de responder más de ${TRABADA_MS / 1000} s",
                    "Hilo principal:\n$stack")
            }
            if (atraso < 2_000 && yaAvisada) {   // volvió: a esperar la próxima traba
                yaAvisada = false
                // Sending happens after the main thread recovers, not while it is blocked.
                enviarPendientes(app)
            }
        }
    }

    /** Manda los cierres guardados en filesDir. En un hilo, sin tocar la UI. */
    fun enviarPendientes(c: Context) {
        val archivos = carpeta(c).listFiles { f -> f.extension == "json" } ?: return
        if (archivos.isEmpty()) return
        // The file list is taken before the flag check; a call that loses the race returns without
        // sending.
        if (!enviando.compareAndSet(false, true)) return
        thread {
            try {
                // Names start with the millisecond timestamp, so sorting by name sends the oldest
                // first. At most 10 are sent per call.
                for (f in archivos.sortedBy { it.name }.take(10)) {
                    runCatching {
                        Portal.error(JSONObject(f.readText()))
                        // A file is deleted only if Portal.error returned without throwing; a
                        // failed file stays for the next call.
                        f.delete()
                    }
                }
            } finally {
                // Released in finally so a crash in the loop doesn't block all future sends.
                enviando.set(false)
            }
        }
    }
}
