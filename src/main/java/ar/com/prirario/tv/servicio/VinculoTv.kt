package ar.com.prirario.tv.servicio

/** Vínculo en curso con un televisor: se termina con el código que muestra la tele. */
interface VinculoTv : AutoCloseable {
    /** Confirma el código; si no coincide tira [CodigoIncorrecto] y se puede volver a probar. */
    fun terminar(codigo: String)

    override fun close()
}

/** El código tipeado no es el que muestra el televisor. */
class CodigoIncorrecto : Exception("El código no coincide con el que muestra el televisor.")
