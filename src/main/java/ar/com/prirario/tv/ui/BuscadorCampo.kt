/*
 * Wraps a string state held by the caller in a single-line outlined search field. Each keystroke
 * writes straight into that state, so its holder sees every edit.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

internal class BuscadorCampo(
    private val busqueda: MutableState<String>
) {

    @Composable
    fun Content(m: Modifier) {
        // The change lambda is remembered per state object, so recompositions reuse one instance.
        // The keyboard shows a Search action, but no handler for it is set here.
        OutlinedTextField(
            value = busqueda.value,
            onValueChange = remember(busqueda) { { busqueda.value = it } },
            modifier = m,
            placeholder = { Text("Buscar en la guía · \"Deportivo\", \"Gran Hermano\"...", maxLines = 1) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            shape = formaChica,
            colors = camposColores(),
        )
    }
}
