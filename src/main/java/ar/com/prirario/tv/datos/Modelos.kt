package ar.com.prirario.tv.datos

/** Aviso del portal: mensaje del servicio o versión nueva (tipo "version"). */
data class Aviso(val id: Long, val titulo: String, val cuerpo: String, val tipo: String, val version: Int)

/** Usuario de la sesión. */
data class Usuario(val nombre: String, val usuario: String, val rol: String)

/** Fuente de canales (lista y guía). */
data class Fuente(val id: String, val nombre: String, val epg: String)

/** Programa de la guía: inicio y fin en ms, título y géneros. */
data class Programa(val inicio: Long, val fin: Long, val titulo: String, val generos: String)

/** Último canal visto en otro equipo de la cuenta. */
data class UltimoRemoto(val canalId: String, val equipo: String, val cuando: Long)

/** Lista de canales que recorre el reproductor con canal arriba/abajo. */
object ListaEnReproduccion {
    @Volatile
    var canales: List<Canal> = emptyList()
}

/** Cálculos sobre la guía de un canal. */
object Guia {
    /** El programa al aire en `ahora` y el que le sigue. */
    fun ahoraYDespues(programas: List<Programa>?, ahora: Long): Pair<Programa?, Programa?> {
        val lista = programas.orEmpty().sortedBy { it.inicio }
        val actual = lista.firstOrNull { it.inicio <= ahora && it.fin > ahora }
        return actual to lista.firstOrNull { it.inicio >= (actual?.fin ?: ahora) }
    }
}
