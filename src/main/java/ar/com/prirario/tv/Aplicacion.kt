package ar.com.prirario.tv

import android.app.Application
import ar.com.prirario.tv.datos.Equipo
import ar.com.prirario.tv.servicio.Cierres

/** Arranque del proceso: reportes de cierres y detección del equipo, una sola vez. */
class Aplicacion : Application() {
    override fun onCreate() {
        super.onCreate()
        Cierres.instalar(this)
        Equipo.iniciar(this)
    }
}
