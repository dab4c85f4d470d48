/*
 * Tests of the TV guide: starting live or recorded playback from a programme, setting a reminder
 * and a favourite, and searching and then going back. abrirGuia logs in, waits until Biblioteca's
 * guide map is loaded and opens the guide screen. Tests then choose real programmes from
 * biblioteca.guia by channel id and the current time, and build their node matchers from those
 * programmes. Playback is verified through the Intent captured from the shadowed activity, without
 * running the player.
 */
package ar.com.prirario.tv

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.Guia
import ar.com.prirario.tv.datos.Recordatorios
import ar.com.prirario.tv.reproductor.ReproductorActivity
import ar.com.prirario.tv.ui.hora
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: la guía de TV. */
@RunWith(RobolectricTestRunner::class)
class GuiaTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    /**
     * Resolved again on each access, through Biblioteca.de with the application context.
     */
    private val biblioteca get() = Biblioteca.de(ApplicationProvider.getApplicationContext<Context>())

    private fun abrirGuia(): ActivityScenario<MainActivity> {
        val e = Entorno.abrir()
        Entorno.ingresar(regla, "beto", "beto123")
        esperarTexto(regla, "Hola, Beto")
        // Without this wait, the tests that pick programmes out of the guide map could find it
        // empty.
        esperar { biblioteca.guia.value.isNotEmpty() }
        regla.onNodeWithText("Guía de TV").performClick()
        esperarTexto(regla, "Buscar en la guía")
        return e
    }

    /**
     * The one-slot array lets the onActivity lambda hand the Intent back. The !! fails the test if
     * no activity was started.
     */
    private fun siguienteActividad(e: ActivityScenario<MainActivity>) =
        arrayOfNulls<android.content.Intent>(1).also { r -> e.onActivity { r[0] = shadowOf(it).nextStartedActivity } }[0]!!

    @Test fun verLoQueEstaAlAireYLoGrabado() {
        abrirGuia().use { e ->
            val ahora = System.currentTimeMillis()
            // The first element of the pair is the programme on air at `ahora` on channel "11";
            // the !! fails if nothing is airing.
            val alAire = Guia.ahoraYDespues(biblioteca.guia.value["11"], ahora).first!!
            // Combining "AHORA", the title and a click action targets the on-air entry, not other
            // nodes that show the same title.
            regla.onNode(hasText("AHORA", substring = true) and hasText(alAire.titulo) and hasClickAction())
                .performScrollTo().performClick()
            val vivo = siguienteActividad(e)
            assertEquals(ReproductorActivity::class.java.name, vivo.component!!.className)
            assertEquals("11", vivo.getStringExtra("canal"))
            // Un programa de hace dos horas, del canal con grabación: se ve desde el inicio.
            val pasado = biblioteca.guia.value["11"]!!.first { it.fin <= ahora - 3_600_000 && it.inicio >= ahora - 5 * 3_600_000 }
            regla.onNode(hasText(hora(pasado.inicio)) and hasText(pasado.titulo) and hasClickAction())
                .performScrollTo().performClick()
            esperarTexto(regla, "Ver desde el inicio")
            regla.onNodeWithText("Ver desde el inicio").performClick()
            val grabado = siguienteActividad(e)
            // The extras must carry the programme's exact bounds. The 0 default makes a missing
            // extra fail the assertion.
            assertEquals(pasado.inicio, grabado.getLongExtra("desde", 0))
            assertEquals(pasado.fin, grabado.getLongExtra("hasta", 0))
        }
    }

    @Test fun recordarUnProgramaYMarcarFavorito() {
        abrirGuia().use {
            val ahora = System.currentTimeMillis()
            // Picks a programme on channel "13" that starts more than an hour from now, so it is
            // still in the future when the reminder is added.
            val futuro = biblioteca.guia.value["13"]!!.first { it.inicio > ahora + 3_600_000 }
            regla.onNode(hasText(hora(futuro.inicio)) and hasText(futuro.titulo) and hasClickAction())
                .performScrollTo().performClick()
            esperarTexto(regla, "Recordármelo")
            regla.onNodeWithText("Recordármelo").performClick()
            // There is no esperar here, so the reminder must already be stored when the click
            // returns.
            assertTrue(Recordatorios.tiene("13", futuro.inicio))
            regla.onNodeWithText("Agregar a favoritos").performClick()
            esperar { "13" in biblioteca.favoritos.value }
            // The favourite must show up locally first and must also be posted to the portal for
            // channel 13.
            esperar { Entorno.portal.recibidos("POST /api/favoritos/13").isNotEmpty() }
        }
    }

    @Test fun buscarYVolver() {
        abrirGuia().use { e ->
            regla.onNodeWithText("Buscar en la guía", substring = true).performTextReplacement("fútbol")
            // Filtering by "fútbol" must hide "Cine Club" and keep "Deportivo".
            esperar { regla.onAllNodes(hasText("Cine Club")).fetchSemanticsNodes().isEmpty() }
            regla.onNodeWithText("Deportivo").assertExists()
            // The search field is found by its set-text action, because it now holds text and no
            // longer matches by its placeholder.
            regla.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("zzz")
            esperarTexto(regla, "Ningún canal ni programa coincide")
            // Atrás: primero a los controles, después al inicio.
            e.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            regla.waitForIdle()
            e.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            esperarTexto(regla, "Hola, Beto")
        }
    }
}
