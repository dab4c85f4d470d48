package ar.com.prirario.tv.reproductor

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import ar.com.prirario.tv.MainActivity
import ar.com.prirario.tv.R
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Guia
import ar.com.prirario.tv.datos.ListaEnReproduccion
import ar.com.prirario.tv.datos.Portal
import ar.com.prirario.tv.servicio.Cierres
import ar.com.prirario.tv.ui.horario
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

/**
 * Reproductor: el canal del extra "canal" (de [ListaEnReproduccion]) en vivo, o un programa de su
 * grabación entre los extras "desde" y "hasta" (ms). Canal arriba/abajo recorre la lista.
 */
class ReproductorActivity : AppCompatActivity() {

    private lateinit var biblioteca: Biblioteca
    private lateinit var player: ExoPlayer
    private lateinit var vista: PlayerView
    private lateinit var titulo: TextView
    private lateinit var aviso: TextView
    private lateinit var favorito: Button
    private lateinit var alVivo: Button
    private val principal = Handler(Looper.getMainLooper())
    private var lista: List<Canal> = emptyList()
    private var canal: Canal? = null
    private var url = ""
    private var desde = 0L
    private var hasta = 0L
    // Reportes al portal: cuánto tardó en arrancar y los cortes mientras se mira.
    private var pedido = 0L
    private var arranco = false
    private var cortes = 0
    private var cortesMs = 0L
    private var corteDesde = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biblioteca = Biblioteca.de(this)
        lista = ListaEnReproduccion.canales
        player = ExoPlayer.Builder(this).build()
        player.trackSelectionParameters = MenuOpciones.preferencias(biblioteca, player.trackSelectionParameters)
        player.addListener(escucha)
        vista = PlayerView(this).apply {
            this.player = this@ReproductorActivity.player
            resizeMode = Opciones.formato(this@ReproductorActivity)
            setBackgroundColor(Color.BLACK)
        }
        requestedOrientation = Opciones.orientacion(this)
        titulo = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 16f
            setBackgroundResource(R.drawable.panel_reproductor); setPadding(32, 20, 32, 20)
        }
        aviso = TextView(this).apply { setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER; visibility = View.GONE }
        val barra = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.panel_reproductor)
        }
        fun boton(texto: String, icono: Int?, accion: () -> Unit) = Button(this).apply {
            text = texto; setTextColor(Color.WHITE); isAllCaps = false
            setBackgroundResource(R.drawable.boton_reproductor)
            if (icono != null) setCompoundDrawablesWithIntrinsicBounds(icono, 0, 0, 0)
            setOnClickListener { accion() }
            barra.addView(this, LinearLayout.LayoutParams(-2, -2).apply { setMargins(8, 8, 8, 8) })
        }
        boton("Anterior", null) { cambiarCanal(-1) }
        boton("Siguiente", null) { cambiarCanal(1) }
        boton("Opciones", R.drawable.ic_opciones) { menu().mostrar() }
        boton("Guía", R.drawable.ic_guia) { irALaGuia() }
        boton("Info", R.drawable.ic_info) { mostrarInfo() }
        favorito = boton("Favorito", null) { alternarFavorito() }
        alVivo = boton("En vivo", R.drawable.ic_frente) { canal?.let { mostrar(it, 0L, 0L) } }
        Transmision.boton(this)?.let { barra.addView(it) }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(vista, FrameLayout.LayoutParams(-1, -1))
            addView(aviso, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            addView(titulo, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            addView(barra, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
        val id = intent.getStringExtra("canal")
        val elegido = lista.find { it.id == id } ?: biblioteca.todos().find { it.id == id }
        if (elegido == null) { finish(); return }
        if (lista.none { it.id == elegido.id }) lista = listOf(elegido)
        mostrar(elegido, intent.getLongExtra("desde", 0L), intent.getLongExtra("hasta", 0L))
    }

    private fun menu() = MenuOpciones(this, player, biblioteca, vista,
        alCambiarOrientacion = { requestedOrientation = Opciones.orientacion(this) },
        ventanaFlotante = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            ({ enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }) else null)

    /** Muestra un canal; si su grupo pide PIN, primero lo pide. */
    private fun mostrar(c: Canal, desde: Long, hasta: Long) {
        if (biblioteca.pidePin(c)) pedirPin(c) { reproducir(c, desde, hasta) } else reproducir(c, desde, hasta)
    }

    private fun reproducir(c: Canal, desde: Long, hasta: Long) {
        if (canal != null) terminarReporte()
        canal = c; this.desde = desde; this.hasta = hasta
        // La grabación se pide con el inicio y el fin del programa en segundos.
        url = if (desde > 0 && c.dvr) "${c.dvrBase}?inicio=${desde / 1000}&fin=${hasta / 1000}" else c.url
        biblioteca.ultimoCanal = c.id
        biblioteca.ultimoCanalCuando = System.currentTimeMillis()
        aviso.visibility = View.GONE
        alVivo.visibility = if (desde > 0) View.VISIBLE else View.GONE
        pintarTitulo(); pintarFavorito()
        arranco = false; cortes = 0; cortesMs = 0L; pedido = SystemClock.elapsedRealtime()
        val datos = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        if (c.userAgent.isNotEmpty()) datos.setUserAgent(c.userAgent)
        if (c.referer.isNotEmpty()) datos.setDefaultRequestProperties(mapOf("Referer" to c.referer))
        val item = MediaItem.Builder().setUri(url)
            .also { if (url.substringBefore('?').endsWith(".m3u8") || desde > 0) it.setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        player.setMediaSource(DefaultMediaSourceFactory(this).setDataSourceFactory(datos).createMediaSource(item))
        player.prepare()
        if (Transmision.transmitiendo) {
            Transmision.enviar(c, url, diferido = desde > 0)
        } else player.play()
    }

    private val escucha = object : Player.Listener {
        override fun onPlaybackStateChanged(estado: Int) {
            val c = canal ?: return
            val ahora = SystemClock.elapsedRealtime()
            when (estado) {
                Player.STATE_READY -> if (!arranco) {
                    arranco = true
                    val ms = ahora - pedido
                    thread { runCatching { Portal.viendo(c.id, Portal.equipo(), arranqueMs = ms) } }
                } else if (corteDesde > 0) {
                    cortes++; cortesMs += ahora - corteDesde; corteDesde = 0L
                }
                Player.STATE_BUFFERING -> if (arranco) corteDesde = ahora
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val c = canal ?: return
            aviso.text = "No se pudo reproducir ${c.nombre}. Probá otro canal o volvé a intentar más tarde."
            aviso.visibility = View.VISIBLE
            val detalle = "${error.errorCodeName}: ${error.message.orEmpty()}"
            thread { Portal.falla(c.id, detalle) }
            Cierres.informar(this@ReproductorActivity, "reproduccion", "El video no arrancó: $detalle", error, c.id)
        }
    }

    /** Cierra el reporte del canal que se estaba viendo: los cortes, si hubo, y el fin. */
    private fun terminarReporte() {
        val c = canal ?: return
        val (n, ms) = cortes to cortesMs
        thread {
            if (n > 0) runCatching { Portal.viendo(c.id, Portal.equipo(), cortes = n, cortesMs = ms) }
            Portal.dejoDeVer()
        }
    }

    private fun cambiarCanal(paso: Int) {
        val actual = lista.indexOfFirst { it.id == canal?.id }
        if (lista.isEmpty() || actual < 0) return
        mostrar(lista[(actual + paso + lista.size) % lista.size], 0L, 0L)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_CHANNEL_UP -> { cambiarCanal(1); true }
        KeyEvent.KEYCODE_CHANNEL_DOWN -> { cambiarCanal(-1); true }
        else -> super.onKeyDown(keyCode, event)
    }

    private fun pedirPin(c: Canal, alAbrir: () -> Unit) {
        val campo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        AlertDialog.Builder(this)
            .setTitle("${c.nombre} pide el PIN")
            .setMessage("El grupo ${c.grupo} tiene control parental.")
            .setView(campo)
            .setPositiveButton("Ver") { _, _ ->
                val pin = campo.text.toString()
                thread {
                    val ok = runCatching { Portal.verificarPin(pin) }.getOrDefault(false)
                    principal.post {
                        if (ok) { biblioteca.desbloqueados += c.grupo; alAbrir() }
                        else {
                            aviso.text = "PIN incorrecto."; aviso.visibility = View.VISIBLE
                            pedirPin(c, alAbrir)
                        }
                    }
                }
            }
            .setNegativeButton("Cancelar") { _, _ -> if (canal == null) finish() }
            .setOnCancelListener { if (canal == null) finish() }
            .show()
    }

    private fun pintarTitulo() {
        val c = canal ?: return
        val programa = Guia.ahoraYDespues(biblioteca.programasDe(c), if (desde > 0) desde else System.currentTimeMillis()).first
        titulo.text = "${c.numero} · ${c.nombre}" + (programa?.let { " · ${it.titulo} (${horario(it)})" } ?: "") +
            (if (desde > 0) " · grabado" else "")
    }

    private fun pintarFavorito() {
        favorito.text = if (canal?.id in biblioteca.favoritos.value) "★ Favorito" else "☆ Favorito"
    }

    private fun alternarFavorito() {
        val c = canal ?: return
        lifecycleScope.launch { biblioteca.alternarFavorito(c.id); pintarFavorito() }
    }

    private fun mostrarInfo() {
        val c = canal ?: return
        val (ahora, despues) = Guia.ahoraYDespues(biblioteca.programasDe(c), System.currentTimeMillis())
        AlertDialog.Builder(this)
            .setTitle("${c.numero} · ${c.nombre}")
            .setMessage(
                (ahora?.let { "Ahora: ${it.titulo} (${horario(it)})\n${it.generos}" } ?: "Sin guía para este canal.") +
                    (despues?.let { "\n\nDespués: ${it.titulo} (${horario(it)})" } ?: "")
            )
            .setPositiveButton("Cerrar", null)
            .show()
    }

    private fun irALaGuia() {
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.ABRIR, MainActivity.GUIA)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Al conectarse un televisor se le manda lo que se está viendo y acá se pausa.
        Transmision.conectar(this) { nombre ->
            val c = canal ?: return@conectar
            if (nombre != null) {
                Transmision.enviar(c, url, diferido = desde > 0)
                player.pause()
                aviso.text = "Transmitiendo a $nombre"; aviso.visibility = View.VISIBLE
            } else {
                aviso.visibility = View.GONE
                player.play()
            }
        }
    }

    override fun onStop() {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode)) player.pause()
        super.onStop()
    }

    override fun onDestroy() {
        if (canal != null) terminarReporte()
        Transmision.desconectar()
        player.release()
        super.onDestroy()
    }
}
