package ar.com.prirario.tv.navegacion

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Foco inicial de una pantalla: con [activo], el elemento pide el foco al aparecer y otra vez cada
 * vez que cambia [clave].
 */
fun Modifier.focoInicial(clave: Any? = null, activo: Boolean = true): Modifier = composed {
    val foco = remember { FocusRequester() }
    LaunchedEffect(clave, activo) {
        // Sin el nodo todavía adjunto, requestFocus tira: se ignora.
        if (activo) runCatching { foco.requestFocus() }
    }
    focusRequester(foco)
}
