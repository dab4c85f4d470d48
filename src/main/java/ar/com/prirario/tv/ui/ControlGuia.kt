package ar.com.prirario.tv.ui

/**
 * Estado de foco de la guía, usado para decidir qué hace el botón Atrás.
 */
class ControlGuia {
    var enControles = false
    internal var irAControles: () -> Unit = {}

    /** `true` si la guía se consumió el "atrás" (lleva el foco a los controles); `false` si lo deja pasar. */
    fun atras(): Boolean = if (enControles) {
        // Already on the controls: the back press is not consumed, so it passes on.
        false
    } else {
        irAControles(); true
    }
}
