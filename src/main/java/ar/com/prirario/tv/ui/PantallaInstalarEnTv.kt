/*
 * Guides the phone through installing the TV app on a television, moving through the Paso values
 * in order. The user pairs with the TV address, confirms the code the TV shows, opens the
 * Downloader on the TV and types the download address, then sends a 1–5 rating. Every button runs
 * its work through correr, which blocks re-entry with trabajando, runs blocking calls on
 * Dispatchers.IO, and turns failures into the message above the step. The pairing and
 * remote-control connections are held in state. The pairing is closed once the code is accepted,
 * and anything still open is closed when the screen leaves composition.
 */
package ar.com.prirario.tv.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.com.prirario.tv.MainActivity
import ar.com.prirario.tv.datos.Portal
import ar.com.prirario.tv.datos.Sesion
import ar.com.prirario.tv.servicio.CodigoIncorrecto
import ar.com.prirario.tv.servicio.ControlRemotoTv
import ar.com.prirario.tv.servicio.ControlTv
import ar.com.prirario.tv.servicio.VinculoTv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Steps in order. paso is set only after a step's action succeeds, so a failure leaves the same
 * step on screen to retry.
 */
private enum class Paso { DIRECCION, CODIGO, INSTALAR, ENCUESTA, LISTO }

/**
 * Instalar la app de TV en un televisor desde el celular: se vincula como control remoto, se abre
 * el Downloader en la tele, se tipea la dirección de descarga y al final se pide una calificación.
 */
