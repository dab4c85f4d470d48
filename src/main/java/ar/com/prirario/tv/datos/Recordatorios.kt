package ar.com.prirario.tv.datos

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Un programa futuro que se quiere ver. */
data class Recordatorio(val canalId: String, val canal: String, val titulo: String, val inicio: Long, val fin: Long)

/** Recordatorios de programas, guardados en el equipo; los que ya terminaron se descartan. */
object Recordatorios {
    private var prefs: SharedPreferences? = null
    private var todos by mutableStateOf<List<Recordatorio>>(emptyList())

    /** Los vigentes, por hora de inicio. */
    val lista: List<Recordatorio>
        get() = System.currentTimeMillis().let { ahora -> todos.filter { it.fin > ahora }.sortedBy { it.inicio } }

    fun iniciar(c: Context) {
        val p = c.applicationContext.getSharedPreferences("recordatorios", Context.MODE_PRIVATE)
        prefs = p
        val a = runCatching { JSONArray(p.getString("lista", "[]")) }.getOrDefault(JSONArray())
        todos = (0 until a.length()).map { a.getJSONObject(it) }.map {
            Recordatorio(it.getString("canal_id"), it.optString("canal"), it.optString("titulo"),
                it.getLong("inicio"), it.getLong("fin"))
        }
        guardar(lista)
    }

    fun tiene(canalId: String, inicio: Long) = todos.any { it.canalId == canalId && it.inicio == inicio }

    fun agregar(r: Recordatorio) { if (!tiene(r.canalId, r.inicio)) guardar(lista + r) }

    fun quitar(r: Recordatorio) = guardar(todos.filterNot { it.canalId == r.canalId && it.inicio == r.inicio })

    private fun guardar(nueva: List<Recordatorio>) {
        todos = nueva
        val a = JSONArray()
        nueva.forEach {
            a.put(JSONObject().put("canal_id", it.canalId).put("canal", it.canal).put("titulo", it.titulo)
                .put("inicio", it.inicio).put("fin", it.fin))
        }
        prefs?.edit()?.putString("lista", a.toString())?.apply()
    }
}
