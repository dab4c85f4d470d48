/*
 * Tests of login: manual entry and its error messages, login by link approved from another device,
 * the remembered session, logout, a session the portal rejects, and an old session saved without a
 * company code. The companion http helper plays the other device or user directly against the
 * PortalStub. Assertions read the app's "sesion" and "biblioteca" SharedPreferences to check what
 * stays stored. Entorno.preparar is called again mid-test when a saved token has to stop being
 * valid.
 */
package ar.com.prirario.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.com.prirario.tv.Entorno.esperarTexto
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2, J3 y J4: ingreso a mano y por vínculo, sesión guardada, sesión caída y salida. */
@RunWith(RobolectricTestRunner::class)
class IngresoTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Before fun preparar() { Entorno.preparar() }

    /**
     * Reorders the arguments so that calls read company, user, password.
     */
    private fun ingresar(codigo: String, usuario: String, clave: String) = Entorno.ingresar(regla, usuario, clave, codigo)

    /**
     * An empty submit must show the "Completá" hint at once, with no wait. Company 999 must be
     * rejected. A second launch tries a wrong password and then the correct one, which must lead
     * to profile selection.
     */
    @Test fun ingresoAManoConSusErrores() {
        Entorno.abrir().use {
            regla.onNodeWithText("Ingresar").performClick()
            regla.onNodeWithText("Completá", substring = true).assertExists()
            ingresar("999", "ana", "ana123")
            esperarTexto(regla, "No hay ninguna empresa con el ID 999.")
        }
        Entorno.abrir().use {
            ingresar("101", "ana", "mala")
            esperarTexto(regla, "Usuario o clave incorrectos.")
            // performTextInput adds to whatever the field already holds. The login can only
            // succeed if the rejected attempt left the password field empty.
            regla.onNodeWithText("Clave").performTextInput("ana123")
            regla.onNodeWithText("Ingresar").performClick()
            esperarTexto(regla, "¿Quién mira?")
        }
        // El usuario y la empresa quedan para el próximo ingreso.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("biblioteca", 0)
        assertEquals("ana", prefs.getString("usuario", null))
        assertEquals("101", ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sesion", 0).getString("codigo", null))
    }

    @Test fun ingresoPorVinculoAceptadoDesdeOtroEquipo() {
        val portal = Entorno.portal
        val codigo = http("POST", "${portal.base}/api/vincular", JSONObject().put("modelo", "TV")).getString("codigo")
        val token = http("POST", "${portal.base}/api/ingresar",
            JSONObject().put("codigo", "101").put("usuario", "beto").put("clave", "beto123")).getString("token")
        http("POST", "${portal.base}/api/vincular/$codigo/aceptar", null, token)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("layeronetv://ingresar/$codigo"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        Entorno.abrir(intent).use { esperarTexto(regla, "Hola, Beto") }
    }

    @Test fun sesionGuardadaSesionCaidaYSalida() {
        Entorno.abrir().use {
            ingresar("101", "beto", "beto123")
            esperarTexto(regla, "Hola, Beto")
        }
        // Al volver a abrir, entra directo con lo guardado.
        Entorno.abrir().use {
            esperarTexto(regla, "Hola, Beto")
            regla.onNodeWithText("Salir").performClick()
            esperarTexto(regla, "¿Querés cerrar la aplicación?")
            // After the confirmation appears, two clickable "Salir" nodes exist. Index 1 assumes
            // the dialog's button comes after the header button.
            regla.onAllNodes(androidx.compose.ui.test.hasText("Salir") and androidx.compose.ui.test.hasClickAction())[1].performClick()
            esperarTexto(regla, "Ingresar")
            regla.onNodeWithText("beto").assertExists()
            regla.onNodeWithText("101").assertExists()
        }
        // The logout request is checked only after the UI has returned to the login screen, hence
        // the wait.
        Entorno.esperar { Entorno.portal.recibidos("POST /api/salir").isNotEmpty() }
        // Una sesión que el portal ya no acepta vuelve al ingreso con el motivo.
        Entorno.abrir().use {
            ingresar("101", "beto", "beto123")
            esperarTexto(regla, "Hola, Beto")
        }
        // The new PortalStub uses the same port but does not know the saved token. preparar also
        // clears Sesion's fields in memory, so the next launch reads the token from preferences
        // and the portal rejects it.
        Entorno.portal.close()
        Entorno.preparar()
        // Launched without Entorno.abrir, so the startup animation is not skipped. esperarTexto
        // advances the looper until the message appears.
        ActivityScenario.launch(MainActivity::class.java).use {
            esperarTexto(regla, "Pasaron más de 7 días")
        }
    }

    /**
     * Seeds a token and user but no codigo in "sesion", and a canales.json holding codigo 101. The
     * app must show the update message with 101 filled in, post a logout and remove the saved
     * token.
     */
    @Test fun sesionViejaSinCodigoSeCierraConservandoElCodigo() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        app.getSharedPreferences("sesion", 0).edit().putString("token", "viejo").putString("usuario", "ana").commit()
        File(app.filesDir, "canales.json").writeText(JSONObject().put("codigo", "101").toString())
        Entorno.abrir().use {
            esperarTexto(regla, "Actualizamos la app")
            regla.onNodeWithText("101").assertExists()
        }
        Entorno.esperar { Entorno.portal.recibidos("POST /api/salir").isNotEmpty() }
        assertTrue(app.getSharedPreferences("sesion", 0).getString("token", null) == null)
    }

    companion object {
        /**
         * Plain HttpURLConnection call to the PortalStub. A Bearer header is added only when a
         * token is given, and a body is written only when cuerpo is not null.
         */
        fun http(metodo: String, url: String, cuerpo: JSONObject?, token: String? = null): JSONObject {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = metodo
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (cuerpo != null) { c.doOutput = true; c.outputStream.use { it.write(cuerpo.toString().toByteArray()) } }
            // Codes below 300 read the input stream. Others, such as a 401, read the error stream,
            // so error bodies are still parsed.
            val texto = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
            // An empty or blank body gives an empty JSONObject instead of a parse error.
            return if (texto.isBlank()) JSONObject() else JSONObject(texto)
        }
    }
}
