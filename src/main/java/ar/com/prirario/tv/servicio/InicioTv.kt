package ar.com.prirario.tv.servicio

import android.content.Context
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Programa

/**
 * "Canales en el Inicio" del Android TV. Por ahora [publicar] no publica nada.
 */
object InicioTv {

    /** Esquema propio de los enlaces de la app. */
    const val ESQUEMA = "layeronetv"

    /**
     * Publica los canales en el Inicio del televisor. Queda vacía: no toca nada del launcher.
     */
    fun publicar(ctx: Context, canales: List<Canal>, favoritos: Set<String>, guia: Map<String, List<Programa>>) {
        // no se toca la fila del launcher.
    }
}
