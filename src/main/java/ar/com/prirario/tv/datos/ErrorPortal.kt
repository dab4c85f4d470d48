/*
 * Defines an IOException that also carries an integer code beside its message.
 */
package ar.com.prirario.tv.datos

import java.io.IOException

/**
 * Code that catches IOException can read codigo after casting to ErrorPortal.
 */
class ErrorPortal(val codigo: Int, mensaje: String) : IOException(mensaje)
