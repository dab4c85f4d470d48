package ar.com.prirario.tv

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.ListaEnReproduccion
import ar.com.prirario.tv.datos.Marca
import ar.com.prirario.tv.datos.Perfiles
import ar.com.prirario.tv.datos.Portal
import ar.com.prirario.tv.datos.Recordatorios
import ar.com.prirario.tv.datos.Sesion
import ar.com.prirario.tv.servicio.Avisos
import java.lang.reflect.Modifier
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/**
 * Lo común a las pruebas: un portal de reemplazo nuevo por prueba (siempre en el mismo puerto, al
 * que apunta la propiedad `portal`) y los objetos de la app vueltos a cero, porque Robolectric
 * reusa las clases entre pruebas.
 */
object Entorno {
    private var puerto = 0
    lateinit var portal: PortalStub

    fun preparar(): PortalStub {
        if (this::portal.isInitialized) portal.close()
        portal = PortalStub(puerto)
        puerto = portal.base.substringAfterLast(':').toInt()
        System.setProperty("portal", portal.base)
        // Cada prueba tiene su portal nuevo: sin conexiones guardadas al anterior.
        System.setProperty("http.keepAlive", "false")
        poner(Sesion, "token", null); poner(Sesion, "usuario", null); poner(Sesion, "codigo", ""); poner(Sesion, "prefs", null)
        poner(Portal, "base", Portal.central)
        poner(Biblioteca, "instancia", null)
        poner(Marca, "prefs", null)
        poner(Perfiles, "prefs", null); poner(Perfiles, "elegido\$delegate", null)
        poner(Perfiles, "lista\$delegate", emptyList<Any>()); poner(Perfiles, "avatares\$delegate", emptyList<Any>())
        poner(Recordatorios, "prefs", null); poner(Recordatorios, "todos\$delegate", emptyList<Any>())
        poner(Avisos, "pendiente", null); poner(Avisos, "aLaVista", false)
        ListaEnReproduccion.canales = emptyList()
        // FileProvider guarda las carpetas de la prueba anterior.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        return portal
    }

    /** Cambia un campo estático de un objeto de la app (o el valor de su estado de Compose). */
    @Suppress("UNCHECKED_CAST")
    private fun poner(objeto: Any, campo: String, valor: Any?) {
        val clase = if (objeto is Marca.Companion || objeto is Biblioteca.Companion) objeto.javaClass.enclosingClass else objeto.javaClass
        val f = clase.getDeclaredField(campo).apply { isAccessible = true }
        val dueño = if (Modifier.isStatic(f.modifiers)) null else objeto
        val actual = f.get(dueño)
        if (actual is MutableState<*>) (actual as MutableState<Any?>).value = valor else f.set(dueño, valor)
    }

    /** Deja correr el hilo principal (y el reloj) hasta que se cumpla la condición. */
    fun esperar(segundos: Long = 15, condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + segundos * 1000
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "No se cumplió a tiempo" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Hasta que aparezca un texto en pantalla. */
    fun esperarTexto(regla: ComposeTestRule, texto: String, segundos: Long = 15) =
        esperar(segundos) { regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Completa la pantalla de ingreso y la envía. */
    fun ingresar(regla: ComposeTestRule, usuario: String, clave: String, codigo: String = "101") {
        regla.onNodeWithText("ID de tu empresa").performTextReplacement(codigo)
        regla.onNodeWithText("Usuario del sistema").performTextReplacement(usuario)
        regla.onNodeWithText("Clave").performTextReplacement(clave)
        regla.onNodeWithText("Ingresar").performClick()
    }

    /** Arranca la app y saltea la animación de arranque con una tecla. */
    fun abrir(intent: android.content.Intent? = null): ActivityScenario<MainActivity> {
        val e = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        e.onActivity { it.terminarArranque() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return e
    }
}
