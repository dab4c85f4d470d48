/*
 * Holds a single CastContext and CastPlayer for the whole process. conectar must succeed before
 * anything else works: until then castPlayer is null, transmitiendo is false and enviar does
 * nothing. The session listener reports the device name or null to the caller. enviado remembers
 * the last URL sent so that repeat requests are skipped; it is cleared when the session ends.
 */
package ar.com.prirario.tv.reproductor

import android.app.Activity
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.R
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.mediarouter.app.MediaRouteButton
import ar.com.prirario.tv.datos.Canal
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext

object Transmision {

    private var contexto: CastContext? = null
    private var castPlayer: CastPlayer? = null

    /**
     * Last URL loaded on the receiver, used to skip duplicate sends.
     */
    private var enviado: String? = null

    val transmitiendo: Boolean
        get() = castPlayer?.isCastSessionAvailable == true

    /**
     * Returns null if the route button cannot be set up, so callers must handle a missing button.
     */
    fun boton(a: Activity): View? = try {
        val botón = MediaRouteButton(ContextThemeWrapper(a, R.style.Theme_AppCompat))
        CastButtonFactory.setUpMediaRouteButton(a.applicationContext, botón)
        botón.contentDescription = "Transmitir a un televisor"
        botón
    } catch (e: Throwable) {
        null
    }

    fun conectar(a: Activity, alCambiar: (nombre: String?) -> Unit) {
        // Reuses the stored context; if the shared instance cannot be obtained, the method returns
        // silently.
        val ctx = contexto ?: try {
            CastContext.getSharedInstance(a.applicationContext)
        } catch (e: Throwable) {
            null
        } ?: return
        contexto = ctx
        val jugador = castPlayer ?: CastPlayer(ctx).also { castPlayer = it }
        // Each call replaces the listener, so only the latest alCambiar callback is notified.
        jugador.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() = alCambiar(nombre())
            override fun onCastSessionUnavailable() {
                enviado = null
                alCambiar(null)
            }
        })
        // The listener fires only on changes, so a session that is already running is reported
        // here.
        if (transmitiendo) alCambiar(nombre())
    }

    /**
     * Falls back to a generic label when the device has no name available.
     */
    private fun nombre(): String = contexto?.sessionManager?.currentCastSession?.castDevice?.friendlyName
        ?: "el televisor"

    fun enviar(canal: Canal, url: String = canal.url, diferido: Boolean = false) {
        val jugador = castPlayer ?: return
        // The same URL is sent again only when the player is idle, for example after the stream
        // ended or failed.
        if (url == enviado && jugador.playbackState != Player.STATE_IDLE) return
        enviado = url

        // The type comes from the path with its query removed: "x.MPD?t=1" becomes "x.mpd" and
        // maps to DASH; any other suffix is treated as HLS.
        val mime = when {
            url.substringBefore('?').lowercase().endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            url.substringBefore('?').lowercase().endsWith(".mp4") -> MimeTypes.VIDEO_MP4
            url.substringBefore('?').lowercase().endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            else -> MimeTypes.APPLICATION_M3U8
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(canal.nombre)
            .setSubtitle(canal.grupo)
            .also { m -> if (canal.logo.isNotEmpty()) m.setArtworkUri(Uri.parse(canal.logo)) }
            .build()
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mime)
            .setMediaMetadata(metadata)
            .build()
        // When diferido is set, playback starts at position 0 instead of the item's default
        // position.
        if (diferido) jugador.setMediaItem(item, 0L) else jugador.setMediaItem(item)
        jugador.prepare()
        jugador.play()
    }

    /**
     * Only the listener is removed; the CastPlayer and context are kept for later reuse.
     */
    fun desconectar() {
        castPlayer?.setSessionAvailabilityListener(null)
    }
}
