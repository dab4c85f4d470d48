/*
 * Robolectric tests for the start-up animation. Each test launches MainActivity and advances the
 * main looper by fixed amounts. The first test checks that non-silent audio reaches the AudioTrack
 * and that the brand name appears twice while the animation runs, then once after
 * DURACION_ARRANQUE. The second test presses the D-pad centre key early and checks that only the
 * login screen remains. Entorno.preparar runs before each test.
 */
package ar.com.prirario.tv

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import ar.com.prirario.tv.datos.Marca
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** J1: la animación de arranque tapa la pantalla de ingreso y se cierra sola o con una tecla. */
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only queries that
     * activity's Compose content.
     */
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    @Test fun elArranqueTerminaSoloAlCumplirseSuDuracion() {
        val sonido = mutableListOf<ByteArray>()
        // Collects every buffer written to a shadow AudioTrack, so the assertion below can look
        // for any non-zero sample byte.
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> sonido += datos }
        ActivityScenario.launch(MainActivity::class.java).use {
            // One second into the animation, when both the audio and the name text should be
            // present.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            // Las notas del arranque llegaron a la pista de audio.
            assertTrue(sonido.any { datos -> datos.any { it != 0.toByte() } })
            // Mientras dura, el nombre de la marca está dos veces: en la animación y en el ingreso.
            regla.onAllNodesWithText(Marca.actual.nombre).assertCountEquals(2)
            // Advancing by a further DURACION_ARRANQUE moves past the end of the animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DURACION_ARRANQUE))
            regla.onAllNodesWithText(Marca.actual.nombre).assertCountEquals(1)
            regla.onNodeWithText("Ingresar").assertExists()
        }
    }

    /**
     * A key press during the animation removes it, and the login screen remains without the key
     * acting on it.
     */
    @Test fun unaTeclaCortaElArranqueYNoLlegaALaPantalla() {
        ActivityScenario.launch(MainActivity::class.java).use { e ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            e.onActivity {
                // Down then up makes a full press of the D-pad centre key.
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // A single brand name means the animation is gone, and "Ingresar" shows the login
            // screen is still there.
            regla.onAllNodesWithText(Marca.actual.nombre).assertCountEquals(1)
            regla.onNodeWithText("Ingresar").assertExists()
        }
    }
}
