/*
 * Reemplazo del portal de la empresa para pruebas y para arrancar la app en esta máquina: un
 * servidor HTTP del JDK en 127.0.0.1 que atiende cada ruta que llama datos/Portal.kt, con estado
 * en memoria sembrado desde stubs/portal.json. No es el portal real.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(puerto: Int = 0, semilla: File = File("stubs/portal.json")) : AutoCloseable {
    private val datos = JSONObject(semilla.readText())
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val base: String get() = "http://127.0.0.1:${servidor.address.port}"

    private class Cuenta(val empresa: JSONObject, val u: JSONObject) {
        val perfiles = CopyOnWriteArrayList((0 until u.getJSONArray("perfiles").length()).map { u.getJSONArray("perfiles").getJSONObject(it) })
        val parental = u.getJSONObject("parental")
        /** Favoritos por perfil. */
        val favoritos = ConcurrentHashMap<Long, MutableSet<String>>()
        var ultimo: JSONObject? = null
        var proximoPerfil = (perfiles.maxOfOrNull { it.getLong("id") } ?: 0L) + 1
    }

    private val cuentas = ConcurrentHashMap<String, Cuenta>()
    /** Token -> cuenta (empresa/usuario). */
    private val tokens = ConcurrentHashMap<String, String>()
    /** Código de vínculo -> usuario que lo aceptó ("" = pendiente, "-" = ya usado). */
    private val vinculos = ConcurrentHashMap<String, String>()
    /** Lo que llegó de la app, para mirarlo desde las pruebas. */
    val registro = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /** Canal que mira cada token y cuántas veces se vio cada canal en el día. */
    private val mirando = ConcurrentHashMap<String, String>()
    private val vistosHoy = ConcurrentHashMap<String, Int>()
    private val fotos = ConcurrentHashMap<String, ByteArray>()

    init {
        val empresas = datos.getJSONArray("empresas")
        for (i in 0 until empresas.length()) {
            val e = empresas.getJSONObject(i)
            val us = e.getJSONArray("usuarios")
            for (k in 0 until us.length()) us.getJSONObject(k).let { cuentas["${e.getString("codigo")}/${it.getString("usuario")}"] = Cuenta(e, it) }
        }
        servidor.createContext("/") { x -> runCatching { atender(x) }.onFailure { responder(x, 500, error(it.toString())) } }
        servidor.start()
    }

    override fun close() = servidor.stop(0)

    /** Lo que llegó a una ruta (método y ruta, p. ej. "POST /api/viendo"). */
    fun recibidos(ruta: String) = registro.filter { it.first == ruta }.map { it.second }

    private fun error(m: String) = JSONObject().put("message", m)

    private fun responder(x: HttpExchange, codigo: Int, cuerpo: Any?, tipo: String = "application/json") {
        val bytes = when (cuerpo) { null -> ByteArray(0); is ByteArray -> cuerpo; else -> cuerpo.toString().toByteArray() }
        x.responseHeaders.add("Content-Type", tipo)
        x.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) } else x.close()
    }

    private fun perfilDe(x: HttpExchange, c: Cuenta): JSONObject? =
        x.requestHeaders.getFirst("X-Perfil")?.toLongOrNull()?.let { id -> c.perfiles.firstOrNull { it.getLong("id") == id } }

    private fun atender(x: HttpExchange) {
        val ruta = x.requestURI.path
        val metodo = x.requestMethod
        val texto = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val cuerpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)
        registro += "$metodo $ruta" to cuerpo
        val partes = ruta.trim('/').split('/')
        // Rutas sin sesión.
        when {
            ruta.startsWith("/api/directorio/") -> {
                val codigo = partes.last()
                return if (empresa(codigo) != null) responder(x, 200, JSONObject().put("servidor", base))
                else responder(x, 404, error("No hay ninguna empresa con el ID $codigo."))
            }
            ruta == "/api/ingresar" -> {
                val clave = "${cuerpo.optString("codigo")}/${cuerpo.optString("usuario")}"
                val c = cuentas[clave]
                if (c == null || c.u.getString("clave") != cuerpo.optString("clave"))
                    return responder(x, 422, error("Usuario o clave incorrectos."))
                return responder(x, 200, sesion(clave, c))
            }
            ruta == "/api/vincular" && metodo == "POST" -> {
                val codigo = UUID.randomUUID().toString().replace("-", "").take(6).uppercase()
                vinculos[codigo] = ""
                return responder(x, 200, JSONObject().put("codigo", codigo).put("estado", "pendiente"))
            }
            ruta.startsWith("/api/vincular/") && partes.size == 3 && metodo == "GET" -> {
                val quien = vinculos[partes[2]] ?: return responder(x, 404, error("Código de vínculo inexistente."))
                return when (quien) {
                    "" -> responder(x, 200, JSONObject().put("estado", "pendiente"))
                    "-" -> responder(x, 200, JSONObject().put("estado", "usado"))
                    else -> { vinculos[partes[2]] = "-"; responder(x, 200, sesion(quien, cuentas[quien]!!).put("estado", "listo")) }
                }
            }
            // Con una demora, como por la red: bajo Robolectric, si la respuesta llega antes de que
            // se componga el diálogo de novedades, el diálogo no se vuelve a componer con ella.
            ruta == "/api/novedades" -> { Thread.sleep(300); return responder(x, 200, JSONObject().put("novedades", datos.getJSONArray("novedades"))) }
            ruta.startsWith("/api/instalaciones/abierta/") -> return responder(x, 200, JSONObject())
            ruta == "/api/errores" -> return responder(x, 200, JSONObject())
            ruta.startsWith("/api/version/") -> {
                val v = datos.getJSONObject("versiones").optJSONObject(partes[2]) ?: return responder(x, 404, error("Sin versiones."))
                return responder(x, 200, JSONObject(v.toString()).put("url", "$base/apk/${partes[2]}.apk"))
            }
            ruta.startsWith("/apk/") -> return responder(x, 200, "APK de prueba ${partes[1]}".toByteArray(), "application/vnd.android.package-archive")
            ruta.startsWith("/fotos/") -> return responder(x, fotos[partes[1]]?.let { 200 } ?: 404, fotos[partes[1]], "image/jpeg")
            ruta.startsWith("/logos/") -> return responder(x, 200, logo(partes[1].substringBefore('.')), "image/png")
            ruta.startsWith("/senal/") || ruta.startsWith("/grabacion/") -> return Senal.atender(x, partes, base)
        }
        // Con sesión.
        val clave = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val c = clave?.let { cuentas[it] } ?: return responder(x, 401, error("Unauthenticated."))
        val token = x.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ")
        val perfil = perfilDe(x, c)
        val idPerfil = perfil?.getLong("id") ?: 0L
        val pinOk = { pin: String? -> !c.parental.optBoolean("activo") || pin == c.parental.optString("pin") }
        when {
            ruta == "/api/canales" -> responder(x, 200, catalogo(clave, c, perfil))
            ruta == "/api/guia" -> {
                val guia = guia(c.empresa)
                val etiqueta = "\"${Integer.toHexString(guia.toString().hashCode())}\""
                x.responseHeaders.add("ETag", etiqueta)
                if (x.requestHeaders.getFirst("If-None-Match") == etiqueta) responder(x, 304, null)
                else responder(x, 200, guia)
            }
            ruta == "/api/salir" -> { tokens.remove(token); mirando.remove(token); responder(x, 200, JSONObject()) }
            ruta.startsWith("/api/favoritos/") -> {
                val favs = c.favoritos.getOrPut(idPerfil) { ConcurrentHashMap.newKeySet() }
                val ahora = if (!favs.remove(partes[2])) favs.add(partes[2]) else false
                responder(x, 200, JSONObject().put("favorito", ahora))
            }
            ruta == "/api/viendo" -> {
                val canal = cuerpo.get("canal_id").toString()
                if (cuerpo.has("arranque_ms")) {
                    mirando[token] = canal
                    vistosHoy.merge(canal, 1, Int::plus)
                    c.ultimo = JSONObject().put("canal_id", canal).put("equipo", cuerpo.optString("equipo"))
                        .put("cuando", System.currentTimeMillis())
                }
                responder(x, 200, JSONObject())
            }
            ruta == "/api/viendo/fin" -> { mirando.remove(token); responder(x, 200, JSONObject()) }
            ruta == "/api/falla" || ruta == "/api/dispositivo" || ruta == "/api/instalaciones/encuesta" -> responder(x, 200, JSONObject())
            ruta == "/api/populares" -> {
                val propios = canalesDe(c.empresa).map { it.getString("id") }.toSet()
                val ahora = mirando.values.filter { it in propios }.groupingBy { it }.eachCount()
                val lista = JSONArray()
                ahora.entries.sortedByDescending { it.value }.forEach { lista.put(JSONObject().put("canal_id", it.key).put("mirando", it.value).put("hoy", false)) }
                vistosHoy.filterKeys { it in propios && it !in ahora }.maxByOrNull { it.value }
                    ?.let { lista.put(JSONObject().put("canal_id", it.key).put("mirando", 0).put("hoy", true)) }
                responder(x, 200, JSONObject().put("populares", lista))
            }
            ruta == "/api/parental/verificar" ->
                if (cuerpo.optString("pin") == c.parental.optString("pin")) responder(x, 200, JSONObject())
                else responder(x, 422, error("PIN incorrecto."))
            ruta == "/api/parental" -> {
                val actual = cuerpo.opt("pin_actual").takeIf { it != JSONObject.NULL }?.toString()
                if (c.parental.optBoolean("activo") && actual != c.parental.optString("pin"))
                    return responder(x, 422, error("El PIN actual no es correcto."))
                val nuevo = cuerpo.opt("pin_nuevo")?.takeIf { it != JSONObject.NULL }?.toString()
                when {
                    nuevo == "" -> c.parental.put("activo", false).put("pin", "")
                    nuevo != null && !nuevo.matches(Regex("\\d{4}")) -> return responder(x, 422, error("El PIN tiene que tener 4 números."))
                    nuevo != null -> c.parental.put("activo", true).put("pin", nuevo)
                    !c.parental.optBoolean("activo") -> return responder(x, 422, error("Elegí un PIN de 4 números."))
                }
                c.parental.put("grupos", cuerpo.optJSONArray("grupos") ?: JSONArray())
                responder(x, 200, JSONObject().put("activo", c.parental.optBoolean("activo")).put("grupos", c.parental.getJSONArray("grupos")))
            }
            ruta == "/api/perfiles" && metodo == "POST" -> {
                if (cuerpo.optString("nombre").isBlank()) return responder(x, 422, error("Poné un nombre."))
                if (c.perfiles.size >= 5) return responder(x, 422, error("La cuenta ya tiene cinco perfiles."))
                val p = JSONObject().put("id", c.proximoPerfil++).put("nombre", cuerpo.getString("nombre"))
                    .put("color", cuerpo.optString("color")).put("infantil", cuerpo.optBoolean("infantil"))
                    .put("avatar", cuerpo.opt("avatar")?.takeIf { it != JSONObject.NULL } ?: "")
                c.perfiles += p
                responder(x, 200, p)
            }
            ruta.startsWith("/api/perfiles/") -> {
                val p = c.perfiles.firstOrNull { it.getLong("id") == partes[2].toLongOrNull() } ?: return responder(x, 404, error("No existe ese perfil."))
                val pin = cuerpo.opt("pin")?.takeIf { it != JSONObject.NULL }?.toString()
                if (p.optBoolean("infantil") && !pinOk(pin)) return responder(x, 422, error("PIN incorrecto."))
                when {
                    metodo == "DELETE" -> {
                        if (p.getLong("id") == 0L) return responder(x, 422, error("El perfil principal no se borra."))
                        c.perfiles.remove(p); c.favoritos.remove(p.getLong("id"))
                        responder(x, 200, JSONObject())
                    }
                    partes.size == 4 && partes[3] == "foto" -> {
                        val nombre = "${c.empresa.getString("codigo")}-${c.u.getString("usuario")}-${p.getLong("id")}-${System.nanoTime()}.jpg"
                        if (cuerpo.optBoolean("quitar_foto")) p.put("foto", "")
                        else { fotos[nombre] = Base64.getDecoder().decode(cuerpo.getString("foto_base64")); p.put("foto", "$base/fotos/$nombre") }
                        responder(x, 200, p)
                    }
                    else -> {
                        if (cuerpo.optString("nombre").isBlank()) return responder(x, 422, error("Poné un nombre."))
                        // Del principal solo cambian la foto y el avatar.
                        if (p.getLong("id") != 0L) p.put("nombre", cuerpo.getString("nombre")).put("color", cuerpo.optString("color"))
                            .put("infantil", cuerpo.optBoolean("infantil"))
                        p.put("avatar", cuerpo.opt("avatar")?.takeIf { it != JSONObject.NULL } ?: "")
                        responder(x, 200, p)
                    }
                }
            }
            ruta.startsWith("/api/vincular/") && ruta.endsWith("/aceptar") -> {
                if (vinculos[partes[2]] != "") return responder(x, 404, error("Código de vínculo inexistente o usado."))
                vinculos[partes[2]] = clave
                responder(x, 200, JSONObject())
            }
            ruta.startsWith("/api/instalaciones/descarga/") ->
                if (partes[3] != c.empresa.getString("codigo")) responder(x, 404, error("Esa empresa no es la tuya."))
                else responder(x, 200, JSONObject().put("url", "$base/apk/tv.apk").put("codigo", partes[3]))
            ruta == "/api/avisos" -> {
                val desde = x.requestURI.query?.substringAfter("desde=")?.substringBefore('&')?.toLongOrNull() ?: 0L
                val todos = c.empresa.getJSONArray("avisos").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                val nuevos = JSONArray(todos.filter { it.getLong("id") > desde })
                responder(x, 200, JSONObject().put("avisos", nuevos).put("ultimo", todos.maxOfOrNull { it.getLong("id") } ?: desde))
            }
            else -> responder(x, 404, error("Ruta desconocida: $metodo $ruta"))
        }
    }

    /** Agrega un aviso a una empresa (como haría quien administra el portal). */
    fun publicarAviso(codigo: String, aviso: JSONObject) { empresa(codigo)!!.getJSONArray("avisos").put(aviso) }

    private fun empresa(codigo: String): JSONObject? = datos.getJSONArray("empresas").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("codigo") == codigo }
    }

    private fun canalesDe(e: JSONObject) = e.getJSONArray("canales").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun sesion(clave: String, c: Cuenta): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = clave
        return catalogo(clave, c, null).put("token", token)
    }

    private fun catalogo(clave: String, c: Cuenta, perfil: JSONObject?): JSONObject {
        val e = c.empresa
        // Un perfil infantil no ve los grupos con control parental.
        val ocultos = if (perfil?.optBoolean("infantil") == true && c.parental.optBoolean("activo"))
            c.parental.getJSONArray("grupos").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } else emptySet()
        val canales = JSONArray()
        canalesDe(e).filter { it.getString("grupo") !in ocultos }.forEach { k ->
            val id = k.getString("id")
            canales.put(JSONObject(k.toString()).apply {
                remove("color")
                put("url", "$base/senal/$id.m3u8").put("logo", if (k.has("color")) "$base/logos/$id.png" else "")
                if (optBoolean("dvr")) put("dvr_base", "$base/grabacion/$id.m3u8")
                    .put("dvr_desde", System.currentTimeMillis() / 1000 - 86_400).put("dvr_ventana", 86_400)
            })
        }
        val idPerfil = perfil?.getLong("id") ?: 0L
        return JSONObject()
            .put("usuario", JSONObject().put("nombre", c.u.getString("nombre")).put("usuario", c.u.getString("usuario")).put("rol", c.u.getString("rol")))
            .put("codigo", e.getString("codigo"))
            .put("perfil", JSONObject().put("id", idPerfil))
            .put("fuentes", e.getJSONArray("fuentes")).put("canales", canales)
            .put("favoritos", JSONArray(c.favoritos[idPerfil].orEmpty().toList()))
            .put("parental", JSONObject().put("activo", c.parental.optBoolean("activo")).put("grupos", c.parental.getJSONArray("grupos")))
            .put("marca", e.getJSONObject("marca"))
            .put("perfiles", JSONArray(c.perfiles))
            .put("avatares", datos.getJSONArray("avatares"))
            .also { j -> c.ultimo?.let { j.put("ultimo", it) } }
    }

    /** La guía: los programas de cada canal repetidos desde 24 h antes hasta 24 h después de la hora actual. */
    private fun guia(e: JSONObject): JSONObject {
        val hora = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val fuente = e.getJSONObject("guia")
        val j = JSONObject()
        fuente.keys().forEach { id ->
            val ciclo = fuente.getJSONArray(id)
            val lista = JSONArray()
            var t = hora - 24 * 3_600_000L
            var i = 0
            while (t < hora + 24 * 3_600_000L) {
                val p = ciclo.getJSONArray(i++ % ciclo.length())
                val fin = t + p.getLong(2) * 60_000
                lista.put(JSONArray().put(t).put(fin).put(p.getString(0)).put(p.getString(1)))
                t = fin
            }
            j.put(id, lista)
        }
        return j
    }

    private fun logo(id: String): ByteArray {
        val canal = datos.getJSONArray("empresas").let { a -> (0 until a.length()).flatMap { canalesDe(a.getJSONObject(it)) } }
            .firstOrNull { it.getString("id") == id }
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { color = Color.decode(canal?.optString("color")?.ifEmpty { null } ?: "#888888"); fillOval(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
