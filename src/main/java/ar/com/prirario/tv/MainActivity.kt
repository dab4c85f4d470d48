package ar.com.prirario.tv

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import ar.com.prirario.tv.datos.Aviso
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Equipo
import ar.com.prirario.tv.datos.ErrorPortal
import ar.com.prirario.tv.datos.ListaEnReproduccion
import ar.com.prirario.tv.datos.Perfil
import ar.com.prirario.tv.datos.Perfiles
import ar.com.prirario.tv.datos.Portal
import ar.com.prirario.tv.datos.Sesion
import ar.com.prirario.tv.datos.Usuario
import ar.com.prirario.tv.reproductor.ReproductorActivity
import ar.com.prirario.tv.servicio.Actualizador
import ar.com.prirario.tv.servicio.Avisos
import ar.com.prirario.tv.servicio.Cierres
import ar.com.prirario.tv.servicio.InicioTv
import ar.com.prirario.tv.servicio.Notificaciones
import ar.com.prirario.tv.servicio.SonidoArranque
import ar.com.prirario.tv.ui.Arranque
import ar.com.prirario.tv.ui.PantallaGuia
import ar.com.prirario.tv.ui.PantallaIngreso
import ar.com.prirario.tv.ui.PantallaInicio
import ar.com.prirario.tv.ui.PantallaInstalarEnTv
import ar.com.prirario.tv.ui.PantallaPerfiles
import ar.com.prirario.tv.ui.TemaLayerOne
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import org.json.JSONObject

// Actividad principal: arranque, ingreso con código de empresa, pantalla de inicio, guía y perfiles.
class MainActivity : ComponentActivity() {

    private lateinit var biblioteca: Biblioteca
    private var conSesion by mutableStateOf(false)
    private var codigoIngreso by mutableStateOf("")
    private var motivoIngreso by mutableStateOf<String?>(null)
    private var enGuia by mutableStateOf(false)
    private var eligiendoPerfil by mutableStateOf(false)
    private var instalandoEnTv by mutableStateOf(false)
    // Canal pedido por intent o link: se abre cuando haya sesión y perfil.
    private var canalPendiente: String? = null

    private var arrancando by mutableStateOf(true)
    /**
     * Taken when the activity object is built, so it measures the startup from slightly before
     * onCreate. uptimeMillis is not moved by wall-clock changes.
     */
    private val inicioArranque = SystemClock.uptimeMillis()
    private var avisoAppDeTv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biblioteca = Biblioteca.de(this)
        Sesion.iniciar(this)
        // Se envían los cierres que quedaron pendientes.
        Cierres.enviarPendientes(this)
        conSesion = Sesion.activa
        codigoIngreso = Sesion.codigo
        // Sesión vieja sin código de empresa: se sale y queda el aviso para entrar con los tres datos.
        if (conSesion && Sesion.codigo.isEmpty()) {
            // This is cleared right away, so the login screen is built by setContent and the cache
            // block below is skipped. Sesion itself stays open until salir runs in the coroutine,
            // after the file read.
            conSesion = false
            lifecycleScope.launch {
                val codigo = withContext(Dispatchers.IO) { leerCodigoAnterior() }
                // Only a three-digit code is kept. Otherwise codigoIngreso stays empty, and salir
                // runs either way.
                if (codigo != null && codigo.matches(Regex("\\d{3}"))) {
                    Sesion.usarEmpresa(codigo, Portal.base)
                    codigoIngreso = codigo
                }
                salir(motivo = "Actualizamos la app: desde ahora se ingresa con el ID de tu empresa, tu usuario y tu clave.")
            }
        }
        // Al recrearse la actividad se conserva si estaba en la guía.
        enGuia = savedInstanceState?.getBoolean("guia")
            ?: (intent?.getStringExtra(ABRIR) == GUIA)
        // Handlers run only on first creation. canalPendiente is not written to the bundle, so it
        // does not survive recreation.
        if (savedInstanceState == null) {
            avisarApertura(intent)
            quitarDownloader(intent)
            ingresarConVinculo(intent)
            avisoDeNotificacion(intent)
            // This must stay the last handler because canalPedido always clears intent.data. The
            // three calls above still need to read the link first.
            canalPendiente = canalPedido(intent)
        }
        // Al recrearse la actividad se saltea la animación.
        if (savedInstanceState != null) arrancando = false
        // El sonido solo acompaña cuando la animación se arranca de verdad.
        if (arrancando) SonidoArranque.sonar(this)
        // El arranque se cierra solo pasado DURACION_ARRANQUE.
        lifecycleScope.launch {
            delay(DURACION_ARRANQUE)
            terminarArranque()
        }

