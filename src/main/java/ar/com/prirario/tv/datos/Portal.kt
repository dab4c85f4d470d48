package ar.com.prirario.tv.datos

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP del portal.
 */
object Portal {
    /**
     * The trailing '/' is trimmed because every path starts with '/'.
     */
    val central = (System.getProperty("portal") ?: "https://portal.example").trimEnd('/')

    /**
     * Base de las llamadas al portal; por defecto, la central.
     * @Volatile porque se lee desde varios hilos.
     */
    @Volatile
    var base: String = central
        /**
         * Only code in this module can repoint `base`.
         */
        internal set


    /** Resuelve dónde vive el portal de una organización por su código, en la central. */
    fun directorio(codigo: String): JSONObject =
        pedir("GET", "/api/directorio/$codigo", token = null, raiz = central)

    /** Ingresa usuario y clave. */
    fun ingresar(codigo: String, usuario: String, clave: String, modelo: String): JSONObject =
        pedir(
            "POST", "/api/ingresar",
            JSONObject()
                .put("codigo", codigo).put("usuario", usuario)
                .put("clave", clave).put("modelo", modelo)
                .put("apk_version", 67),
        )

    /** Lista de canales. */
    fun canales(): JSONObject = pedir("GET", "/api/canales")

    /** Guía completa del portal. */
    fun guia(): JSONObject = pedir("GET", "/api/guia")


    /** Avisa al portal qué canal se está viendo, con el tiempo de arranque y los cortes. */
    fun viendo(canalId: String, equipo: String, arranqueMs: Long? = null, cortes: Int = 0, cortesMs: Long = 0) {
        // `toLong()` throws on a non-numeric id before any request is made.
        val obj = JSONObject().put("canal_id", canalId.toLong()).put("equipo", equipo)
        // When there is no start time the key is left out, not sent as null.
        if (arranqueMs != null) obj.put("arranque_ms", arranqueMs)

        pedir("POST", "/api/viendo", obj.put("cortes", cortes).put("cortes_ms", cortesMs))
    }


