/*
 * A login screen that collects a three-digit company ID, a username and a password, and hands them
 * to the caller through alIngresar. PantallaIngreso owns the field, message and loading state and
 * a focus requester per field, and chains focus from ID to username to password via the keyboard's
 * Next action. Both the password field's Done action and the button route through enviar. enviar
 * validates, marks loading and passes alIngresar a completion callback that clears loading, shows
 * the returned error and empties the password only when there is an error.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import ar.com.prirario.tv.datos.Marca
import org.json.JSONObject

/** Pantalla de ingreso con el ID de la empresa, usuario y clave. */
@Composable
fun PantallaIngreso(
    codigoRecordado: String,
    usuarioRecordado: String,
    mensajeInicial: String?,
    alIngresar: (String, String, String, (String?) -> Unit) -> Unit,
    /** Ingreso que termina con la sesión ya armada (JSON del portal); esta versión no lo produce. */
    alTerminarIngresoPlan: (JSONObject) -> Unit = {},
) {
    val codigo = rememberSaveable { mutableStateOf(codigoRecordado) }
    // Only the company code and the username are saveable, so they survive recreation. The
    // password, message and loading flag are lost and start over from their initial values.
    val usuario = rememberSaveable { mutableStateOf(usuarioRecordado) }
    val clave = remember { mutableStateOf("") }
    // Plain remember with no keys, so mensajeInicial only seeds the message on first composition;
    // later changes to that parameter are ignored until the composable leaves and re-enters.
    val mensaje = remember { mutableStateOf(mensajeInicial) }
    val cargando = remember { mutableStateOf(false) }

    // Each requester is attached to one field below, and the initial effect and the Next actions
    // both use them.
    val focoClave = remember { FocusRequester() }
    val focoUsuario = remember { FocusRequester() }
    val focoCodigo = remember { FocusRequester() }

    // Runs once on entering composition and focuses the first field whose remembered value is
    // empty. For example, with codigoRecordado "123" and usuarioRecordado "" the username field
    // gets focus. Anything thrown by requestFocus is swallowed, so the screen still appears, just
    // without initial focus.
    LaunchedEffect(Unit) {
        try {
            if (codigoRecordado.isEmpty()) focoCodigo.requestFocus()
            else if (usuarioRecordado.isEmpty()) focoUsuario.requestFocus() else focoClave.requestFocus()
        } catch (_: Throwable) {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Colores.l0),
    ) {
        // Thin 3 dp strip in the brand colour across the top, outside the scrolling area.
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Colores.marca))

        // Vertical scrolling keeps the card reachable when the screen is shorter than the form.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Card capped at 420 dp wide but filling narrower screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .background(Colores.l1, RoundedCornerShape(20.dp))
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                MarcaConNombre(
                    titulo = Marca.actual.nombre,
                    alto = 60.dp,
                    tamaño = 24,
                    subtitulo = "Ingresá con tu usuario",
                )

                // The warning shows only while mensaje is non-null; enviar sets it to null on each
                // accepted submission.
                mensaje.value?.let { AvisoProblema(it) }

                // Non-digits are dropped first and the result is cut to three characters. Pasting
                // "a12-345" yields "123", so the length check in enviar is the only validation the
                // ID needs.
                OutlinedTextField(
                    value = codigo.value,
                    onValueChange = { codigo.value = it.filter(Char::isDigit).take(3) },
                    label = { Text("ID de tu empresa") },
                    singleLine = true,
                    shape = formaChica,
                    colors = camposColores(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focoUsuario.requestFocus() }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focoCodigo),
                )

                // Stored exactly as typed; whitespace is trimmed only when it is sent.
                OutlinedTextField(
                    value = usuario.value,
                    onValueChange = { usuario.value = it },
                    label = { Text("Usuario del sistema") },
                    singleLine = true,
                    shape = formaChica,
                    colors = camposColores(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onNext = { focoClave.requestFocus() }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focoUsuario),
                )

                // Done on this field submits just like the button.
                OutlinedTextField(
                    value = clave.value,
                    onValueChange = { clave.value = it },
                    label = { Text("Clave") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = formaChica,
                    colors = camposColores(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { enviar(alIngresar, cargando, codigo, usuario, clave, mensaje) },
                    ),
                    modifier = Modifier.fillMaxWidth().focusRequester(focoClave),
                )

                // The label changes while a request is pending. The button stays clickable, but
                // enviar ignores clicks until the callback clears cargando.
                Boton(
                    texto = if (cargando.value) "Ingresando…" else "Ingresar",
                    onClick = { enviar(alIngresar, cargando, codigo, usuario, clave, mensaje) },
                    modifier = Modifier.fillMaxWidth(),
                    tipo = TipoBoton.PRINCIPAL,
                )

                Credito()
            }
        }
    }
}

/**
 * alIngresar must eventually invoke the callback it receives; otherwise cargando stays true and
 * every later submission is ignored.
 */
private fun enviar(
    alIngresar: (String, String, String, (String?) -> Unit) -> Unit,
    cargando: MutableState<Boolean>,
    codigo: MutableState<String>,
    usuario: MutableState<String>,
    clave: MutableState<String>,
    mensaje: MutableState<String?>,
) {
    // Blocks double submission while a previous request has not reported back.
    if (cargando.value) return
    // The ID must be exactly three characters, the username must have a non-blank character, and
    // the password must simply be non-empty, so an all-space password passes. An ID of "12"
    // triggers the message.
    if (codigo.value.length != 3 || usuario.value.isBlank() || clave.value.isEmpty()) {
        mensaje.value = "Completá el ID de tu empresa (3 números), usuario y clave."
        return
    }
    cargando.value = true
    mensaje.value = null
    // The callback's argument is null for success and an error text otherwise, and it becomes the
    // displayed message directly.
    alIngresar(codigo.value, usuario.value.trim(), clave.value) { error ->
        cargando.value = false
        mensaje.value = error
        // On failure only the password is cleared, so the user can retry without retyping the ID
        // and username.
        if (error != null) clave.value = ""
    }
}
