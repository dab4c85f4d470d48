/*
 * Builds the player's options dialog: audio, subtitle and video-quality track choices, picture
 * format, screen orientation and, when a floating-window callback is given and nothing is being
 * cast, a floating-window entry. Track lists open Media3's TrackSelectionDialogBuilder. When an
 * audio or subtitle dialog closes, the chosen language, or "no" for disabled subtitles, is stored
 * in Biblioteca, and the companion's preferencias rebuilds the player's TrackSelectionParameters
 * from those stored values. Format and orientation are read and saved through Opciones; format
 * goes straight to the PlayerView, while orientation is left to the alCambiarOrientacion callback.
 */
package ar.com.prirario.tv.reproductor

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import ar.com.prirario.tv.datos.Biblioteca

/**
 * A null ventanaFlotante hides the floating-window entry; the other callbacks are always offered.
 */
class MenuOpciones(
    private val pantalla: Activity,
    private val player: ExoPlayer,
    private val biblioteca: Biblioteca,
    private val vista: PlayerView,
    private val alCambiarOrientacion: () -> Unit,
    private val ventanaFlotante: (() -> Unit)?,
) {
    /**
     * Labels are rebuilt from the saved values on every call, so they show the current state;
     * first throws if a saved value is missing from FORMATOS or ORIENTACIONES.
     */
    fun mostrar() {
        val actual = Opciones.formato(pantalla)
        val formato = Opciones.FORMATOS.first { it.first == actual }
        val orientacion = Opciones.orientacion(pantalla)
        val etiqueta = Opciones.ORIENTACIONES.first { it.first == orientacion }

        // Each label is paired with its action so that the index setItems reports maps back to the
        // same entry.
        val opciones = mutableListOf<Pair<String, () -> Unit>>(
            "Audio" to { pistas(C.TRACK_TYPE_AUDIO, "Audio", "Este canal tiene un solo audio.") },
            "Subtítulos" to { pistas(C.TRACK_TYPE_TEXT, "Subtítulos", "Este canal no tiene subtítulos.") },
            "Calidad de imagen" to {
                pistas(C.TRACK_TYPE_VIDEO, "Calidad de imagen", "Este canal tiene una sola calidad.")
            },
            "Formato de imagen: ${formato.second}" to { elegirFormato() },
        )
        opciones += "Orientación: ${etiqueta.second}" to { elegirOrientacion() }
        // The floating-window entry is hidden while a cast session is active.
        if (ventanaFlotante != null && !Transmision.transmitiendo) {
            opciones += "Ventana flotante" to { ventanaFlotante() }
        }

        AlertDialog.Builder(pantalla)
            .setTitle("Opciones")
            .setItems(opciones.map { it.first }.toTypedArray()) { _, i -> opciones[i].second() }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    @Suppress("DEPRECATION")
    private fun pistas(tipo: Int, titulo: String, sinOpciones: String) {
        // During casting, the receiver handles track choice, so no local dialog is opened.
        if (Transmision.transmitiendo) {
            Toast.makeText(
                pantalla,
                "Mientras se transmite a un televisor, se elige en el televisor.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Counts tracks rather than groups: two audio groups of one track each give 2, which is
        // enough to show the dialog.
        val cantidad = player.currentTracks.groups
            .filter { it.type == tipo }
            .sumOf { it.length }
        // Subtitles need only one track, since turning them off is also a choice; audio and video
        // need at least two. For example, one subtitle track gives 1 > 0, so the dialog opens.
        if (cantidad <= if (tipo == C.TRACK_TYPE_TEXT) 0 else 1) {
            Toast.makeText(pantalla, sinOpciones, Toast.LENGTH_SHORT).show()
            return
        }
        val dialogo = TrackSelectionDialogBuilder(pantalla, titulo, player, tipo)
            .setShowDisableOption(tipo == C.TRACK_TYPE_TEXT)
            .setAllowAdaptiveSelections(tipo == C.TRACK_TYPE_VIDEO)
            .build()
        // Only audio and subtitle choices are remembered; video quality is not saved.
        if (tipo != C.TRACK_TYPE_VIDEO) {
            dialogo.setOnDismissListener { recordarPista(tipo) }
        }
        dialogo.show()
    }

    @Suppress("DEPRECATION")
    private fun recordarPista(tipo: Int) {
        val parametros = player.trackSelectionParameters
        val clave = if (tipo == C.TRACK_TYPE_AUDIO) "audio" else "texto"
        if (tipo == C.TRACK_TYPE_TEXT && C.TRACK_TYPE_TEXT in parametros.disabledTrackTypes) {
            biblioteca.guardarPreferencia(clave, "no")
        } else {
            val idioma = parametros.overrides.values
                .firstOrNull { it.type == tipo }
                ?.let { if (it.trackIndices.isNotEmpty()) it.mediaTrackGroup.getFormat(it.trackIndices[0]).language else null }
                ?: player.currentTracks.groups
                    .firstOrNull { it.type == tipo && it.isSelected }
                    ?.let { grupo ->
                        (0 until grupo.length)
                            .firstOrNull { grupo.isTrackSelected(it) }
                            ?.let { grupo.getTrackFormat(it).language }
                    }
            if (idioma != null) biblioteca.guardarPreferencia(clave, idioma)
        }
        // Reapplies the stored preferences on top of the current parameters, so overrides set by
        // the dialog stay in place.
        player.trackSelectionParameters = preferencias(biblioteca, player.trackSelectionParameters)
    }

    private fun elegirFormato() {
        // If the saved format is not found, the index is -1 and no item starts checked.
        val actual = Opciones.FORMATOS.indexOfFirst { it.first == Opciones.formato(pantalla) }
        AlertDialog.Builder(pantalla)
            .setTitle("Formato de imagen")
            .setSingleChoiceItems(
                Opciones.FORMATOS.map { "${it.second} · ${it.third}" }.toTypedArray(),
                actual,
            ) { dialogo, elegido ->
                Opciones.guardarFormato(pantalla, Opciones.FORMATOS[elegido].first)
                // Saving alone does not change the visible view, so the resize mode is applied
                // here too.
                vista.resizeMode = Opciones.FORMATOS[elegido].first
                dialogo.dismiss()
            }
            .show()
    }

    private fun elegirOrientacion() {
        val actual = Opciones.ORIENTACIONES.indexOfFirst { it.first == Opciones.orientacion(pantalla) }
        AlertDialog.Builder(pantalla)
            .setTitle("Orientación de la pantalla")
            .setSingleChoiceItems(Opciones.ORIENTACIONES.map { it.second }.toTypedArray(), actual) { dialogo, elegido ->
                Opciones.guardarOrientacion(pantalla, Opciones.ORIENTACIONES[elegido].first)
                // Orientation is applied by the caller through this callback.
                alCambiarOrientacion()
                dialogo.dismiss()
            }
            .show()
    }

    companion object {
        @Suppress("DEPRECATION")
        fun preferencias(biblioteca: Biblioteca, p: TrackSelectionParameters): TrackSelectionParameters {
            val parametros = p.buildUpon()
            biblioteca.preferencia("audio")?.let { parametros.setPreferredAudioLanguage(it) }
            when (val texto = biblioteca.preferencia("texto")) {
                null -> Unit
                "no" -> parametros.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                else -> parametros.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage(texto)
            }
            return parametros.build()
        }
    }
}
