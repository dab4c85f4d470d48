package ar.com.prirario.tv.servicio

/**
 * Control del televisor: estado para leer y acciones de alto nivel ([tecla], [texto], [abrir]).
 */
interface ControlTv : AutoCloseable {
    /** Estado de diagnóstico del televisor. */
    val diagnostico: String
    /** Historial de eventos del televisor. */
    val historial: String
    /** App en primer plano. */
    val appActual: String
    /** Modelo del televisor. */
    val modelo: String
    /** ¿Está abierta la conexión? */
    val abierto: Boolean

    /** Momento del último aviso; 0 si no hubo. */
    val ultimoAviso: Long

    /** Motivo con el que se cortó la última conexión. */
    val motivoCorte: String?

    /** Acción: una tecla del control remoto, por código. */
    fun tecla(codigo: Int)

    /** Acción: texto en el campo enfocado. */
    @Throws(InterruptedException::class)
    fun texto(t: String)

    /** Acción: abrir un destino por enlace. */
    fun abrir(enlace: String)

    /**
     * Redeclared without a checked exception, so Java callers of close() need not catch Exception.
     * As an AutoCloseable, an implementation can be wrapped in use { }.
     */
    override fun close()
}
