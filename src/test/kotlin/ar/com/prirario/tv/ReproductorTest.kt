/*
 * Checks ReproductorActivity end to end under Robolectric: opened from a deep link, playing a past
 * programme from the recording, and asking for a PIN before a channel under parental control. Each
 * test first logs in through ingresar, which waits until Biblioteca holds channels and then closes
 * the main screen again. The test then launches the player and judges it by the requests the
 * portal logged and by what Biblioteca stored. The player's controls are Android Views, found by
 * walking the view tree, while dialogs are reached through Robolectric's shadows.
 */
package ar.com.prirario.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.ListaEnReproduccion
import ar.com.prirario.tv.reproductor.ReproductorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J10 y J14: el reproductor, abierto desde un link, desde la guía y con un canal con PIN. */
@RunWith(RobolectricTestRunner::class)
class ReproductorTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    /**
     * A getter, so the application context is fetched anew on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * use closes the login scenario once the channels have arrived, so the player tests run with
     * no main activity open; for ana it also picks the Ana profile, because that account stops at
     * the profile picker.
     */
    private fun ingresar(usuario: String, clave: String) = Entorno.abrir().use {
        Entorno.ingresar(regla, usuario, clave)
        esperar { Biblioteca.de(app).todos().isNotEmpty() }
        if (usuario == "ana") { esperarTexto(regla, "¿Quién mira?"); regla.onNodeWithText("Ana").performClick() }
    }

    /**
     * A depth-first search from the window's decor view returns the first Button whose text ends
     * with the given word, so any text before the word is ignored; the !! makes a missing button
     * fail the test.
     */
    private fun boton(a: ReproductorActivity, texto: String): Button {
        fun buscar(v: View): Button? = when {
            v is Button && v.text.toString().endsWith(texto) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscar(v.getChildAt(it)) }
            else -> null
        }
        return buscar(a.window.decorView)!!
    }

    /** Lo que el portal recibió de la reproducción: arrancó (viendo) o falló (falla y error). */
    private fun reporto(canal: Int) = Entorno.portal.recibidos("POST /api/viendo").any { it.optInt("canal_id") == canal && it.has("arranque_ms") } ||
        (Entorno.portal.recibidos("POST /api/falla").any { it.optInt("canal_id") == canal } &&
            Entorno.portal.recibidos("POST /api/errores").any { it.optString("canal") == "$canal" })

    @Test fun unLinkAbreElCanalQueSeReproduceYSeReporta() {
        ingresar("beto", "beto123")
        // The channel goes in the link's path (12) and an installation id in the query; setClass
        // sends the Intent straight to MainActivity whatever its scheme.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("layeronetv://canal/12?i=instalacion0001")).setClass(app, MainActivity::class.java)
        var abierto: Intent? = null
        // MainActivity does not play the link itself but starts another activity, so the loop
        // polls its shadow until that Intent is recorded; the Intent is then reused unchanged to
        // launch the player.
        Entorno.abrir(link).use { e -> esperar { e.onActivity { abierto = shadowOf(it).nextStartedActivity }; abierto != null } }
        assertEquals("12", abierto!!.getStringExtra("canal"))
        // El parámetro "i" avisa al portal que se abrió esa instalación.
        esperar { Entorno.portal.recibidos("POST /api/instalaciones/abierta/instalacion0001").isNotEmpty() }
        // Playback counts as working once the live playlist of channel 12 has been requested and
        // reporto(12) holds, which either a start report or a full failure report satisfies.
        ActivityScenario.launch<ReproductorActivity>(abierto).use { e ->
            esperar { Entorno.portal.recibidos("GET /senal/12.m3u8").isNotEmpty() && reporto(12) }
            // The channel that was played must be stored as ultimoCanal.
            assertEquals("12", Biblioteca.de(app).ultimoCanal)
            // Canal siguiente de la lista, el favorito y el menú de opciones.
            e.onActivity { boton(it, "Siguiente").performClick() }
            // Siguiente must move on to the next channel of the list, 13, seen by its playlist
            // being requested.
            esperar { Entorno.portal.recibidos("GET /senal/13.m3u8").isNotEmpty() }
            e.onActivity { boton(it, "Favorito").performClick() }
            // The check polls favoritos.value until 13 shows up in it.
            esperar { "13" in Biblioteca.de(app).favoritos.value }
            e.onActivity { boton(it, "Opciones").performClick() }
            // Opciones is judged only by a dialog being shown.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
        // This runs after the scenario closed, so destroying the player must have sent the end of
        // viewing.
        esperar { Entorno.portal.recibidos("POST /api/viendo/fin").isNotEmpty() }
    }

    @Test fun unProgramaPasadoSeVeDesdeLaGrabacion() {
        ingresar("beto", "beto123")
        // desde and hasta are in milliseconds, so the programme ran from two hours ago (7_200_000)
        // to one hour ago (3_600_000).
        val ahora = System.currentTimeMillis()
        // The player is launched here without going through the app's screens, so its list is
        // filled by hand before the launch, from the channels the login stored.
        ListaEnReproduccion.canales = Biblioteca.de(app).todos()
        val intent = Intent(app, ReproductorActivity::class.java).putExtra("canal", "11")
            .putExtra("desde", ahora - 7_200_000).putExtra("hasta", ahora - 3_600_000)
        // A past range must be fetched from the recording playlist (/grabacion/11.m3u8) and
        // reported before the test switches back to live.
        ActivityScenario.launch<ReproductorActivity>(intent).use { e ->
            esperar { Entorno.portal.recibidos("GET /grabacion/11.m3u8").isNotEmpty() && reporto(11) }
            // "En vivo" vuelve a la señal en directo.
            e.onActivity { boton(it, "En vivo").performClick() }
            esperar { Entorno.portal.recibidos("GET /senal/11.m3u8").isNotEmpty() }
        }
    }

    @Test fun unCanalConControlParentalPideElPin() {
        ingresar("ana", "ana123")
        ListaEnReproduccion.canales = Biblioteca.de(app).todos()
        // The test expects the right PIN to add the group Adultos to Biblioteca.desbloqueados.
        ActivityScenario.launch<ReproductorActivity>(Intent(app, ReproductorActivity::class.java).putExtra("canal", "15")).use {
            // Writes into the first EditText found in the latest AlertDialog and presses its
            // positive button; a dialog without a field fails on the !!.
            fun tipearPin(pin: String) {
                val d = ShadowAlertDialog.getLatestAlertDialog()
                fun campo(v: View): EditText? = if (v is EditText) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }
                campo(d.window!!.decorView)!!.setText(pin)
                d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // Nothing is typed until the PIN dialog is showing.
            esperar { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val primero = ShadowAlertDialog.getLatestAlertDialog()
            tipearPin("0000")
            // After a wrong PIN the player must show a new dialog, compared by identity with the
            // first one, and no playlist request may have gone out yet for channel 15.
            esperar { ShadowAlertDialog.getLatestAlertDialog() !== primero }
            assertTrue(Entorno.portal.recibidos("GET /senal/15.m3u8").isEmpty())
            // The second, correct PIN must let playback start.
            tipearPin("1234")
            esperar { Entorno.portal.recibidos("GET /senal/15.m3u8").isNotEmpty() }
            assertTrue("Adultos" in Biblioteca.de(app).desbloqueados)
        }
    }
}
