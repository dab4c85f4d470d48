package ar.com.prirario.tv.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import ar.com.prirario.tv.datos.Perfil
import ar.com.prirario.tv.datos.Portal
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pedidos al portal de la pantalla de perfiles; corren fuera del hilo principal. */

internal fun verificarPin(pin: String): Boolean = Portal.verificarPin(pin)

/** Crea (sin `base`) o edita un perfil y, si hace falta, sube o quita su foto. */
internal fun guardarPerfil(
    base: Perfil?, nombre: String, color: String, infantil: Boolean, avatar: String,
    pin: String, foto: ByteArray?, quitarFoto: Boolean,
) {
    val clave = pin.ifEmpty { null }
    val id = if (base == null) Portal.crearPerfil(nombre.trim(), color, infantil, avatar).getLong("id")
    else base.id.also { Portal.guardarPerfil(it, nombre.trim(), color, infantil, avatar, clave) }
    if (foto != null) Portal.fotoPerfil(id, foto, clave)
    else if (quitarFoto) Portal.fotoPerfil(id, null, clave)
}

internal fun borrarPerfil(perfil: Perfil, pin: String) = Portal.borrarPerfil(perfil.id, pin.ifEmpty { null })

/** Lee la imagen elegida y la deja como JPEG de 512 px como mucho, lista para subir. */
internal suspend fun cargarFoto(
    c: Context, uri: Uri,
    alFoto: (ByteArray) -> Unit, alVistaPrevia: (Uri) -> Unit,
    alQuitar: (Boolean) -> Unit, alError: (String?) -> Unit,
) {
    val jpeg = withContext(Dispatchers.IO) {
        runCatching {
            val original = c.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
            val escala = minOf(1f, 512f / maxOf(original.width, original.height))
            val chica = Bitmap.createScaledBitmap(original, maxOf(1, (original.width * escala).toInt()),
                maxOf(1, (original.height * escala).toInt()), true)
            ByteArrayOutputStream().also { chica.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }.getOrNull()
    }
    if (jpeg == null) { alError("No se pudo leer la foto."); return }
    alFoto(jpeg); alVistaPrevia(uri); alQuitar(false); alError(null)
}
