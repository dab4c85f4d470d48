/*
 * Drives the profile screens through Robolectric and the Compose test rule, checking both the
 * texts on screen and what the portal received or what Perfiles holds. Each test opens the app
 * with Entorno.abrir inside use, so the app is closed afterwards. Entorno.preparar runs before
 * every test. Each test then logs in as ana and waits for the profile picker before touching it.
 */
package ar.com.prirario.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.datos.Perfiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J5: elegir perfil, el PIN al salir del infantil, y crear, editar y borrar perfiles. */
@RunWith(RobolectricTestRunner::class)
class PerfilesTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so it finds nodes only while an
     * Entorno.abrir block has the app open.
     */
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    /**
     * The wait on the picker's question makes sure the profile names exist before a test clicks
     * one of them.
     */
    private fun ingresarComoAna() {
        Entorno.ingresar(regla, "ana", "ana123")
        esperarTexto(regla, "¿Quién mira?")
    }

    @Test fun elegirElInfantilYSalirDeElConPin() {
        Entorno.abrir().use {
            ingresarComoAna()
            regla.onNodeWithText("Chicos").performClick()
            esperarTexto(regla, "Hola, Chicos")
            // El catálogo del perfil infantil llega sin los grupos con control parental.
            esperar { Entorno.portal.recibidos("GET /api/canales").isNotEmpty() }
            // Clicking the current profile's name again opens the switcher, whose Volver entry
            // shows it is up; choosing Ana from there must ask for the PIN, waited for with the
            // longer argument 5.
            regla.onNodeWithText("Chicos").performClick()
            esperarTexto(regla, "Volver")
            regla.onNodeWithText("Ana").performClick()
            esperarTexto(regla, "Para salir del perfil infantil", 5)
            // Accepting while the field is still empty must be refused before the right PIN is
            // typed.
            regla.onNodeWithText("Aceptar").performClick()
            esperarTexto(regla, "PIN incorrecto.")
            // onNode needs exactly one match, so the PIN field must be the only node on screen
            // that accepts text.
            regla.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("1234")
            regla.onNodeWithText("Aceptar").performClick()
            esperarTexto(regla, "Hola, Ana")
            // Leaving the child profile must land on Ana, whose profile id is 0.
            assertEquals(0L, Perfiles.idActual)
        }
    }

    @Test fun crearEditarYBorrarUnPerfil() {
        Entorno.abrir().use {
            ingresarComoAna()
            regla.onNodeWithText("Editar perfiles").performScrollTo().performClick()
            regla.onNodeWithText("Nuevo").performScrollTo().performClick()
            // Saving before any name is typed checks the empty-name error first.
            regla.onNodeWithText("Guardar").performClick()
            esperarTexto(regla, "Poné un nombre.")
            regla.onNodeWithText("Nombre").performTextReplacement("Abuela")
            regla.onNodeWithText("Guardar").performClick()
            // The wait reads Perfiles.lista instead of the screen, so this step ends once the new
            // profile is in the app's data.
            esperar { Perfiles.lista.any { it.nombre == "Abuela" } }
            regla.onNodeWithText("Abuela").performScrollTo().performClick()
            esperarTexto(regla, "Editar perfil")
            regla.onNodeWithText("Nombre").performTextReplacement("Abu")
            regla.onNodeWithText("Guardar").performClick()
            esperar { Perfiles.lista.any { it.nombre == "Abu" } }
            regla.onNodeWithText("Abu").performScrollTo().performClick()
            esperarTexto(regla, "Borrar")
            regla.onNodeWithText("Borrar").performClick()
            esperar { Perfiles.lista.none { it.nombre == "Abu" } }
            // The created profile is expected to have id 2, so the portal must have received the
            // DELETE for that id.
            assertTrue(Entorno.portal.recibidos("DELETE /api/perfiles/2").isNotEmpty())
        }
    }
}
