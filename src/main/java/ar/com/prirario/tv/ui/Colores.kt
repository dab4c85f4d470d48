package ar.com.prirario.tv.ui

import androidx.compose.ui.graphics.Color
import ar.com.prirario.tv.datos.Marca

/**
 * Paleta de la interfaz: capas de fondo, materiales de vidrio, tintas y
 * acentos.
 */
object Colores {
    // --- Capas -------------------------------------------------------
    /** Fondo base. */
    val l0 = Color(0xFF070B10)
    /** Primera capa translúcida sobre el fondo. */
    val l1 = Color(0x75141E28)
    /** Segunda capa: blanco muy tenue. */
    val l2 = Color(0x17FFFFFF)
    /** Tercera capa: blanco tenue. */
    val l3 = Color(0x29FFFFFF)
    /** Aristas de las superficies; ver [borde] para el filete de luz. */
    val filete = Color(0x24FFFFFF)

    // --- Materiales de vidrio ----------------------------------------
    /** Vidrio de las ventanas; también es la superficie del tema. */
    val ventana = Color(0xF2141E28)
    /** Material transparente. */
    val hueco = Color.Transparent
    /** Filete de luz de los estratos de vidrio. */
    val borde = Color(0x1FFFFFFF)

    // --- Texto -------------------------------------------------------
    val tinta = Color(0xFFF4F7FA)
    /**
     * Secondary text color. The theme uses it as onSurfaceVariant, so text on surfaceVariant (l2)
     * is drawn in it.
     */
    val tintaTenue = Color(0xFFB4C0CC)
    /**
     * Dimmer than tintaTenue, with every channel lower, so it ranks below it in emphasis.
     */
    val tintaApagada = Color(0xFF9AA7B4)

    // --- Acentos -----------------------------------------------------
    /** Color de la marca actual; se lee en cada acceso. */
    val marca get() = Color(Marca.actual.color)
    /** Foco de navegación. */
    val foco = Color(0xFF7FB2FF)
    /** Advertencia; también es el color de error del tema. */
    val atencion = Color(0xFFF0B44C)
    /** Estado logrado. */
    val bien = Color(0xFF3CC08C)
}
