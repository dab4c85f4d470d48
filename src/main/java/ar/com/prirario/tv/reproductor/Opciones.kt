package ar.com.prirario.tv.reproductor

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.media3.ui.AspectRatioFrameLayout

/** Preferencias de pantalla del reproductor: formato de imagen y orientación, guardadas en el equipo. */
object Opciones {
    /** Modo de PlayerView, nombre y explicación. */
    val FORMATOS = listOf(
        Triple(AspectRatioFrameLayout.RESIZE_MODE_FIT, "Original", "toda la imagen, con bordes"),
        Triple(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, "Llenar", "sin bordes, recorta lo que sobra"),
        Triple(AspectRatioFrameLayout.RESIZE_MODE_FILL, "Estirar", "ocupa toda la pantalla, deforma"),
    )
    val ORIENTACIONES = listOf(
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to "Horizontal",
        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR to "Girar con el equipo",
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT to "Vertical",
    )

    private fun prefs(c: Context) = c.getSharedPreferences("reproductor", Context.MODE_PRIVATE)

    /** Siempre uno de [FORMATOS]. */
    fun formato(c: Context): Int =
        prefs(c).getInt("formato", FORMATOS[0].first).takeIf { v -> FORMATOS.any { it.first == v } } ?: FORMATOS[0].first

    fun guardarFormato(c: Context, formato: Int) = prefs(c).edit().putInt("formato", formato).apply()

    /** Siempre una de [ORIENTACIONES]. */
    fun orientacion(c: Context): Int =
        prefs(c).getInt("orientacion", ORIENTACIONES[0].first).takeIf { v -> ORIENTACIONES.any { it.first == v } }
            ?: ORIENTACIONES[0].first

    fun guardarOrientacion(c: Context, orientacion: Int) = prefs(c).edit().putInt("orientacion", orientacion).apply()
}