        // Si la sesión quedó abierta, se abre directo con lo que se había guardado, y recién
        // después se actualiza con el portal.
        if (conSesion && savedInstanceState == null) {
            biblioteca.cargarCache()
            actualizar()
            // primeraVez = false because onStart, which runs after onCreate, already starts Avisos
            // and Actualizador when there is a session.
            despuesDeIngresar(primeraVez = false)
        }

        setContent {
            TemaLayerOne {
                Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                    when {
                        // When codigoIngreso changes, for example from the coroutine above,
                        // PantallaIngreso is rebuilt, so it starts again from the new
                        // codigoRecordado.
                        !conSesion -> key(codigoIngreso) {
                            PantallaIngreso(
                                codigoRecordado = codigoIngreso,
                                usuarioRecordado = biblioteca.usuarioRecordado,
                                mensajeInicial = motivoIngreso,
                                alIngresar = ::ingresar,
                                alTerminarIngresoPlan = { json -> entrar(json, usuario = null) }
                            )
                        }
                        eligiendoPerfil || Perfiles.hayQuePreguntar -> PantallaPerfiles(
                            controlParental = biblioteca.parental.collectAsState().value.first,
                            alElegir = ::elegirPerfil,
                            alCambiarLista = ::actualizar,
                            // Con perfil elegido se puede volver atrás al inicio; recién entrado, no.
                            alVolver = if (Perfiles.actual != null) ({ eligiendoPerfil = false }) else null
                        )
                        else -> {
                            // Back is intercepted only in the guide. On the home screen it keeps
                            // the system behaviour.
                            BackHandler(enabled = enGuia) { enGuia = false }
                            val reproducir = { canal: Canal, lista: List<Canal> ->
                                // La lista completa queda en memoria para el reproductor.
                                ListaEnReproduccion.canales = lista
                                startActivity(
                                    Intent(this@MainActivity, ReproductorActivity::class.java).putExtra("canal", canal.id)
                                )
                            }
                            if (enGuia) PantallaGuia(
                                biblioteca = biblioteca,
                                alReproducir = reproducir,
                                alVolver = { enGuia = false },
                                alVerPrograma = { canal, programa, lista ->
                                    ListaEnReproduccion.canales = lista
                                    startActivity(
                                        Intent(this@MainActivity, ReproductorActivity::class.java)
                                            .putExtra("canal", canal.id)
                                            .putExtra("desde", programa.inicio)
                                            .putExtra("hasta", programa.fin)
                                    )
                                }
                            ) else PantallaInicio(
                                biblioteca = biblioteca,
                                alVer = reproducir,
                                alGuia = { enGuia = true },
                                alActualizar = ::actualizar,
                                alSalir = {
                                    salir(null)
                                },
                                alPerfiles = { eligiendoPerfil = true },
                                alInstalarEnTv = { instalandoEnTv = true }
                            )
                        }
                    }
                    // Se abre por encima de cualquier pantalla.
                    if (conSesion && instalandoEnTv) {
                        PantallaInstalarEnTv(alVolver = { instalandoEnTv = false })
                    }
                    // Por encima de todo: la animación de arranque se desvanece al terminar y destapa
                    // lo que hay debajo. Hasta que termina, las teclas no llegan a la pantalla.
                    AnimatedVisibility(
                        visible = arrancando,
                        enter = EnterTransition.None,
                        exit = fadeOut(tween(350))
                    ) { Arranque(onListo = { terminarArranque() }) }
                }
            }
        }
    }

    // Cierra el arranque: al cumplirse DURACION_ARRANQUE, al terminar la animación o al tocar una tecla.
    internal fun terminarArranque() {
        // The timer, the animation's onListo and a key release can all call this. Only the first
        // call passes, because nothing sets arrancando back to true. So abrirPendiente and callar
        // run at most once per activity instance.
        if (!arrancando) return
        arrancando = false
        // Si el arranque se cortó antes de tiempo, el sonido todavía suena y se calla.
        if (SystemClock.uptimeMillis() - inicioArranque < DURACION_ARRANQUE - 200) SonidoArranque.callar()
        abrirPendiente()
    }

    // Durante el arranque toda tecla se consume y, al soltarla, apura el cierre.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!arrancando) return super.dispatchKeyEvent(event)
        // Only the release ends the startup, and both the press and the release return true. The
        // whole key stroke is swallowed, and the key that skips the animation is not also handled
        // by the screen underneath.
        if (event.action == KeyEvent.ACTION_UP) terminarArranque()
        return true
    }

    // El aviso llega como JSON en el extra "aviso"; se quita del intent para no mostrarlo de nuevo.
    private fun avisoDeNotificacion(intent: Intent?) {
        val enTexto = intent?.getStringExtra(Notificaciones.EXTRA_AVISO) ?: return
        // The extra is removed before parsing, so malformed JSON is dropped for good rather than
        // retried. Missing fields fall back to opt defaults: id 0, empty texts, tipo "aviso",
        // version 0.
        intent.removeExtra(Notificaciones.EXTRA_AVISO)
        val json = runCatching { JSONObject(enTexto) }.getOrNull() ?: return
        Avisos.desdeNotificacion(
            Aviso(
                id = json.optLong("id"),
                titulo = json.optString("titulo"),
                cuerpo = json.optString("cuerpo"),
                tipo = json.optString("tipo", "aviso"),
                version = json.optInt("version")
            )
        )
    }

    // El id del canal llega como extra "ver" o como link layeronetv://canal/<id>.
    // Se limpia el intent para no abrirlo dos veces.
    private fun canalPedido(intent: Intent?): String? {
        val desdeExtra = intent?.getStringExtra(VER)
        val desdeLink = intent?.data?.takeIf { it.scheme == InicioTv.ESQUEMA && it.host == "canal" }?.lastPathSegment
        intent?.removeExtra(VER)
        intent?.data = null
        // The extra wins over the link. Any data is cleared, even data whose scheme is not
        // layeronetv.
        return desdeExtra ?: desdeLink
    }

    // Abre el reproductor con el canal pendiente, una vez que hay sesión, perfil y el arranque terminó.
    private fun abrirPendiente() {
        val id = canalPendiente ?: return
        if (!conSesion || arrancando || Perfiles.hayQuePreguntar) return
        val lista = biblioteca.todos()
        // An id not in the catalogue leaves canalPendiente set. A later actualizar, elegirPerfil
        // or terminarArranque tries again.
        val canal = lista.find { it.id == id } ?: return
        // This is cleared before starting the player, so the channel is opened only once.
        canalPendiente = null
        ListaEnReproduccion.canales = lista
        startActivity(Intent(this, ReproductorActivity::class.java).putExtra("canal", canal.id))
    }

    internal fun elegirPerfil(p: Perfil) {
        // This is compared before elegir changes idActual. Unlocked channels are cleared only when
        // the profile really changes.
        val cambio = p.id != Perfiles.idActual
        Perfiles.elegir(p)
        eligiendoPerfil = false
        if (cambio) {
            biblioteca.desbloqueados.clear()
            actualizar()
        } else abrirPendiente()                // sin cambio de perfil, se abre el canal pendiente
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        avisarApertura(intent)
        quitarDownloader(intent)
        ingresarConVinculo(intent)
        avisoDeNotificacion(intent)
        // A new intent without a channel keeps whatever channel was already pending.
        canalPedido(intent)?.let { canalPendiente = it; abrirPendiente() }
        // Con la app ya abierta, el extra "abrir" cambia de sección sin reiniciar.
        when (intent.getStringExtra(ABRIR)) {
            GUIA -> enGuia = true
            INICIO -> enGuia = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("guia", enGuia)
    }

    override fun onStart() {
        super.onStart()
        avisarAppDeCelularEnTv()
        // La sesión se cerró mientras la app estaba en segundo plano.
        if (conSesion && !Sesion.activa) salir(null)
        if (conSesion) {
            Avisos.empezar(this)
            Actualizador.revisar(this)
        }
    }

    // Una sola vez: en un televisor con la app para celulares, se ofrece instalar la app de TV.
    private fun avisarAppDeCelularEnTv() {
        if (!Equipo.appDeCelularEnTv || avisoAppDeTv) return
        // The flag lives only in this instance and is not saved. The dialog is offered once per
        // instance even though onStart runs on every return.
        avisoAppDeTv = true
        AlertDialog.Builder(this)
            .setTitle("Esta es la app para celulares")
            .setMessage(
                "Estás en un televisor. La app para TV aparece en el inicio " +
                    "del televisor y se maneja con el control remoto.\n\n" +
                    "Tocá «Instalar la app para TV» y, cuando termine, desinstalá esta desde " +
                    "Configuración › Apps."
            )
            .setPositiveButton("Instalar la app para TV") { _, _ ->
                Actualizador.descargarEInstalar(this, tipo = "tv")
            }
            .setNegativeButton("Seguir con esta", null)
            .show()
    }

    override fun onStop() {
        // Si se sale a mitad del arranque, el sonido no sigue solo.
        SonidoArranque.callar()
        Avisos.detener(this)
        super.onStop()
    }

    // Valida el ingreso contra el portal y, si sale bien, guarda la sesión y carga el catálogo.
    internal fun ingresar(
        codigo: String,
        usuario: String,
        clave: String,
        alTerminar: (error: String?) -> Unit
    ) {
        lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) { consultarPortal(codigo, usuario, clave) }
                entrar(json, usuario)
                // A null error tells the screen that the login worked. A JSONException from entrar
                // lands in the generic branch below.
                alTerminar(null)
            } catch (e: ErrorPortal) {
                alTerminar(e.message)
            } catch (e: Exception) {
                alTerminar(e.message ?: "No se pudo ingresar")
            }
        }
    }

    // Si el link layeronetv trae el parámetro "i" con forma válida, se avisa la apertura en segundo plano.
    private fun avisarApertura(intent: Intent?) {
        val ser = runCatching {
            intent?.data?.takeIf { it.scheme == InicioTv.ESQUEMA }?.getQueryParameter("i")
        }.getOrNull() ?: return
        // The parameter is only sent when it is 12 to 40 lowercase letters or digits.
        if (!ser.matches(Regex("[a-z0-9]{12,40}"))) return
        lifecycleScope.launch(Dispatchers.IO) { notificarApertura(ser) }
    }

    // Lee el parámetro "quitar" del link layeronetv; no tiene otro efecto.
    private fun quitarDownloader(intent: Intent?) {
        val quitar = runCatching {
            intent?.data?.takeIf { it.scheme == InicioTv.ESQUEMA }?.getQueryParameter("quitar")
        }.getOrNull()
        if (quitar != "downloader") return
    }

    // Ingreso con vínculo: el código llega como extra "vinculo" o como link layeronetv://ingresar/<código>.
    // Sin sesión, se consulta el estado hasta 5 veces, cada 2 s; con "listo" se entra, y cualquier
    // otro estado que no sea "pendiente" corta los reintentos.
    private fun ingresarConVinculo(intent: Intent?) {
        val desdeLink = intent?.data?.takeIf { it.scheme == InicioTv.ESQUEMA && it.host == "ingresar" }
            ?.lastPathSegment
        if (intent == null) return
        // Data is cleared only for an ingresar link, so other layeronetv links remain for
        // canalPedido.
        if (desdeLink != null) intent.data = null
        val vinculo = intent.getStringExtra(VINCULO) ?: desdeLink ?: return
        intent.removeExtra(VINCULO)
        // With a session open, the link is still consumed but ignored.
        if (conSesion) return
        lifecycleScope.launch {
            // A network failure gives null and is treated like "pendiente". The 2 s delay also
            // follows the fifth attempt, so polling waits up to 10 s plus request time.
            repeat(5) {
                val json = runCatching {
                    withContext(Dispatchers.IO) { consultarVinculo(vinculo) }
                }.getOrNull()
                when (json?.optString("estado")) {
                    "listo" -> {
                        // This is checked again because the user may have logged in by hand while
                        // polling.
                        if (!conSesion && json != null) entrar(json, usuario = null)
                        return@launch
                    }
                    null, "pendiente" -> delay(2_000)
                    else -> return@launch
                }
            }
        }
    }

    // Toma el JSON de sesión (del portal o del vínculo) y arma esta instalación.
    // usuario = lo que se tipeó al ingresar; si viene null, el nombre de usuario se toma del JSON.
    private fun entrar(json: JSONObject, usuario: String?) {
        // "usuario" and "token" are required, and getJSONObject and getString throw if either is
        // missing. conSesion is set last, so the screen changes only after the catalogue is
        // loaded.
        val u = json.getJSONObject("usuario")
        // Empresa desde el JSON, solo si el código tiene tres dígitos.
        val ident = json.optString("codigo")
        if (ident.matches(Regex("\\d{3}"))) Sesion.usarEmpresa(ident, Portal.base)
        Sesion.abrir(json.getString("token"), Usuario(u.optString("nombre"), u.optString("usuario"), u.optString("rol")))
        biblioteca.usuarioRecordado = usuario ?: u.optString("usuario")
        biblioteca.cargar(json)
        motivoIngreso = null
        conSesion = true
        despuesDeIngresar(primeraVez = true)
    }

    // Lo que se dispara recién entrado: avisos, versión nueva, guías, permiso de notificaciones y
    // token de Firebase.
    private fun despuesDeIngresar(primeraVez: Boolean) {
        if (primeraVez) {
            Avisos.empezar(this)
            // This is the only call that passes alentarAlInicio; onStart calls revisar without it.
            Actualizador.revisar(this, alentarAlInicio = true)  // si hay versión nueva, se ofrece instalar
            lifecycleScope.launch {
                biblioteca.cargarGuias()
                publicarEnInicioTv()
            }
        }
        // Las notificaciones de aviso necesitan este permiso desde Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the answer is not read here.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // El token de Firebase se registra en segundo plano.
        Avisos.pedirTokenFirebase(this) { token ->
            lifecycleScope.launch(Dispatchers.IO) { registrarToken(token) }
        }
    }

    // Con sesión activa toca el portal: trae el catálogo fresco.
    private fun actualizar() {
        lifecycleScope.launch {
            try {
                biblioteca.actualizar()
                abrirPendiente()  // con catálogo al día, se abre el canal pendiente
                publicarEnInicioTv()
            } catch (e: ErrorPortal) {
                // Sin mensaje o con "Unauthenticated." se explica por qué se cerró la sesión.
                val sesionCaida = e.message == null || e.message.equals("Unauthenticated.", ignoreCase = true)
                val motivo = if (sesionCaida) "Pasaron más de 7 días sin usar la app: ingresá de nuevo." else e.message
                // The portal already rejected the token, so it is not told about the logout.
                salir(motivo, avisarAlPortal = false)
            }
        }
    }

    private fun salir(motivo: String?, avisarAlPortal: Boolean = true) {
        Sesion.cerrar(avisarAlPortal = avisarAlPortal)
        Avisos.alCerrarSesion()
        biblioteca.vaciar()
        // The reason is set before conSesion, so the login screen opens with the message already
        // in place.
        motivoIngreso = motivo
        conSesion = false
    }

    private fun publicarEnInicioTv() = Unit

    // El código de empresa que dejó una instalación anterior: viene en el catálogo guardado.
    private fun leerCodigoAnterior(): String? =
        runCatching { JSONObject(File(filesDir, "canales.json").readText()).optString("codigo") }.getOrNull()

    // Busca en la central el portal de la empresa y ahí ingresa; devuelve el JSON de la sesión.
    private fun consultarPortal(codigo: String, usuario: String, clave: String): JSONObject {
        Sesion.usarEmpresa(codigo, Portal.directorio(codigo).getString("servidor"))
        return Portal.ingresar(codigo, usuario, clave, Equipo.modelo())
    }

    private fun consultarVinculo(vinculo: String): JSONObject = Portal.estadoVinculo(vinculo)

    // Best-effort: si el portal no responde, la apertura no se informa.
    private fun notificarApertura(codigo: String) {
        runCatching { Portal.aperturaInstalacion(codigo) }
    }

    private fun registrarToken(token: String?) {
        runCatching { Portal.dispositivo(token, Equipo.modelo()) }
    }

    companion object {
        const val ABRIR = "abrir"
        const val DOWNLOADER = "com.esaba.downloader"
        // Tiempo tras el cual el arranque se cierra solo.
        const val DURACION_ARRANQUE = 5650L
        const val GUIA = "guia"
        const val INICIO = "inicio"
        const val VER = "ver"
        const val VINCULO = "vinculo"
    }
}
