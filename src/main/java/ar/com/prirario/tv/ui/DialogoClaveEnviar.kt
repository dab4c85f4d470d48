package ar.com.prirario.tv.ui

import androidx.compose.runtime.MutableState
import ar.com.prirario.tv.datos.Portal
import kotlinx.coroutines.CoroutineScope

/** Bloque que envía el cambio de clave con la clave actual y la nueva,
 * leídas de sus estados al ejecutarse. */
internal fun enviarClave(
    actual: MutableState<String>,
    nueva: MutableState<String>,
): suspend CoroutineScope.() -> Int = {
    Portal.cambiarClave(actual.value, nueva.value)
}
