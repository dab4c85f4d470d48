/*
 * Shows the viewer's settings dialog, which manages parental control and offers a manual update
 * check. It reads the parental state and channel list from Biblioteca as Compose state, builds the
 * list of group names from the channels, and keeps unsaved edits to the PIN fields and the checked
 * groups locally. Saving runs guardarAjustes off the main thread and hands its response to
 * Biblioteca.fijarParental, which updates the parental state. The dialog then rebuilds from that
 * state, and CampoPin limits PIN entry to four digits.
 */
package ar.com.prirario.tv.ui

import android.app.Activity
import android.content.ContextWrapper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.servicio.Actualizador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ajustes de la app para el espectador: el control parental (PIN y qué grupos de
 * canales lo piden) y la búsqueda manual de actualizaciones.
 */
@Composable
fun DialogoAjustes(
    biblioteca: Biblioteca,
    alCerrar: () -> Unit,
) {
    val parental by biblioteca.parental.collectAsState()
    val canales by biblioteca.canales.collectAsState()
    // Each channel group name appears once, sorted, and the list is rebuilt only when canales
    // changes; for example, lists holding groups Cine, Noticias and Cine give [Cine, Noticias].
    val grupos = remember(canales) { canales.values.flatten().map { it.grupo }.distinct().sorted() }

    // Keyed on parental, so whenever Biblioteca publishes a new parental value, unsaved checkbox
    // changes are replaced by the saved groups.
    var elegidos by remember(parental) { mutableStateOf(parental.second.toSet()) }
    var pinActual by remember { mutableStateOf("") }
    var pinNuevo by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Set while a save is in flight; both save buttons check it so a second tap cannot start
    // another save.
    var guardando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // desactivar is true only from the Desactivar button and false from Guardar; both paths send
    // the current PIN fields and checked groups.
    fun guardar(desactivar: Boolean) {
        guardando = true
        mensaje = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    guardarAjustes(
                        desactivar = desactivar,
                        pinActual = mutableStateOf(pinActual),
                        pinNuevo = mutableStateOf(pinNuevo),
                        elegidos = mutableStateOf(elegidos),
                    )(this)
                }
            }.onSuccess { resp ->
                biblioteca.fijarParental(resp)
                // The PIN fields are cleared only after a successful save; on failure they keep
                // what was typed so the user can retry.
                pinActual = ""
                pinNuevo = ""
                // A null response, or one without activo set to true, produces the "desactivado"
                // message.
                mensaje = if (resp?.optBoolean("activo") == true) "Guardado: el control parental está activado." else "Guardado: el control parental está desactivado."
            }.onFailure { mensaje = it.message ?: "No se pudo guardar." }
            // This runs after either the success or the failure branch, so the buttons accept taps
            // again.
            guardando = false
        }
    }

    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            Boton("Guardar", onClick = { if (!guardando) guardar(false) })
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Desactivar appears only while parental control is on, because there is nothing
                // to turn off otherwise.
                if (parental.first) {
                    Boton("Desactivar", onClick = { if (!guardando) guardar(true) })
                }
                // Busca a mano si hay una versión más nueva que la instalada.
                // The dialog wraps the context: the Activity is found up its wrappers; without one, this button does nothing.
                val activity = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }
                Boton("Buscar actualización", onClick = { activity?.let { Actualizador.revisar(it, manual = true) } })
                Boton("Cerrar", onClick = alCerrar)
            }
        },
        title = { Text("Ajustes") },
        containerColor = Colores.l1,
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The hint text follows the saved state, not the unsaved edits in the fields.
                Text(
                    if (parental.first) "Activado: los grupos marcados piden el PIN antes de mirar, en todos tus equipos." else "Desactivado. Elegí un PIN de 4 números y los grupos que lo piden.",
                    color = Colores.tintaTenue, fontSize = 14.sp,
                )
                // The current PIN is asked for only when parental control is already active.
                if (parental.first) {
                    CampoPin("PIN actual", pinActual) { pinActual = it }
                }
                // When control is active, the label says that an empty new PIN keeps the current
                // one.
                CampoPin(if (parental.first) "PIN nuevo (vacío = sin cambios)" else "PIN nuevo", pinNuevo) { pinNuevo = it }

                Text("Grupos que piden PIN", color = Colores.tinta, fontWeight = FontWeight.SemiBold)
                grupos.forEach { grupo ->
                    val marcado = grupo in elegidos
                    // Tapping a row adds the group to elegidos or removes it; nothing is saved
                    // until Guardar or Desactivar is pressed.
                    Tocable(
                        onClick = { elegidos = if (marcado) elegidos - grupo else elegidos + grupo },
                        modifier = Modifier.fillMaxWidth(),
                        seleccionado = marcado,
                        Colores.l1,
                    ) {
                        Text(grupo, color = Colores.tinta, fontWeight = if (marcado) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
                // Shows the result of the last save, or the exception message if it failed.
                mensaje?.let { Text(it, color = Colores.tinta, fontSize = 14.sp) }
            }
        },
    )
}

@Composable
private fun CampoPin(etiqueta: String, valor: String, alCambiar: (String) -> Unit) {
    // Non-digits are dropped and the text is cut to four characters, so pasting "12a345" stores
    // "1234"; the digits are masked on screen.
    OutlinedTextField(
        value = valor,
        onValueChange = { alCambiar(it.filter(Char::isDigit).take(4)) },
        label = { Text(etiqueta) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        colors = camposColores(),
        shape = formaChica,
        modifier = Modifier.fillMaxWidth(),
    )
}
