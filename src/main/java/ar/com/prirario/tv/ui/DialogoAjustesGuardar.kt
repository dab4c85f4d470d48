package ar.com.prirario.tv.ui

import androidx.compose.runtime.MutableState
import ar.com.prirario.tv.datos.Portal
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Bloque que guarda el PIN y los perfiles del control parental.
 *
 * Los estados se leen al ejecutarse el bloque. Un PIN vacío viaja como
 * null; con `desactivar`, el PIN nuevo va vacío y la lista de perfiles
 * también.
 */
internal fun guardarAjustes(
    desactivar: Boolean,
    pinActual: MutableState<String>,
    pinNuevo: MutableState<String>,
    elegidos: MutableState<Set<String>>,
): suspend CoroutineScope.() -> JSONObject? = {
    Portal.guardarParental(
        pinActual.value.ifEmpty { null },
        if (desactivar) "" else pinNuevo.value.ifEmpty { null },
        if (desactivar) emptyList() else elegidos.value.toList(),
    )
}
