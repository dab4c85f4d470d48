package ar.com.prirario.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Guia
import ar.com.prirario.tv.datos.Marca
import ar.com.prirario.tv.datos.Perfiles
import ar.com.prirario.tv.datos.Programa
import ar.com.prirario.tv.datos.Recordatorios
import ar.com.prirario.tv.datos.Sesion
import ar.com.prirario.tv.navegacion.focoInicial

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Pantalla de inicio (la home).
 *
 * Cabecera arriba; debajo, el presente (saludo, seguir mirando y, en pantalla ancha, la
 * vista previa al lado), las filas de canales, los recordatorios, los favoritos y, hasta
 * abajo, las novedades.
 */
@Composable
fun PantallaInicio(
    biblioteca: Biblioteca,
    alVer: (Canal, List<Canal>) -> Unit,
    alGuia: () -> Unit,
    alActualizar: () -> Unit,
    alSalir: () -> Unit,
    alPerfiles: () -> Unit,
    alAjustes: () -> Unit = {},
    alInstalarEnTv: () -> Unit = {},
) {
    val fuentes by biblioteca.fuentes.collectAsState()
    val canales by biblioteca.canales.collectAsState()
    val favoritos by biblioteca.favoritos.collectAsState()
    val guia by biblioteca.guia.collectAsState()
    val cargando by biblioteca.cargando.collectAsState()
    val error by biblioteca.error.collectAsState()
    val populares by biblioteca.populares.collectAsState()
    val enPreview = LocalInspectionMode.current
    // "Lo más visto ahora": se pide al entrar y se refresca cada minuto mientras viva
    // la pantalla.
    LaunchedEffect(Unit) {
        // In the editor preview, no loading or timers run, so the preview stays static.
        if (enPreview) return@LaunchedEffect
        while (true) {
            // The first load happens immediately, then every 60 s. The loop ends only when this
            // composable leaves composition and the effect is cancelled.
            biblioteca.cargarPopulares()
            delay(60_000)
        }
    }
    // This is captured on first composition. remember keeps it across recompositions until the
    // timer below replaces it.
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // El reloj se refresca cada 30 s para que el programa en curso cambie sin tener
    // que recargar la guía.
    LaunchedEffect(Unit) {
        if (enPreview) return@LaunchedEffect
        while (true) {
            delay(30_000)
            ahora = System.currentTimeMillis()
        }
    }
    // Channels are ordered source by source, following the order of fuentes. A source with no
    // entry in canales contributes nothing.
    val todos = remember(fuentes, canales) { fuentes.flatMap { canales[it.id].orEmpty() } }
    val ultimoRemoto by biblioteca.ultimoRemoto.collectAsState()
    // "Seguir mirando": el canal visto en otro equipo gana solo si es más de 90 s
    // posterior al último de este equipo; si no, el último canal de este equipo.
    val (ultimo, equipoRemoto) = remember(todos, ultimoRemoto) {
        val remoto = ultimoRemoto
            ?.takeIf { it.cuando > biblioteca.ultimoCanalCuando + 90_000 }
        (
            remoto?.let { r ->
                todos.firstOrNull { it.id == r.canalId }
                    ?.let { it to r.equipo.ifBlank { "otro equipo" } }
            }
                ?: (biblioteca.ultimoCanal?.let { id -> todos.firstOrNull { it.id == id } } to null)
        )
    }
    // Los favoritos de la biblioteca son IDs; acá los cruzamos con los canales para mostrarlos.
    val favoritosCanales = remember(todos, favoritos) { todos.filter { it.id in favoritos } }
    // Populares que están entre los canales de la biblioteca; los demás se descartan.
    val mirando = remember(todos, populares) {
        populares.mapNotNull { (id, n, hoy) -> todos.firstOrNull { it.id == id }?.let { Triple(it, n, hoy) } }
    }
    // "En vivo" ahora: los canales con un programa al aire según su guía. Si ninguno
    // tiene, la fila queda con todos antes que vacía. Como mucho 30.
    val enVivo = remember(todos, guia, ahora / 60_000) {
        // The key is the minute of ahora, not ahora itself. The clock ticks every 30 s, but the
        // list is rebuilt at most once per minute: 12:00:10 and 12:00:40 share a key. A program
        // counts as on air when inicio <= ahora < fin.
        todos.filter { c -> guia[c.id].orEmpty().any { it.inicio <= ahora && it.fin > ahora } }
            .ifEmpty { todos }.take(30)
    }
    // El canal enfocado en las filas, para la vista previa.
    var seleccionado by remember { mutableStateOf<Canal?>(null) }
    // Las novedades se piden al entrar a la home.
    var novedad by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        if (enPreview) return@LaunchedEffect // en el preview estática, sin red
        // Any failure while loading or reading the response leaves novedad null, so Novedades
        // keeps showing "Cargando…". Only the first element of the "novedades" array is used.
        val r = runCatching { withContext(Dispatchers.IO) { cargarNovedades() } }.getOrNull()
        novedad = r?.optJSONArray("novedades")?.optJSONObject(0)
    }
    // El diálogo de ajustes se abre desde la cabecera.
    var mostrarAjustes by remember { mutableStateOf(false) }
    // Salir pide confirmación.
    var mostrarSalir by remember { mutableStateOf(false) }
    if (mostrarSalir) {
        // The confirm button closes the dialog before calling alSalir. Cancel carries the
        // principal style.
        AlertDialog(
            onDismissRequest = { mostrarSalir = false },
            confirmButton = { Boton("Salir", { mostrarSalir = false; alSalir() }) },
            dismissButton = { Boton("Cancelar", { mostrarSalir = false }, tipo = TipoBoton.PRINCIPAL) },
            title = { Text("Salir") },
            text = { Text("¿Querés cerrar la aplicación?") },
            shape = RoundedCornerShape(20.dp),
            containerColor = Colores.ventana,
        )
    }
    val contexto = LocalContext.current
    if (mostrarAjustes) {
        // Changing the source closes the dialog before handing control to alAjustes.
        DialogoAjustes(
            biblioteca = biblioteca,
            alCerrar = { mostrarAjustes = false },
        )
    }

    Column(modifier = Modifier.fillMaxSize().fondoDePantalla()) {
            Cabecera(titulo = Marca.actual.nombre) {
                // This shows only while the library reports cargando.
                if (cargando) Text("Actualizando…", color = Colores.tintaTenue, fontSize = 13.sp)
                // El perfil actual va como chip con su inicial; sin perfil, un botón a Perfiles.
                val perfilActual = Perfiles.actual
                if (perfilActual != null) {
                    Tocable(
                        onClick = alPerfiles,
                        modifier = Modifier.heightIn(min = 40.dp),
                        forma = formaChica,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Inicial(perfilActual, tamano = 26.dp)
                            Text(
                                perfilActual.nombre,
                                color = Colores.tinta,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                } else {
                    Boton("Perfiles", onClick = alPerfiles, neutro = true)
                }
                // The initial-focus request is made only when there is no last channel. Otherwise
                // the "Seguir" button inside SeguirMirando gets focoInicial with the channel id.
                Boton(
                    "Guía de TV",
                    onClick = alGuia,
                    // Sin canal para seguir mirando, la guía es la acción principal y
                    // toma el foco inicial.
                    modifier = Modifier.focoInicial(ultimo?.id, activo = ultimo == null),
                    tipo = if (ultimo == null) TipoBoton.PRINCIPAL else TipoBoton.NORMAL,
                    neutro = true,
                )
                Boton("Ajustes", onClick = { mostrarAjustes = true }, neutro = true)
                Boton("Instalar en el TV", onClick = alInstalarEnTv, neutro = true)
                Boton("Salir", onClick = { mostrarSalir = true }, neutro = true)
            }

            // The notice appears under the header only while error is non-null.
            error?.let { AvisoProblema(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Pantalla ancha (≥840dp): la vista previa va al lado y el título crece.
                val pantallaAncha = maxWidth >= 840.dp
                // Columnas de la grilla de favoritos según el ancho.
                val columnas = when {
                    // Breakpoints: 1100 dp or more gives 4 columns, 600–1099 dp gives 3, and
                    // narrower gives 2. For example, 900 dp gives 3 columns and also counts as
                    // wide (≥ 840).
                    maxWidth >= 1100.dp -> 4
                    maxWidth >= 600.dp -> 3
                    else -> 2
                }
                // The preview candidate is the focused card first, then the "seguir mirando"
                // channel, then the first live channel. It is null only if all three are missing.
                val previsto = seleccionado ?: ultimo ?: enVivo.firstOrNull()
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                // El presente: saludo y seguir mirando, con la vista previa al lado en
                // pantalla ancha.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Brush.linearGradient(listOf(Colores.l2, Colores.l1)))
                        .padding(horizontal = if (pantallaAncha) 28.dp else 18.dp, vertical = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                // The profile name takes priority. Otherwise the greeting uses the user's first
                // word (text before the first space). With neither, the greeting ends right after
                // the comma.
                val saludo = Perfiles.actual?.nombre
                    ?: Sesion.usuario?.nombre?.substringBefore(' ').orEmpty()
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        text = "Hola, $saludo", color = Colores.tinta, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    // Format takes the Long millis directly. Spanish weekday names come out
                    // lowercase, so replaceFirstChar capitalises the first letter. The formatter
                    // is rebuilt on every recomposition and follows ahora, which means it updates
                    // every 30 s.
                    Text(
                        text = SimpleDateFormat("EEEE d 'de' MMMM · HH:mm", Locale("es", "AR"))
                            .format(ahora).replaceFirstChar { it.uppercase() },
                        color = Colores.tintaTenue, fontSize = 14.sp,
                    )
                }
                // The "no channels" message appears only once loading has finished. While the list
                // is still empty and loading, SeguirMirando receives a null channel and shows its
                // own hint instead.
                if (todos.isEmpty() && !cargando) {
                    Text(
                        "No tenés canales asignados. Consultá con quien administra el servicio.",
                        color = Colores.tinta,
                    )
                } else {
                    // ─── Seguir mirando: el último canal visto, con el programa del momento.
                    SeguirMirando(
                        canal = ultimo, guia = guia, ahora = ahora,
                        pantallaAncha = pantallaAncha, equipo = equipoRemoto,
                        onVer = { alVer(it, todos) },
                    )
                }
                    }
                // The preview column exists only on wide screens. On narrow screens, seleccionado
                // is still updated by the rows but is not shown.
                if (pantallaAncha && previsto != null) {
                    // Vista previa del canal enfocado en las filas; si no hay, el de seguir
                    // mirando, y si tampoco, el primero en vivo.
                    Column(
                        modifier = Modifier.width(360.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        VistaPrevia(
                            canal = previsto,
                            pinBloqueado = biblioteca.pidePin(previsto),
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                        )
                        // first is the program on air at ahora for the previewed channel. When it
                        // is null, the caption drops the " · título" part.
                        val ahoraP = Guia.ahoraYDespues(guia[previsto.id], ahora).first
                        Text(
                            text = "${previsto.numero} · ${previsto.nombre}" +
                                (ahoraP?.let { " · ${it.titulo}" } ?: ""),
                            color = Colores.tintaTenue,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                    }
                // ─── En vivo ahora: enfocar una tarjeta la lleva a la vista previa.
                FilaCanales(
                    titulo = "En vivo ahora",
                    lista = enVivo,
                    guia = guia, ahora = ahora,
                    alVer = { alVer(it, enVivo) },
                    alFoco = { seleccionado = it },
                )
                // ─── Lo más visto ahora, con cuántos lo están mirando como insignia.
                FilaCanales(
                    titulo = "Lo más visto ahora",
                    lista = mirando.map { it.first },
                    guia = guia, ahora = ahora,
                    alVer = { c -> alVer(c, mirando.map { it.first }) },
                    alFoco = { seleccionado = it },
                    // "Más visto hoy" si viene marcado; si no, cuántos lo están mirando.
                    badgeDe = { c -> mirando.firstOrNull { it.first.id == c.id }?.let { (_, n, hoy) ->
                        if (hoy) "Más visto hoy"
                        else if (n == 1) "1 mirando"
                        else "$n mirando"
                    } },
                )
                // ─── Recordatorios agendados; cada uno se puede quitar.
                ListaRecordatorios(Recordatorios.lista, ahora) { Recordatorios.quitar(it) }
                // ─── Tus favoritos, en una grilla de `columnas` por fila.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Tus favoritos", color = Colores.tinta, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Favoritos(favoritosCanales, guia, ahora, columnas) { c -> alVer(c, favoritosCanales) }
                }
                Column(
                    modifier = Modifier.fillMaxWidth(if (pantallaAncha) 0.66f else 1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // ─── Novedades: encabezado como los demás títulos de fila
                    // (tinta 18sp bold), con la versión al lado.
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Novedades", color = Colores.tinta, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The version label appears only once novedad has loaded. optString yields
                        // an empty string when "version" is missing.
                        novedad?.let {
                            Text(
                                "versión ${it.optString("version")}",
                                color = Colores.tintaTenue, fontSize = 14.sp,
                            )
                        }
                    }
                    Novedades(novedad)
                }
                // Crédito: cierre de la home.
                Credito()
                }
            }
    }
}

/** Barrita fina de progreso: `fraccion` 0f..1f. Bajo el programa en curso. */
@Composable
fun BarraAvance(fraccion: Float, modifier: Modifier = Modifier, alto: Dp = 6.dp) {
    // The track always spans the full width. The filled part is a fraction of it, clamped to
    // 0f..1f: 1.3 draws as full and -0.2 as empty.
    Box(
        modifier = modifier.fillMaxWidth().height(alto).clip(RoundedCornerShape(alto / 2)).background(Colores.l3),
        contentAlignment = Alignment.TopStart,
    ) {
        // fillMaxHeight: la barra ocupa todo el alto del fondo; un Box sin contenido
        // mediría 0 de alto.
        Box(
            modifier = Modifier.fillMaxWidth(fraccion.coerceIn(0f, 1f)).fillMaxHeight()
                .clip(RoundedCornerShape(alto / 2))
                .background(Colores.tinta),
        )
    }
}

/**
 * "Seguir mirando": el último canal que se vio (en este equipo, o en otro),
 * con el programa del momento y el progreso de su transmisión.
 * Si nunca se miró nada, lo dice y sugiere la guía.
 */
@Composable
private fun SeguirMirando(
    canal: Canal?,
    guia: Map<String, List<Programa>>,
    ahora: Long,
    pantallaAncha: Boolean,
    equipo: String?,
    onVer: (Canal) -> Unit,
) {
    if (canal == null) {
        Text(
            "Todavía no miraste ningún canal en este equipo. Elegí uno en la guía.",
            color = Colores.tintaTenue,
            fontSize = 15.sp,
        )
        return
    }
    val programa = Guia.ahoraYDespues(guia[canal.id], ahora).first
    // Canal, programa y cuánto va de él.
    val info = @Composable { m: Modifier ->
        Column(modifier = m) {
        // substringAfter returns the whole string when " · " is absent, so a name without the
        // separator, such as "otro equipo", is shown complete.
        Text(
            // El equipo llega como "… · Sala"; se muestra lo que sigue al separador.
            (if (equipo != null) "Lo dejaste en " + equipo.substringAfter(" · ") + " · "
            else "Seguir mirando · ") + "${canal.numero} ${canal.nombre}",
            color = Colores.tintaTenue, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // With no program on air, the channel name is used as the title so the large line is never
        // empty.
        Text(
            programa?.titulo ?: canal.nombre,
            color = Colores.tinta,
            fontSize = if (pantallaAncha) 34.sp else 26.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (pantallaAncha) 38.sp else 30.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (programa != null) {
            Text(
                text = horario(programa), color = Colores.tintaTenue, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // This is the elapsed share of the current program. For example, inicio 10:00, fin
            // 11:00 and ahora 10:15 give 15/60 = 0.25. BarraAvance clamps the result to 0f..1f.
            BarraAvance(
                fraccion = (ahora - programa.inicio).toFloat() / (programa.fin - programa.inicio).toFloat(),
                modifier = Modifier.padding(top = 12.dp).widthIn(max = 520.dp),
            )
        } else {
            // Sin guía: el grupo del canal, para no dejarlo vacío.
            Text(
                canal.grupo, color = Colores.tintaTenue, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        }
    }
    val accion = @Composable {
        Boton(
            "Seguir", onClick = { onVer(canal) },
            modifier = Modifier.focoInicial(canal.id),
            tipo = TipoBoton.PRINCIPAL,
        )
    }
    // The wide-screen flag also selects the 34/26 sp title sizes above.
    if (pantallaAncha) {
        // En pantalla ancha la información gana el ancho y la acción queda al lado.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) { info(Modifier.weight(1f)); accion() }
    } else {
        // On narrow screens, info and the button stack vertically. They are emitted straight into
        // the caller's Column, which supplies the 14 dp spacing.
        info(Modifier)
        accion()
    }
}

/**
 * Grilla de "Tus favoritos": `columnas` por fila. Cada tarjeta muestra número y nombre
 * del canal, debajo el programa del momento y su barrita de avance. Si no hay
 * ninguno, lo dice y explica cómo agregarlos.
 */
@Composable
private fun Favoritos(
    lista: List<Canal>,
    guia: Map<String, List<Programa>>,
    ahora: Long,
    columnas: Int,
    onVer: (Canal) -> Unit,
) {
    if (lista.isEmpty()) {
        Text(
            "Todavía no hay favoritos. En la guía o en el reproductor, el botón Favorito agrega el canal.",
            color = Colores.tintaTenue, fontSize = 15.sp,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The last chunk may be shorter than columnas. For example, 5 favourites in 3 columns give
        // rows of 3 and 2, and the second row gets 1 padding Spacer.
        lista.chunked(columnas).forEach { slice ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                slice.forEach { canal ->
                    val programa = Guia.ahoraYDespues(guia[canal.id], ahora).first
                    Tocable(
                        onClick = { onVer(canal) },
                        modifier = Modifier.weight(1f).heightIn(min = 108.dp),
                        color = Colores.l1,
                        forma = forma,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.Bottom,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    canal.numero.toString(), color = Colores.tintaTenue, fontSize = 14.sp,
                                )
                                Text(
                                    canal.nombre, color = Colores.tinta, fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // With no program on air, the channel group fills this line so the
                            // card keeps its height.
                            Text(
                                text = if (programa == null) canal.grupo
                                    else "${programa.titulo} · ${horario(programa)}",
                                color = Colores.tintaTenue, fontSize = 14.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            if (programa != null) {
                                // This uses the same elapsed-share formula as SeguirMirando, with
                                // a thinner 4 dp bar.
                                BarraAvance(
                                    fraccion = (ahora - programa.inicio).toFloat() /
                                        (programa.fin - programa.inicio).toFloat(),
                                    modifier = Modifier.padding(top = 4.dp),
                                    alto = 4.dp,
                                )
                            }
                        }
                    }
                }
                // Relleno de la última fila para que las tarjetas mantengan el mismo ancho.
                repeat(columnas - slice.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Listita de novedades de la versión: una fila por ítem, con su tipo y su texto. */
@Composable
private fun Novedades(novedad: JSONObject?) {
    // novedad is null both while the request is pending and after it fails.
    if (novedad == null) {
        Text("Cargando…", color = Colores.tintaTenue, fontSize = 14.sp)
        return
    }
    // Rótulo legible por tipo; un tipo desconocido se muestra tal cual.
    val rotulo = mapOf("nueva" to "Nuevo", "mejora" to "Mejora", "arreglo" to "Arreglo")
    // Each entry of "items" is expected to be a two-element array: [tipo, texto]. If "items" is
    // missing, no rows are drawn.
    val items = novedad.optJSONArray("items")
    for (i in 0 until (items?.length() ?: 0)) {
        // items is non-null here, because the range is empty when it is null. getJSONArray throws
        // if an entry is not an array.
        val item = items!!.getJSONArray(i)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text(
                text = rotulo[item.optString(0)] ?: item.optString(0),
                color = Colores.tintaTenue, fontSize = 14.sp, modifier = Modifier.width(70.dp),
            )
            Text(item.optString(1), color = Colores.tinta, fontSize = 15.sp, modifier = Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(2.dp))
}
