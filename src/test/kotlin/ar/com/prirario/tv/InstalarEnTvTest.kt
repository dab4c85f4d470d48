package ar.com.prirario.tv

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.servicio.ControlRemotoTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TelevisorStub

/** J12: instalar la app de TV en un televisor, con el televisor de reemplazo. */
@RunWith(RobolectricTestRunner::class)
class InstalarEnTvTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    @Test fun vincularManejarElDownloaderYCalificar() {
        // The TelevisorStub wraps the app scenario, so it stays up until the app has closed.
        TelevisorStub().use { tv ->
            Entorno.abrir().use {
                Entorno.ingresar(regla, "beto", "beto123")
                esperarTexto(regla, "Hola, Beto")
                regla.onNodeWithText("Instalar en el TV").performClick()
                regla.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
                regla.onNodeWithText("Vincular").performClick()
                esperarTexto(regla, "Código del televisor")
                // Un código equivocado se avisa y se puede volver a escribir.
                regla.onNode(hasSetTextAction()).performTextReplacement(if (tv.codigo!!.startsWith("00")) "FFFFFF" else "000000")
                regla.onNodeWithText("Confirmar").performClick()
                esperarTexto(regla, "El código no coincide")
                regla.onNode(hasSetTextAction()).performTextReplacement(tv.codigo!!)
                regla.onNodeWithText("Confirmar").performClick()
                esperarTexto(regla, "Televisor: Televisor Prueba 55")
                // El de la pantalla de instalación, encima del botón de la cabecera del inicio.
                regla.onAllNodes(androidx.compose.ui.test.hasText("Instalar en el TV") and androidx.compose.ui.test.hasClickAction())
                    .onLast().performClick()
                // A longer 30-second limit, since the install steps must finish before the rating
                // appears.
                esperarTexto(regla, "¿Qué tan fácil fue?", 30)
                assertEquals("market://launch?id=${MainActivity.DOWNLOADER}", tv.enlaces.single())
                esperar { tv.textos.any { it.endsWith("/apk/tv.apk") } }
                esperar { tv.teclas.lastOrNull() == KeyEvent.KEYCODE_ENTER }
                // Un texto con mayúsculas llega con ellas.
                ControlRemotoTv.conectarControl(ApplicationProvider.getApplicationContext(), "127.0.0.1").use { it.texto("Hola") }
                esperar { tv.textos.lastOrNull() == "Hola" }
                // onLast takes the last clickable "5", which the test takes to be the rating
                // button.
                regla.onAllNodes(androidx.compose.ui.test.hasText("5") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
                esperar { Entorno.portal.recibidos("POST /api/instalaciones/encuesta").any { it.optInt("puntaje") == 5 && it.optString("televisor") == "Televisor Prueba 55" } }
            }
        }
    }
}
