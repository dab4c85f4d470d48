package ar.com.prirario.tv.datos

import android.content.Context
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado central: fuentes, canales agrupados, favoritos y último canal.
 * Singleton observable que la UI consume vía StateFlow.
 */
class Biblioteca private constructor(contexto: Context) {

    private val prefs = contexto.getSharedPreferences("biblioteca", Context.MODE_PRIVATE)
    private val cache = File(contexto.filesDir, "canales.json")

    private val _fuentes = MutableStateFlow<List<Fuente>>(emptyList())
    val fuentes: StateFlow<List<Fuente>> = _fuentes

    private val _canales = MutableStateFlow<Map<String, List<Canal>>>(emptyMap())
    val canales: StateFlow<Map<String, List<Canal>>> = _canales

    private val _guia = MutableStateFlow<Map<String, List<Programa>>>(emptyMap())
    val guia: StateFlow<Map<String, List<Programa>>> = _guia

    /** IDs de canales en favoritos, persistidos en el servidor. */
    private val _favoritos = MutableStateFlow<Set<String>>(emptySet())
    val favoritos: StateFlow<Set<String>> = _favoritos

    /** Control parental: si está activo y qué grupos lleva PIN. */
    private val _parental = MutableStateFlow(false to emptyList<String>())
    val parental: StateFlow<Pair<Boolean, List<String>>> = _parental

    /** Grupos ya desbloqueados con PIN en esta sesión (no se vuelve a pedir). */
    val desbloqueados = mutableSetOf<String>()

    /** ¿Hay que pedir PIN para mostrar este canal? */
    fun pidePin(canal: Canal): Boolean =
        _parental.value.first && canal.grupo in _parental.value.second && canal.grupo !in desbloqueados

    private val _populares = MutableStateFlow<List<Triple<String, Int, Boolean>>>(emptyList())
    val populares: StateFlow<List<Triple<String, Int, Boolean>>> = _populares

    private val _cargando = MutableStateFlow(false)
    val cargando: StateFlow<Boolean> = _cargando
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _ultimoRemoto = MutableStateFlow<UltimoRemoto?>(null)
    val ultimoRemoto: StateFlow<UltimoRemoto?> = _ultimoRemoto

    /**
     * With no session the template writes "null", so the key becomes "pref_<clave>_null".
     */
    fun preferencia(clave: String): String? = prefs.getString("pref_${clave}_${Sesion.usuario?.usuario}${sufijoPerfil()}", null)
    fun guardarPreferencia(clave: String, valor: String?) {
        prefs.edit().putString("pref_${clave}_${Sesion.usuario?.usuario}${sufijoPerfil()}", valor).apply()
    }

    /** Sufijo de preferencias por perfil: con varios perfiles cada uno guarda lo suyo. */
    private fun sufijoPerfil(): String = Perfiles.idActual.takeIf { it > 0 }?.let { "_p$it" } ?: ""
    var usuarioRecordado: String
        get() = prefs.getString("usuario", "") ?: ""
        set(valor) { prefs.edit().putString("usuario", valor).apply() }

    var ultimoCanal: String?
        get() = prefs.getString("ultimo_canal_${Sesion.usuario?.usuario}${sufijoPerfil()}", null)
        set(valor) {
            prefs.edit().putString("ultimo_canal_${Sesion.usuario?.usuario}${sufijoPerfil()}", valor).apply()
        }

    /** Cuándo se eligió el último canal. */
    var ultimoCanalCuando: Long
        get() = prefs.getLong("ultimo_canal_t_${Sesion.usuario?.usuario}${sufijoPerfil()}", 0L)
        set(value) { prefs.edit().putLong("ultimo_canal_t_${Sesion.usuario?.usuario}${sufijoPerfil()}", value).apply() }

    /** Pide al portal los canales populares. */
    suspend fun cargarPopulares(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { _populares.value = Portal.populares() }
    }

    /**
     * Follows the order of the sources. Channels whose fuente_id matches no loaded source are left
     * out.
     */
    fun todos(): List<Canal> = _fuentes.value.flatMap { _canales.value[it.id].orEmpty() }

    /** Carga el último catálogo guardado en almacenamiento interno (sin red). */
    fun cargarCache(): Boolean = runCatching {
        // A missing file or bad JSON throws, and getOrDefault turns that into false.
        val j = JSONObject(cache.readText())
        // El cache es propio del perfil activo: si es de otro usuario, ignorarlo.
        if (j.optJSONObject("usuario")?.optString("usuario") != Sesion.usuario?.usuario) return@runCatching false
        // A cache with no profile reads as 0, so it matches only when no profile is active.
        if ((j.optJSONObject("perfil")?.optLong("id") ?: 0L) != Perfiles.idActual) return@runCatching false
        cargar(j, guardar = false)
        true
    }.getOrDefault(false)

