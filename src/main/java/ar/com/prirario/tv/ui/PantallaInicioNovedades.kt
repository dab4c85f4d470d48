package ar.com.prirario.tv.ui

import ar.com.prirario.tv.datos.Portal
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Bloque que pide al portal las novedades de la pantalla de inicio. */
internal fun pedirNovedades(): suspend CoroutineScope.() -> JSONObject? = {
    Portal.novedades()
}