@Composable
fun PantallaInstalarEnTv(alVolver: () -> Unit) {
    // The application context is passed to the ControlRemotoTv calls that run on the IO
    // dispatcher.
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var paso by remember { mutableStateOf(Paso.DIRECCION) }
    var ip by remember { mutableStateOf("") }
    var codigo by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    var vinculo by remember { mutableStateOf<VinculoTv?>(null) }
    var control by remember { mutableStateOf<ControlTv?>(null) }
    // Closes whichever of the pairing and the control connection still exists when the screen
    // leaves.
    DisposableEffect(Unit) { onDispose { vinculo?.close(); control?.close() } }
    BackHandler { alVolver() }

    /** Corre un paso en segundo plano; un error queda como mensaje (o el motivo del corte). */
    fun correr(accion: suspend () -> Unit) {
        // Ignores taps while a step is running, and clears the previous message before starting.
        if (trabajando) return
        trabajando = true
        mensaje = null
        scope.launch {
            try {
                accion()
            } catch (e: CodigoIncorrecto) {
                mensaje = e.message
            } catch (e: Exception) {
                mensaje = control?.motivoCorte ?: e.message ?: e.javaClass.simpleName
            }
            // Reset after both success and a caught failure, so the button works again.
            trabajando = false
        }
    }

    Column(Modifier.fillMaxSize().fondoDePantalla()) {
        Cabecera("Instalar en el TV") { Boton("Volver", onClick = alVolver) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Shows the TV's model, or the typed address when the model is empty.
            control?.let { Text("Televisor: ${it.modelo.ifEmpty { ip }}", color = Colores.tintaTenue, fontSize = 14.sp) }
            mensaje?.let { AvisoProblema(it) }
            when (paso) {
                Paso.DIRECCION -> {
                    Text("Conectá el celular a la misma red que el televisor y escribí su dirección IP " +
                        "(en el TV: Configuración › Red).", color = Colores.tinta)
                    // Each edit is trimmed, so spaces cannot enter the address.
                    OutlinedTextField(
                        value = ip, onValueChange = { ip = it.trim() }, label = { Text("Dirección del televisor") },
                        singleLine = true, shape = formaChica, colors = camposColores(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // An empty address only shows a message and starts no work.
                    Boton(if (trabajando) "Conectando…" else "Vincular", tipo = TipoBoton.PRINCIPAL, onClick = {
                        if (ip.isEmpty()) mensaje = "Escribí la dirección del televisor."
                        else correr {
                            // When iniciarVinculo succeeds, the screen moves on to ask for the
                            // code the TV displays.
                            vinculo = withContext(Dispatchers.IO) { ControlRemotoTv.iniciarVinculo(ctx, ip) }
                            paso = Paso.CODIGO
                        }
                    })
                }
                Paso.CODIGO -> {
                    Text("El televisor muestra un código de 6 caracteres: escribilo acá.", color = Colores.tinta)
                    // Each edit is trimmed, uppercased and capped at 6 characters. Example: "
                    // ab12cd9" becomes "AB12CD".
                    OutlinedTextField(
                        value = codigo, onValueChange = { codigo = it.trim().uppercase().take(6) },
                        label = { Text("Código del televisor") }, singleLine = true, shape = formaChica,
                        colors = camposColores(), modifier = Modifier.fillMaxWidth(),
                    )
                    Boton(if (trabajando) "Conectando…" else "Confirmar", tipo = TipoBoton.PRINCIPAL, onClick = {
                        correr {
                            // If terminar throws CodigoIncorrecto, the lines below are skipped and
                            // the pairing stays open, so the user can correct the code and confirm
                            // again.
                            withContext(Dispatchers.IO) { vinculo!!.terminar(codigo) }
                            // The pairing is closed before the remote-control connection to the
                            // same address is opened.
                            vinculo?.close(); vinculo = null
                            control = withContext(Dispatchers.IO) { ControlRemotoTv.conectarControl(ctx, ip) }
                            paso = Paso.INSTALAR
                        }
                    })
                }
                Paso.INSTALAR -> {
                    Text("Listo el control. Ahora abrimos el Downloader en el televisor y escribimos la " +
                        "dirección de la app.", color = Colores.tinta)
                    Boton(if (trabajando) "Instalando…" else "Instalar en el TV", tipo = TipoBoton.PRINCIPAL, onClick = {
                        correr {
                            // Non-null here, because INSTALAR is only reached after control has
                            // been set.
                            val tv = control!!
                            withContext(Dispatchers.IO) {
                                // The download address is fetched from Portal before the
                                // Downloader is opened. A failure here stops the step before
                                // anything happens on the TV.
                                val descarga = Portal.descargaTv(Sesion.codigo).getString("url")
                                tv.abrir("market://launch?id=${MainActivity.DOWNLOADER}")
                                // Se espera a que la tele diga que el Downloader quedó al frente.
                                var espera = 0
                                // Polls every 250 ms until the Downloader is in front, for at most
                                // 15 s (60 polls). It fails early if the connection closes, using
                                // motivoCorte when there is one.
                                while (tv.appActual != MainActivity.DOWNLOADER) {
                                    if (!tv.abierto || espera >= 15_000) throw IllegalStateException(
                                        tv.motivoCorte ?: "El Downloader no se abrió en el televisor. ¿Está instalado?")
                                    Thread.sleep(250); espera += 250
                                }
                                // The address is typed into the Downloader, then ENTER submits it.
                                tv.texto(descarga)
                                tv.tecla(KeyEvent.KEYCODE_ENTER)
                            }
                            paso = Paso.ENCUESTA
                        }
                    })
                }
                Paso.ENCUESTA -> {
                    Text("El televisor está bajando la app: seguí los pasos en la pantalla del TV.", color = Colores.tinta)
                    Text("¿Qué tan fácil fue? (1 = difícil, 5 = muy fácil)", color = Colores.tinta, fontWeight = FontWeight.SemiBold)
                    // Each button sends its rating with the TV model (empty if unknown). A failure
                    // keeps the survey on screen.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (1..5).forEach { n ->
                            Boton("$n", onClick = {
                                correr {
                                    withContext(Dispatchers.IO) {
                                        Portal.encuestaInstalacion("control remoto", n, control?.modelo.orEmpty())
                                    }
                                    paso = Paso.LISTO
                                }
                            })
                        }
                    }
                }
                // Final step; no further actions.
                Paso.LISTO -> Text("¡Gracias! La app de TV aparece en el inicio del televisor.", color = Colores.tinta)
            }
        }
    }
}
