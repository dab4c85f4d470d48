package ar.com.prirario.tv.datos

import android.content.Context
import android.content.SharedPreferences

/** Sesión contra el portal: token en memoria y persistido entre reinicios, y la empresa a la que pertenece. */
object Sesion {
    @Volatile
    var token: String? = null
        private set
    var usuario: Usuario? = null
        private set

    /** Código de la empresa cuyo portal usa. */
    var codigo: String = ""
        private set
    /**
     * Only the token decides this, and usuario is not checked.
     */
    val activa get() = token != null

    private var prefs: SharedPreferences? = null

    /** Carga la sesión guardada; en llamadas posteriores solo reinicia la marca. */
    fun iniciar(contexto: Context) {
        Marca.iniciar(contexto)
        // A non-null prefs marks the stored session as already loaded.
        if (prefs != null) return
        Recordatorios.iniciar(contexto)
        prefs = contexto.applicationContext.getSharedPreferences("sesion", Context.MODE_PRIVATE)
        val p = prefs!!
        token = p.getString("token", null)
        codigo = p.getString("codigo", null).orEmpty()
        // Usa el portal de la empresa guardada, no el valor por defecto.
        p.getString("servidor", null)?.takeIf { it.startsWith("http") }?.let { Portal.base = it }
        // The user is restored only if "usuario" was saved, and a missing nombre or rol becomes
        // "".
        usuario = p.getString("usuario", null)?.let {
            Usuario(p.getString("nombre", "").orEmpty(), it, p.getString("rol", "").orEmpty())
        }
        Perfiles.iniciar(contexto)
    }

    /** Memoriza a qué empresa pertenece el dispositivo y su portal. */
    fun usarEmpresa(codigo: String, servidor: String) {
        this.codigo = codigo
        // Trailing slashes are stripped, so the stored server never ends in '/'.
        Portal.base = servidor.trimEnd('/')
        // Before iniciar, prefs is null, so the values live only in memory.
        prefs?.edit()?.putString("codigo", codigo)?.putString("servidor", Portal.base)?.apply()
    }

    fun abrir(token: String, usuario: Usuario) {
        this.token = token
        this.usuario = usuario
        Perfiles.alIngresar()
        prefs?.edit()?.putString("token", token)
            ?.putString("usuario", usuario.usuario)
            ?.putString("nombre", usuario.nombre)
            ?.putString("rol", usuario.rol)?.apply()
    }

    /**
     * Cierra la sesión y borra el token guardado. Con `avisarAlPortal` avisa además
     * al portal en un hilo aparte.
     */
    fun cerrar(avisarAlPortal: Boolean = true) {
        // Keeps the token so the portal can still be notified after local state is cleared.
        val t = token
        token = null
        usuario = null
        Perfiles.alCerrarSesion()
        // The "usuario" key, company code and server stay stored.
        prefs?.edit()?.remove("token")?.remove("nombre")?.remove("rol")?.apply()
        // The portal is not contacted if no session was open.
        if (t != null && avisarAlPortal) Thread { Portal.salir(t) }.start()
    }
}
