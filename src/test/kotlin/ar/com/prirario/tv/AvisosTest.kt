/*
 * Robolectric tests that run MainActivity against Entorno's PortalStub. They cover notices posted
 * as system notifications, the update offer and the installer it starts, the upload of saved crash
 * records, and the offer shown on a leanback device. Each test starts after Entorno.preparar,
 * which creates a fresh PortalStub and resets the app's singletons. Results are read through
 * Robolectric shadows: notifications, dialogs shown and started activities. Entorno.esperar
 * advances the main looper until a condition holds, so work that finishes later has time to land
 * before the assertions.
 */
package ar.com.prirario.tv

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.com.prirario.tv.Entorno.esperar
import ar.com.prirario.tv.Entorno.esperarTexto
import ar.com.prirario.tv.servicio.Avisos
import ar.com.prirario.tv.servicio.Cierres
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J11, J13 y J15: avisos, token, actualizaciones, la app de celular en un TV y los reportes de cierres. */
@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    /**
     * An empty Compose rule launches no activity. Each test opens MainActivity itself, through
     * Entorno.abrir or ActivityScenario, and uses the rule only to query and act on the composed
     * UI.
     */
    @get:Rule val regla = createEmptyComposeRule()

    /**
     * Runs before every test. Without it, session, notice and file-provider state would carry over
     * from the previous test, because Robolectric reuses the classes between tests.
     */
    @Before fun preparar() { Entorno.preparar() }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Logs in as the portal's test user and blocks until the home greeting appears. Every step
     * after it therefore runs with a logged-in session.
     */
    private fun ingresarComoBeto() {
        Entorno.ingresar(regla, "beto", "beto123")
        esperarTexto(regla, "Hola, Beto")
    }

    /**
     * Returns every notification posted through the shadowed NotificationManager; the !! assumes
     * the service is present under Robolectric.
     */
    private fun notificaciones() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * After login, exactly one notification (the welcome) must be posted. A notice then published
     * on the portal for company "101" must become a second notification once Avisos.consultar
     * runs. Opening that notification's intent must show the dialog whose positive button
     * downloads the mobile APK and starts an installer.
     */
    @Test fun losAvisosLleganComoNotificacionYSeAbrenEnLaApp() {
        Entorno.abrir().use {
            ingresarComoBeto()
            // El aviso para la app de TV no se muestra en el celular.
            esperar { notificaciones().size == 1 }
            assertEquals("Bienvenida", shadowOf(notificaciones()[0]).contentTitle)
            // Sin Firebase, el equipo se registra con el token en null.
            esperar { Entorno.portal.recibidos("POST /api/dispositivo").any { it.isNull("fcm_token") } }
            Entorno.portal.publicarAviso("101", JSONObject().put("id", 3).put("titulo", "Versión 0.24")
                .put("cuerpo", "Llegó una versión nueva.").put("tipo", "version").put("version", 24).put("app", "movil"))
            // join() makes the count check below wait until the query has finished on its own
            // thread.
            Thread { Avisos.consultar(app) }.apply { start(); join() }
            assertEquals(2, notificaciones().size)
            // Tocar la notificación abre la app con el aviso, que lleva a la actualización.
            val abrir = shadowOf(notificaciones().last { shadowOf(it).contentTitle == "Versión 0.24" }.contentIntent).savedIntent
            ActivityScenario.launch<MainActivity>(abrir).use {
                // The dialog appears only after the activity has handled the intent, so the test
                // waits for a latest dialog with this title instead of checking once.
                esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { d -> shadowOf(d).title == "Versión 0.24" } == true }
                ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
                var instalador: android.content.Intent? = null
                // The assignment sits inside the condition so the matching intent is kept. It is
                // found by the APK MIME type, which skips any other activity that was started.
                esperar { instalador = shadowOf(app).nextStartedActivity?.takeIf { it.type == "application/vnd.android.package-archive" }; instalador != null }
                // The file in the cache's actualizaciones folder must contain "movil", which shows
                // the mobile package was fetched and not the TV one.
                assertTrue(File(app.cacheDir, "actualizaciones/movil.apk").readText().contains("movil"))
            }
        }
    }

    /**
     * The first launch must show the "Versión nueva 0.24" dialog, and the test records how many
     * dialogs have been shown. A second launch must reach two GET /api/version/movil requests in
     * total, one per launch, and then idle. The dialog count must not grow, so an offer already
     * made is not repeated on startup.
     */
    @Test fun laVersionNuevaNoSeVuelveAOfrecerAlArrancar() {
        Entorno.abrir().use {
            ingresarComoBeto()
            esperar { ShadowAlertDialog.getShownDialogs().any { shadowOf(it as android.app.AlertDialog).title == "Versión nueva 0.24" } }
        }
        val ofrecidas = ShadowAlertDialog.getShownDialogs().size
        Entorno.abrir().use {
            esperar { Entorno.portal.recibidos("GET /api/version/movil").size == 2 }
            // This extra half second gives a second offer time to appear, if the app were to show
            // one, before the count is compared.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        }
        assertEquals(ofrecidas, ShadowAlertDialog.getShownDialogs().size)
    }

    /**
     * Two records exist before the app opens: an uncaught exception on a side thread and an
     * explicit Cierres.informar call. On launch, both types, "cierre" and "reproduccion", must
     * reach POST /api/errores, and the cierres folder under filesDir must end up missing or empty.
     */
    @Test fun loscierresGuardadosLleganAlPortalYSeBorran() {
        // join() ensures the thread has died with its exception before the second record is
        // written and the app starts.
        Thread { throw IllegalStateException("se cayó") }.apply { start(); join() }
        Cierres.informar(app, "reproduccion", "El video no arrancó", RuntimeException("sin señal"), "11")
        Entorno.abrir().use {
            esperar { Entorno.portal.recibidos("POST /api/errores").map { it.optString("tipo") }.containsAll(listOf("cierre", "reproduccion")) }
            esperar { File(app.filesDir, "cierres").listFiles().isNullOrEmpty() }
        }
    }

    @Test fun enUnTelevisorSeOfreceLaAppDeTv() {
        // Un equipo con leanback: lo que Aplicacion detecta al arrancar.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true)
        ar.com.prirario.tv.datos.Equipo.iniciar(app)
        Entorno.abrir().use {
            // first() throws if no dialog with this title was shown, which fails the test.
            val oferta = ShadowAlertDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
                .first { shadowOf(it).title == "Esta es la app para celulares" }
            oferta.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // Accepting the offer must write tv.apk under the cache and query the TV version from
            // the portal.
            esperar { File(app.cacheDir, "actualizaciones/tv.apk").exists() }
            esperar { Entorno.portal.recibidos("GET /api/version/tv").isNotEmpty() }
        }
        // La app de TV, en el mismo televisor, no se toma por la de celular.
        ar.com.prirario.tv.datos.Equipo.iniciar(object : android.content.ContextWrapper(app) {
            // The wrapper changes only the package name. Equipo then sees the TV package on the
            // same leanback device and must report the platform as "App".
            override fun getPackageName() = ar.com.prirario.tv.datos.Equipo.PAQUETE_TV
        })
        assertEquals("App", ar.com.prirario.tv.datos.Equipo.plataforma())
    }
}