    /** La guía condicional al portal. Devuelve la etiqueta y, si cambió, la guía NUEVA. */
    fun guiaSiCambio(etiqueta: String?): Pair<String?, JSONObject?> {
        // Sends the same headers as `pedir` except X-App. A non-2xx reply throws without reading
        // the error body.
        val pedido = URL("$base/api/guia").openConnection() as HttpURLConnection
        pedido.apply {
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "CanalTV/1 (Android)")
            Sesion.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (Perfiles.idActual > 0)
                setRequestProperty("X-Perfil", Perfiles.idActual.toString())
            // With no tag the request is unconditional, so the full guide comes back.
            if (!etiqueta.isNullOrEmpty()) setRequestProperty("If-None-Match", etiqueta)
        }
        return try {
            val codigo = pedido.responseCode

            // A 304 returns the caller's own tag and a null guide, meaning the copy it already has
            // is still current.
            if (codigo == 304) Pair(etiqueta, null)
            else if (codigo !in 200..299) throw ErrorPortal(codigo, "El portal respondió HTTP $codigo")
            else {
                // This may be null if the server sends no ETag. The next call is then
                // unconditional.
                val etiquetaNueva = pedido.getHeaderField("ETag")
                val guia = pedido.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                Pair(etiquetaNueva, JSONObject(guia))
            }
        } finally {
            pedido.disconnect()
        }
    }


    /** Plataforma y modelo del equipo. */
    fun equipo(): String = "${Equipo.plataforma()} · ${Equipo.modelo()}"

    /** Un canal no se pudo reproducir: se avisa al portal. */
    fun falla(canalId: String, error: String): Result<JSONObject> = runCatching {
        // Inside `runCatching`, a bad id, a network error or an HTTP error all become a failed
        // Result.
        pedir(
            "POST", "/api/falla",
            JSONObject().put("canal_id", canalId.toLong()).put("error", error.take(250))
                .put("equipo", equipo()),
        )
    }

    /** Inicia la vinculación del equipo. */
    fun vincular(modelo: String): JSONObject =
        pedir("POST", "/api/vincular", JSONObject().put("modelo", modelo), token = null)

    /** Estado de una vinculación. */
    fun estadoVinculo(codigo: String): JSONObject =
        pedir("GET", "/api/vincular/$codigo", token = null)

    /**
     * Encuesta breve de instalación: método, TV y calificación.
     */
    fun encuestaInstalacion(metodo: String, puntaje: Int, televisor: String) {
        pedir("POST", "/api/instalaciones/encuesta",
            JSONObject().put("metodo", metodo).put("puntaje", puntaje)
                .put("televisor", televisor.take(120)))
    }

    /** Datos de descarga de una instalación para TV. */
    fun descargaTv(codigo: String): JSONObject =
        pedir("GET", "/api/instalaciones/descarga/$codigo")

    /**
     * Avisa al portal que la instalación se abrió.
     */
    fun aperturaInstalacion(codigo: String) {
        pedir("POST", "/api/instalaciones/abierta/$codigo", token = null)
    }

    fun aceptarVinculo(codigo: String) {
        pedir("POST", "/api/vincular/$codigo/aceptar")
    }

    /** Última versión publicada de una app ("movil" o "tv"): código, nombre y dirección del APK. */
    fun version(app: String): JSONObject = pedir("GET", "/api/version/$app")

    /** Avisa que se dejó de ver. Best-effort: la app avanza igual. */
    fun dejoDeVer(): Result<JSONObject> = runCatching { pedir("POST", "/api/viendo/fin") }


    /** Verifica un PIN parental en el servidor. false = incorrecto (422); error de red = excepción. */
    fun verificarPin(pin: String): Boolean {
        return try {
            // Any 2xx means the PIN is correct. Only 422 maps to false; other HTTP codes and IO
            // errors propagate.
            pedir("POST", "/api/parental/verificar", JSONObject().put("pin", pin)); true
        } catch (e: ErrorPortal) { if (e.codigo == 422) false else throw e }
    }

    /** Guarda grupos bloqueados y (opcional) PIN nuevo. */
    fun guardarParental(pinActual: String?, pinNuevo: String?, grupos: List<String>): JSONObject =
        pedir("POST", "/api/parental",
            JSONObject().put("pin_actual", pinActual ?: JSONObject.NULL)
                .let { if (pinNuevo != null) it.put("pin_nuevo", pinNuevo) else it }
                .put("grupos", JSONArray(grupos)))

    /** Reporta un error al portal. */
    fun error(datos: JSONObject) { pedir("POST", "/api/errores", datos) }

    /** Clave olvidada: devuelve el texto del portal; tira excepción si falla
     *  y el caller decide qué mostrar. */
    fun olvide(usuario: String): String =
        pedir("POST", "/api/olvide", JSONObject().put("usuario", usuario), token = null)
            .optString("mensaje")

    /** Novedades del portal; se piden sin token. */
    fun novedades(): JSONObject = pedir("GET", "/api/novedades", token = null)

    /** Populares de esta organización: canal, cuántos lo miran y si fue hoy. */
    fun populares(): List<Triple<String, Int, Boolean>> {
        // A reply without "populares" gives an empty list.
        val lista = pedir("GET", "/api/populares").optJSONArray("populares") ?: return emptyList()
        return (0 until lista.length()).map {
            lista.getJSONObject(it).let { d ->
                Triple(d.optString("canal_id"), d.optInt("mirando"), d.optBoolean("hoy"))
            }
        }
    }

    /** Crea un perfil. */
    fun crearPerfil(nombre: String, color: String, infantil: Boolean, avatar: String): JSONObject =
        pedir("POST", "/api/perfiles",
            JSONObject().put("nombre", nombre).put("color", color).put("infantil", infantil)
                .put("avatar", avatar.ifEmpty { JSONObject.NULL }))

    /** Edita nombre/color/infantil/avatar de un perfil. */
    fun guardarPerfil(id: Long, nombre: String, color: String, infantil: Boolean,
                      avatar: String, pin: String?): JSONObject =
        pedir("PUT", "/api/perfiles/$id",
            JSONObject().put("nombre", nombre).put("color", color).put("infantil", infantil)
                .put("avatar", avatar.ifEmpty { JSONObject.NULL })
                .put("pin", pin ?: JSONObject.NULL))

    /** Foto del perfil (null = quitarla). */
    fun fotoPerfil(id: Long, jpeg: ByteArray?, pin: String?): JSONObject =
        pedir("POST", "/api/perfiles/$id/foto",
            JSONObject().put("pin", pin ?: JSONObject.NULL)
                .also { o -> if (jpeg != null) o.put("foto_base64", android.util.Base64.encodeToString(
                    jpeg, android.util.Base64.NO_WRAP)) else o.put("quitar_foto", true) })


    /** Borra un perfil. */
    fun borrarPerfil(id: Long, pin: String?) {
        pedir("DELETE", "/api/perfiles/$id", JSONObject().put("pin", pin ?: JSONObject.NULL))
    }

    /** Cambia la clave; devuelve cuántas sesiones se cerraron. */
    fun cambiarClave(actual: String, nueva: String): Int =
        pedir("POST", "/api/clave", JSONObject().put("actual", actual).put("nueva", nueva))
            .optInt("sesiones_cerradas")


    /** Marca/desmarca canal como favorito del perfil. Devuelve estado nuevo. */
    fun favorito(canalId: String): Boolean =
        pedir("POST", "/api/favoritos/$canalId").optBoolean("favorito")

    /** Registra el FCM y avisa que esta INSTALACIÓN corre. */
    fun dispositivo(fcm: String?, modelo: String) {
        // With no FCM token, "fcm_token" is sent as JSON null.
        pedir("POST", "/api/dispositivo", JSONObject()
            .put("fcm_token", fcm ?: JSONObject.NULL)
            .put("apk_version", 67)
            .put("modelo", modelo).put("app", "movil"))
    }

    /// Avisos desde `desde`. Devuelve el cursor nuevo y los avisos de esta app: se quedan los que
    /// tienen `app` vacío, "null" o "movil".
    fun avisos(desde: Long): Pair<Long, List<Aviso>> {
        val d = pedir("GET", "/api/avisos?desde=$desde")
        val arr = d.optJSONArray("avisos")
        val lista = (0 until (arr?.length() ?: 0)).map {
            // The `!!` only runs when `arr` is non-null, because a null array gives the range 0
            // until 0, which is empty.
            arr!!.getJSONObject(it).let { x ->
                Aviso(x.getLong("id"), x.optString("titulo"), x.optString("cuerpo"),
                    x.optString("tipo", "aviso"), x.optInt("version")) to x.optString("app")
            }
        }.filter { (_, app) -> app.isEmpty() || app == "null" || app == "movil" }
           .map { it.first }
        // When the reply has no "ultimo", the cursor stays at `desde`, and a negative `desde`
        // becomes 0. Example: desde = -1 with no "ultimo" gives 0.
        return d.optLong("ultimo", maxOf(desde, 0L)) to lista
    }

    /** Cierra la sesión en el portal (revoca el token). Best-effort. `token` explícito para cerrar una
     *  sesión distinta de la actual. */
    fun salir(token: String? = Sesion.token): Result<JSONObject> = runCatching { pedir("POST", "/api/salir", null, token) }

    private fun pedir(metodo: String, ruta: String, cuerpo: JSONObject? = null,
                      token: String? = Sesion.token,
                      raiz: String = base): JSONObject {
        val c = URL("$raiz$ruta").openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "CanalTV/1 (Android)")
        c.setRequestProperty("X-App", "movil")

        // With a null token no Authorization header is sent. The calls that pass `token = null`
        // rely on this.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Las llamadas van a nombre del perfil actual.
        if (Perfiles.idActual > 0) c.setRequestProperty("X-Perfil", Perfiles.idActual.toString())
        // Only requests with a body open the output stream and send Content-Type.
        if (cuerpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // Kotlin's `toByteArray()` encodes UTF-8, which matches the declared charset.
            if (cuerpo != null) c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val codigo = try {
                c.responseCode
            } catch (io: java.io.IOException) {
                // Connection failures show up when reading the status. The host of `raiz` is added
                // so the message names the central or the current base.
                throw java.io.IOException("No hay conexión con el portal (${URL(raiz).host})", io)
            }
            // For non-2xx codes the body comes from `errorStream`, which may be null. It then
            // becomes an empty string.
            val cuerpoTxt = (if (codigo in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (codigo !in 200..299)
                throw ErrorPortal(
                    codigo,
                    runCatching { JSONObject(cuerpoTxt).optString("message") }
                        .getOrNull().orEmpty().ifEmpty { "El portal respondió HTTP $codigo" }
                )
            // A blank 2xx body gives an empty object, so callers' `opt*` reads return their
            // defaults.
            return if (cuerpoTxt.isBlank()) JSONObject() else JSONObject(cuerpoTxt)
        } finally { c.disconnect() }
    }
}
