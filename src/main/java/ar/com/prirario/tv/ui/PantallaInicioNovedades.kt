package ar.com.prirario.tv.ui

import ar.com.prirario.tv.datos.Portal
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Bloque que pide al portal las novedades de la pantalla de inicio. */
internal fun pedirNovedades(): suspend CoroutineScope.() -> JSONObject? = {
    Portal.novedades()
}

/** Las novedades del portal, pedidas desde el alcance de quien llama. */
internal suspend fun CoroutineScope.cargarNovedades(): JSONObject? = pedirNovedades()(this)
