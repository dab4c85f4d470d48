/*
 * Tests of the home screen after login: channels other users are watching, upcoming reminders and
 * their removal, the news list, and the settings screen with parental control and a manual update
 * check. Activity by other users is created beforehand through IngresoTest.http directly against
 * the PortalStub. Effects on the portal side are checked by counting the requests the stub
 * recorded.
 */
package ar.com.prirario.tv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.datos.Recordatorio
import ar.com.prirario.tv.datos.Recordatorios
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J6, J7 y J8: la pantalla de inicio, las novedades y los ajustes. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    private fun ingresarComoBeto() {
        Entorno.ingresar(regla, "beto", "beto123")
        esperarTexto(regla, "Hola, Beto")
    }

    /**
     * Ana reports watching channel 12 before beto's app opens, so beto's home must show "1
     * mirando". A reminder one hour ahead must be listed with "empieza en", and Quitar must remove
     * it from both the list and the screen.
     */
    @Test fun inicioConLoMasVistoYRecordatorios() {
        // Otro abonado de la empresa está mirando el canal 12.
        val token = IngresoTest.http("POST", "${Entorno.portal.base}/api/ingresar",
            JSONObject().put("codigo", "101").put("usuario", "ana").put("clave", "ana123")).getString("token")
        IngresoTest.http("POST", "${Entorno.portal.base}/api/viendo",
            JSONObject().put("canal_id", 12).put("equipo", "App · TV").put("arranque_ms", 900), token)
        val ahora = System.currentTimeMillis()
        Entorno.abrir().use {
            ingresarComoBeto()
            // Added directly through Recordatorios after login, running from one hour to two hours
            // ahead, so it counts as upcoming.
            Recordatorios.agregar(Recordatorio("13", "Cine Club", "Función de trasnoche", ahora + 3_600_000, ahora + 7_200_000))
            esperarTexto(regla, "1 mirando")
            regla.onNodeWithText("En vivo ahora").assertExists()
            esperarTexto(regla, "Noticias 24")
            regla.onNodeWithText("Función de trasnoche").performScrollTo()
            regla.onNodeWithText("Cine Club · empieza en", substring = true).assertExists()
            regla.onNodeWithText("Quitar").performScrollTo().performClick()
            esperar { Recordatorios.lista.isEmpty() }
            regla.onNodeWithText("Función de trasnoche").assertDoesNotExist()
        }
    }

    @Test fun novedadesDesdeElCredito() {
        Entorno.abrir().use {
            ingresarComoBeto()
            // The click-action matcher picks the Novedades button and not other text that contains
            // the word.
            regla.onNode(hasText("Novedades") and hasClickAction()).performScrollTo().performClick()
            esperarTexto(regla, "Versión 0.22 · 02/06/2026")
        }
    }

    /**
     * Saves PIN 4321 with Deportes selected, then tries to deactivate it with the wrong PIN 0000
     * and then with the right one. Across these steps the portal must receive exactly three POST
     * /api/parental requests. A manual update check must then add exactly one version query and
     * one shown dialog.
     */
    @Test fun ajustesDelControlParentalYBuscarActualizacion() {
        Entorno.abrir().use {
            ingresarComoBeto()
            regla.onNodeWithText("Ajustes").performClick()
            esperarTexto(regla, "Desactivado. Elegí un PIN")
            regla.onNodeWithText("PIN nuevo").performTextReplacement("4321")
            regla.onNode(hasText("Deportes") and hasClickAction()).performScrollTo().performClick()
            regla.onNodeWithText("Guardar").performClick()
            esperarTexto(regla, "Guardado: el control parental está activado.")
            regla.onNodeWithText("PIN actual").performTextReplacement("0000")
            regla.onNodeWithText("Desactivar").performClick()
            esperarTexto(regla, "El PIN actual no es correcto.")
            regla.onNodeWithText("PIN actual").performTextReplacement("4321")
            regla.onNodeWithText("Desactivar").performClick()
            esperarTexto(regla, "Guardado: el control parental está desactivado.")
            // Checked right after the last message appears, with no wait.
            assertTrue(Entorno.portal.recibidos("POST /api/parental").size == 3)
            // A mano, el portal se consulta otra vez y la versión nueva se ofrece de nuevo.
            val consultas = Entorno.portal.recibidos("GET /api/version/movil").size
            val dialogos = ShadowDialog.getShownDialogs().size
            regla.onNodeWithText("Buscar actualización").performClick()
            esperar { ShadowDialog.getShownDialogs().size == dialogos + 1 }
            assertTrue(Entorno.portal.recibidos("GET /api/version/movil").size == consultas + 1)
            assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
        }
    }
}
