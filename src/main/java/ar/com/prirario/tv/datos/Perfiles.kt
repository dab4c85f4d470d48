package ar.com.prirario.tv.datos

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Perfil de la cuenta: el principal tiene id 0. `color` es ARGB. */
data class Perfil(
    val id: Long,
    val nombre: String,
    val color: Int,
    val infantil: Boolean = false,
    val avatar: String = "",
    val foto: String = "",
)

/** Perfiles de la cuenta y el elegido en este equipo (se guarda entre reinicios). */
object Perfiles {
    /** Paleta que ofrece el diálogo de perfil. */
    val COLORES = listOf("#E5484D", "#F76B15", "#FFC53D", "#30A46C", "#0090FF", "#8E4EC6")

    var lista by mutableStateOf<List<Perfil>>(emptyList())
        private set
    /** Conjuntos de avatares: nombre y sus íconos. */
    var avatares by mutableStateOf<List<Pair<String, List<String>>>>(emptyList())
        private set
    /** El perfil elegido en este equipo; null mientras no se eligió ninguno. */
    private var elegido by mutableStateOf<Long?>(null)
    private var prefs: SharedPreferences? = null

    val idActual: Long get() = elegido ?: 0L
    val actual: Perfil? get() = elegido?.let { id -> lista.firstOrNull { it.id == id } }
    /** Recién ingresado, con perfiles en la cuenta y ninguno elegido. */
    val hayQuePreguntar: Boolean get() = elegido == null && lista.isNotEmpty()

    fun iniciar(c: Context) {
        val p = c.applicationContext.getSharedPreferences("perfiles", Context.MODE_PRIVATE)
        prefs = p
        elegido = if (p.contains("elegido")) p.getLong("elegido", 0L) else null
    }

    fun alIngresar() = guardar(null)

    fun alCerrarSesion() {
        guardar(null)
        lista = emptyList()
        avatares = emptyList()
    }

    fun elegir(p: Perfil) = guardar(p.id)

    fun fijar(perfiles: JSONArray?, activo: JSONObject?) {
        lista = (0 until (perfiles?.length() ?: 0)).map { desdeJson(perfiles!!.getJSONObject(it)) }
        // Un perfil elegido que ya no está (se borró) obliga a elegir de nuevo.
        if (elegido != null && lista.isNotEmpty() && lista.none { it.id == elegido }) guardar(null)
    }

    fun fijarAvatares(conjuntos: JSONArray?) {
        avatares = (0 until (conjuntos?.length() ?: 0)).map { i ->
            val c = conjuntos!!.getJSONObject(i)
            val iconos = c.optJSONArray("avatares") ?: JSONArray()
            c.optString("nombre") to (0 until iconos.length()).map { iconos.getString(it) }
        }
    }

    fun desdeJson(j: JSONObject) = Perfil(
        j.getLong("id"), j.optString("nombre"),
        runCatching { android.graphics.Color.parseColor(j.optString("color")) }.getOrDefault(0xFF0090FF.toInt()),
        j.optBoolean("infantil"), j.optString("avatar").takeIf { it != "null" }.orEmpty(),
        j.optString("foto").takeIf { it != "null" }.orEmpty(),
    )

    private fun guardar(id: Long?) {
        elegido = id
        prefs?.edit()?.apply { if (id == null) remove("elegido") else putLong("elegido", id) }?.apply()
    }
}
