/*
 * Draws the window into a bitmap under native graphics on a fixed screen of 411×891 dp at xxhdpi,
 * so the capture has a phone's size. It also walks the Compose semantics trees to print every
 * distinct visible and editable text.
 */
package ar.com.prirario.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app en esta máquina (no es una prueba: la corre el comando del README).
 * Levanta el portal de reemplazo, abre MainActivity bajo Robolectric, deja correr el arranque y
 * guarda una captura de la primera pantalla en target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IniciarApp {
    @get:Rule val regla = createEmptyComposeRule()

    @Test fun iniciar() {
        val portal = Entorno.preparar()
        println("Portal de reemplazo en ${portal.base} (empresa 101, usuario ana, clave ana123)")
        ActivityScenario.launch(MainActivity::class.java).use { escenario ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DURACION_ARRANQUE + 500))
            regla.waitForIdle()
            escenario.onActivity { a ->
                val vista = a.window.decorView
                // The bitmap matches the decor view's size, so the view must already be laid out
                // with a non-zero size.
                val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                vista.draw(Canvas(imagen))
                // A relative path, resolved against the working directory of the run.
                val archivo = File("target/pantalla.png").absoluteFile
                archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Captura: $archivo")
            }
            // Walks each tree level by level: generateSequence maps a level to all of its
            // children, and ifEmpty(null) ends the walk at the first empty level. Each node then
            // contributes its Text strings and its EditableText, if it has one.
            val textos = regla.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { raiz ->
                generateSequence(listOf(raiz)) { nivel -> nivel.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            println("Textos en pantalla:\n" + textos.distinct().joinToString("\n") { "  $it" })
        }
        // Closed only after the scenario block ends, so the app does not lose the portal while it
        // is still running.
        portal.close()
    }
}
