package ar.com.prirario.tv.datos

/**
 * dvrVentana defaults to 86400 s, which is 24 hours. A plain channel starts with neither sinSenal
 * nor dvr set.
 */
data class Canal(
    val id: String,
    val fuenteId: String,
    val numero: Int,
    val nombre: String,
    val url: String,
    val grupo: String,
    val logo: String = "",
    val tvgId: String = "",
    val userAgent: String = "",
    val referer: String = "",
    /** Marcado cuando la fuente no responde. */
    val sinSenal: Boolean = false,
    /** True si el canal tiene grabación disponible. */
    val dvr: Boolean = false,
    /** Epoch (s) del primer segmento aún disponible. */
    val dvrDesde: Long = 0,
    /** Ventana de grabación máxima (s). */
    val dvrVentana: Long = 86400,
    /** Base del último archivo grabado. */
    val dvrBase: String = "",
)