    /** Puebla el estado desde el JSON del portal y, opcionalmente, lo guarda como cache. */
    fun cargar(j: JSONObject, guardar: Boolean = true) {
        fun arr(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } } ?: emptyList()
        // Removing the token changes the caller's JSONObject as well, not only the cached copy.
        // The file is written before parsing, so a catalog that later fails to parse still
        // replaces the cache.
        if (guardar) runCatching { j.remove("token"); cache.writeText(j.toString()) } // sin el token en caché
        val fuentes = arr(j.optJSONArray("fuentes")).map {
            Fuente(it.getString("id"), it.optString("nombre"), it.optString("epg"))
        }
        val canales = arr(j.optJSONArray("canales")).map {
            Canal(
                it.getString("id"), it.getString("fuente_id"), it.optInt("numero"),
                it.optString("nombre"), it.optString("url"), it.optString("grupo"),
                it.optString("logo"), it.optString("tvg_id"), it.optString("user_agent"), it.optString("referer"),
                it.optBoolean("sin_senal"),
                it.optBoolean("dvr") && it.optString("dvr_base").isNotEmpty(),
                it.optLong("dvr_desde"), it.optLong("dvr_ventana", 86_400),
                it.optString("dvr_base"))
        }
        val favs = j.optJSONArray("favoritos")?.let { arr ->
            (0 until arr.length()).map { arr[it].toString() }
        } ?: emptyList()
        _fuentes.value = fuentes
        _canales.value = canales.groupBy { it.fuenteId }
        _favoritos.value = favs.toSet()
        fijarParental(j.optJSONObject("parental"))
        Marca.fijar(j.optJSONObject("marca"))
        _ultimoRemoto.value = j.optJSONObject("ultimo")?.let { u ->
            UltimoRemoto(u.optString("canal_id"), u.optString("equipo"), u.optLong("cuando"))
        }
        // Perfiles de la cuenta y el perfil activo.
        Perfiles.fijar(j.optJSONArray("perfiles"), j.optJSONObject("perfil"))
        Perfiles.fijarAvatares(j.optJSONArray("avatares"))
        _error.value = null
    }

    fun fijarParental(j: JSONObject?) {
        val grupos = j?.optJSONArray("grupos")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        // Only an explicit true turns it on. A null object means off with no groups.
        _parental.value = (j?.optBoolean("activo") == true) to grupos
    }

    /** Borra datos en memoria y en disco. */
    fun vaciar() {
        cache.delete()
        guiaArchivo.delete(); desbloqueados.clear(); _parental.value = false to emptyList()
        _fuentes.value = emptyList(); _canales.value = emptyMap()
        _favoritos.value = emptySet(); _guia.value = emptyMap(); _populares.value = emptyList()
    }

    suspend fun actualizar() {
        _cargando.value = true
        try {
            val j = withContext(Dispatchers.IO) { Portal.canales() }
            cargar(j)
            cargarGuias()
        } catch (e: ErrorPortal) {
            // El 401 (sesión caída) se propaga al llamador.
            if (e.codigo == 401) throw e
            _error.value = e.message
        } catch (e: Exception) {
            // La cancelación no es un error: sigue hacia el llamador.
            if (e is CancellationException) throw e
            _error.value = e.message ?: e.javaClass.simpleName
        } finally {
            _cargando.value = false
        }
    }

    /** Marca/desmarca un favorito y lo persiste en el servidor por usuario. */
    suspend fun alternarFavorito(canalId: String) {
        val antes = _favoritos.value
        // Optimistic toggle so the UI reacts at once. The server's answer then fixes the final
        // state, even if it differs from the local guess.
        _favoritos.update { if (canalId in it) it - canalId else it + canalId }
        try {
            val ahora = withContext(Dispatchers.IO) { Portal.favorito(canalId) }
            _favoritos.update { if (ahora) it + canalId else it - canalId }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Restores the snapshot from before the toggle, which also drops any other favorite
            // change made meanwhile.
            _favoritos.value = antes // revertir si falla la red
            _error.value = "No se pudo guardar el favorito: ${e.message}"
        }
    }

    /** EPG: cache en disco para arrancar con la última guía sin red. */
    private val guiaArchivo = File(contexto.filesDir, "guia.json")

    /** Programas del canal (del mapa de la guía ya cargada). */
    fun programasDe(canal: Canal, guia: Map<String, List<Programa>> = _guia.value) = guia[canal.id]

    /** Descarga (o recupera del cache) la guía. */
    suspend fun cargarGuias(): Result<Unit> = withContext(Dispatchers.IO) { runCatching {
        // The etag key has the user but no profile suffix, and guia.json is one file, so every
        // profile of a user shares them.
        val keyEtag = "guia_etag_${Sesion.usuario?.usuario}"
        // Cache en disco primero (arranque instantáneo sin red).
        if (guiaArchivo.exists() && _guia.value.isEmpty()) {
            runCatching { JSONObject(guiaArchivo.readText()) }.getOrNull()?.let { cargarGuia(it) }
        }
        // Sin una guía leída (archivo ausente o dañado) no sirve el etag guardado: se pide la guía
        // completa.
        val (tag, j) = Portal.guiaSiCambio(if (guiaArchivo.exists() && _guia.value.isNotEmpty()) prefs.getString(keyEtag, null) else null)
        if (j != null) {
            cargarGuia(j)
            runCatching { guiaArchivo.writeText(j.toString()) }
            prefs.edit().putString(keyEtag, tag).apply()
        }
    } }

    fun cargarGuia(j: JSONObject) {
        _guia.value = j.keys().asSequence().associateWith { id ->
            (0 until j.getJSONArray(id).length()).map { i ->
                val p = j.getJSONArray(id).getJSONArray(i)
                // Indexes 0 and 1 are required, so a short entry throws and the whole guide is not
                // applied.
                Programa(p.getLong(0), p.getLong(1), p.optString(2), p.optString(3))
            }
        }
    }

    companion object {
        @Volatile private var instancia: Biblioteca? = null
        fun de(contexto: Context): Biblioteca =
            instancia ?: synchronized(this) {
                // Double-checked locking. The application context keeps the singleton from holding
                // an Activity.
                instancia ?: Biblioteca(contexto.applicationContext).also { instancia = it }
            }
    }
}
