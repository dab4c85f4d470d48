package ar.com.prirario.tv.datos

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ar.com.prirario.tv.R
import org.json.JSONObject

/**
 * Marca de la empresa (nombre, color, logo): llega en el catálogo y queda guardada en el equipo.
 * Hasta que llega una, se usa la de la app.
 */
data class Marca(
    val nombre: String,
    val color: Int,
    val logo: String = "",
    /** Logo apaisado (incluye el nombre). */
    val ancho: Boolean = false,
    /** Logo sobre una placa clara. */
    val placa: Boolean = false,
) {
    companion object {
        private val PROPIA = Marca("Layer One TV", 0xFF2F6FEB.toInt())
        var actual by mutableStateOf(PROPIA)
            private set
        private var prefs: android.content.SharedPreferences? = null

        fun iniciar(c: Context) {
            if (prefs != null) return
            val p = c.applicationContext.getSharedPreferences("marca", Context.MODE_PRIVATE)
            prefs = p
            actual = PROPIA.copy(nombre = c.getString(R.string.app_name), color = c.getColor(R.color.marca))
            p.getString("marca", null)?.let { runCatching { leer(JSONObject(it)) }.getOrNull() }?.let { actual = it }
        }

        fun fijar(j: JSONObject?) {
            val m = j?.let { runCatching { leer(it) }.getOrNull() } ?: return
            actual = m
            prefs?.edit()?.putString("marca", j.toString())?.apply()
        }

        private fun leer(j: JSONObject) = Marca(
            j.optString("nombre").ifEmpty { actual.nombre },
            j.optString("color").takeIf { it.startsWith("#") }?.let { android.graphics.Color.parseColor(it) } ?: actual.color,
            j.optString("logo"), j.optBoolean("ancho"), j.optBoolean("placa"),
        )
    }
}
