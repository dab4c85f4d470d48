package ar.com.prirario.tv.servicio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import ar.com.prirario.tv.BuildConfig
import ar.com.prirario.tv.datos.Aviso
import ar.com.prirario.tv.datos.Portal
import ar.com.prirario.tv.datos.Sesion
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Avisos del portal: mientras la app está a la vista se consultan cada minuto desde el último
 * visto (un cursor por usuario) y cada uno nuevo sale como notificación del sistema.
 */
object Avisos {
    const val CADA_MS = 60_000L
    /** La app está a la vista (entre onStart y onStop). */
    @Volatile
    var aLaVista = false
        private set
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var consulta: Job? = null
    private var pantalla = WeakReference<Activity>(null)
    /** Aviso tocado antes de que la pantalla estuviera lista. */
    private var pendiente: Aviso? = null
    /** Usuario del último cursor usado: al cerrar la sesión ya no está en [Sesion]. */
    private var usuarioCursor: String? = null

    fun empezar(a: Activity) {
        aLaVista = true
        pantalla = WeakReference(a)
        pendiente?.let { pendiente = null; mostrar(a, it) }
        if (consulta?.isActive == true) return
        val app = a.applicationContext
        consulta = alcance.launch {
            while (isActive && aLaVista && Sesion.activa) {
                runCatching { consultar(app) }
                delay(CADA_MS)
            }
        }
    }

    fun detener(a: Activity) {
        aLaVista = false
        consulta?.cancel()
        consulta = null
    }

    /** Consulta una vez y notifica lo nuevo. */
    fun consultar(c: Context) {
        val prefs = c.getSharedPreferences("avisos", Context.MODE_PRIVATE)
        usuarioCursor = Sesion.usuario?.usuario
        val clave = "cursor_$usuarioCursor"
        val (cursor, avisos) = Portal.avisos(prefs.getLong(clave, 0L))
        prefs.edit().putLong(clave, cursor).apply()
        avisos.forEach { Notificaciones.mostrar(c, it, if (it.tipo == "version") "version" else null) }
    }

    fun alCerrarSesion() {
        val a = pantalla.get() ?: return
        a.getSharedPreferences("avisos", Context.MODE_PRIVATE).edit().remove("cursor_$usuarioCursor").apply()
    }

    /** El aviso de una notificación tocada se muestra en la app. */
    fun desdeNotificacion(aviso: Aviso) {
        val a = pantalla.get()
        if (a == null || a.isFinishing || !aLaVista) pendiente = aviso else mostrar(a, aviso)
    }

    private fun mostrar(a: Activity, aviso: Aviso) {
        val nueva = aviso.tipo == "version" && aviso.version > BuildConfig.VERSION_CODE
        AlertDialog.Builder(a).setTitle(aviso.titulo).setMessage(aviso.cuerpo).apply {
            if (nueva) {
                setPositiveButton("Actualizar") { _, _ -> Actualizador.descargarEInstalar(a, BuildConfig.APP) }
                setNegativeButton("Más tarde", null)
            } else setPositiveButton("Entendido", null)
        }.show()
    }

    /** Token de Firebase para los avisos push; null si no se puede tener. */
    fun pedirTokenFirebase(c: Context, alTener: (String?) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                alTener(if (t.isSuccessful) t.result else null)
            }
        } catch (e: Exception) {
            // Sin Firebase configurado en este equipo.
            alTener(null)
        }
    }
}
