/*
 * Shows a TV guide grid with a fixed left column of channel cards and a horizontally scrolled grid
 * beside it, one row per channel, covering HORAS hours before and after the hour when the screen
 * opened. The guide, channel and favourite flows from Biblioteca are collected as state. A search
 * text narrows the rows by channel name, or by a programme title or genre inside the window. Focus
 * moves between the grid and the search field through ControlGuia, which the back handler checks
 * before leaving. Tapping a channel plays it with the filtered list as context. A past or future
 * programme opens DialogoPrograma, whose view action passes the programme to alVerPrograma.
 */
package ar.com.prirario.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.com.prirario.tv.datos.Biblioteca
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Programa
import ar.com.prirario.tv.datos.Recordatorio
import ar.com.prirario.tv.datos.Recordatorios
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Horas de guía a cada lado de ahora: hacia atrás alcanza para abrir lo grabado. */
private const val HORAS = 6
/**
 * One hour in milliseconds. The window bounds, the filter overlap test and the initial scroll
 * offset are all computed in this unit.
 */
private const val HORA_MS = 3_600_000L
/**
 * Width of one hour in the grid. Each row is ANCHO_HORA times 2 * HORAS wide, so with HORAS = 6 a
 * row spans 12 hours and is 2880 dp wide.
 */
private val ANCHO_HORA = 240.dp

/**
 * Guía de TV: una fila por canal con sus programas en una franja de horas alrededor de ahora.
 * El programa al aire se reproduce; uno pasado o futuro abre su información.
 */
@Composable
fun PantallaGuia(
    biblioteca: Biblioteca,
    alReproducir: (Canal, List<Canal>) -> Unit,
    alVolver: () -> Unit,
    alVerPrograma: (Canal, Programa, List<Canal>) -> Unit,
) {
    val guia by biblioteca.guia.collectAsState()
    val canales by biblioteca.canales.collectAsState()
    val favoritos by biblioteca.favoritos.collectAsState()
    // Recomputed only when the channel flow emits a new list; these are the rows before the search
    // filter is applied.
    val todos = remember(canales) { biblioteca.todos() }
    // Refreshed every 30 seconds by the loop below. The refresh recomposes the grid and the
    // dialog, so the on-air programme and the past/future test follow the clock.
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Loads the guides once, then keeps ticking until the screen leaves composition, which cancels
    // this effect.
    LaunchedEffect(Unit) {
        biblioteca.cargarGuias()
        while (true) { delay(30_000); ahora = System.currentTimeMillis() }
    }
    // Remembered once, so the window does not slide while the screen is open. It is ahora floored
    // to a whole epoch hour, minus HORAS hours. Example: ahora at 14:37 with HORAS = 6 gives
    // inicio 08:00 and fin 20:00.
    val inicio = remember { (ahora / HORA_MS - HORAS) * HORA_MS }
    // Not remembered itself, but it depends only on inicio, so it stays fixed as well.
    val fin = inicio + 2 * HORAS * HORA_MS
    val busqueda = remember { mutableStateOf("") }
    // Leading and trailing spaces are ignored, and an empty text shows every channel.
    val texto = busqueda.value.trim()
    // A channel stays if its name contains the text, ignoring case. It also stays if any programme
    // overlapping [inicio, fin) contains the text in its title or genres. Programmes outside the
    // window do not count.
    val filas = remember(todos, guia, texto) {
        if (texto.isEmpty()) todos else todos.filter { c ->
            c.nombre.contains(texto, true) || guia[c.id].orEmpty()
                .any { it.fin > inicio && it.inicio < fin && (it.titulo.contains(texto, true) || it.generos.contains(texto, true)) }
        }
    }
    // elegido is the programme that has focus, shown in the summary line. info is the programme
    // whose dialog is open; it stays null while the dialog is closed.
    var elegido by remember { mutableStateOf<Pair<Canal, Programa>?>(null) }
    var info by remember { mutableStateOf<Pair<Canal, Programa>?>(null) }
    // primero is passed to every row and gets the initial focus below. focoControles targets the
    // search field.
    val primero = remember { FocusRequester() }
    val focoControles = remember { FocusRequester() }
    // Remembered so its focus flag survives recomposition. irAControles is reassigned on each
    // pass, and runCatching swallows the exception requestFocus throws when the requester is not
    // attached.
    val control = remember { ControlGuia() }
    control.irAControles = { runCatching { focoControles.requestFocus() } }
    // Atrás: primero a los controles; con el foco ahí, vuelve al inicio.
    BackHandler { if (!control.atras()) alVolver() }
    // The last watched channel if it is still among the filtered rows; otherwise the first row's
    // id, or empty when there are no rows.
    val objetivo = biblioteca.ultimoCanal?.takeIf { id -> filas.any { it.id == id } } ?: filas.firstOrNull()?.id.orEmpty()
    val horizontal = rememberScrollState()
    val densidad = LocalDensity.current
    // Runs once. The offset is ANCHO_HORA times the hours between inicio and half an hour before
    // ahora. Example: ahora 14:37, inicio 08:00 gives 6.12 h, about 1468 dp, so the left edge sits
    // near 14:07.
    LaunchedEffect(Unit) {
        // La franja arranca mostrando la última media hora.
        horizontal.scrollTo(with(densidad) { (ANCHO_HORA * ((ahora - inicio - HORA_MS / 2).toFloat() / HORA_MS)).roundToPx() })
        // runCatching covers the case where no row attached primero, for example when the filter
        // leaves no rows.
        runCatching { primero.requestFocus() }
    }

    Column(Modifier.fillMaxSize().fondoDePantalla()) {
        Cabecera("Guía de TV")
        // Records whether focus is anywhere inside this row. ControlGuia uses the flag to decide
        // what Back does.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).onFocusChanged { control.enControles = it.hasFocus },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Edits the same busqueda state that filters the rows, so typing narrows the grid
            // immediately.
            BuscadorCampo(busqueda).Content(Modifier.weight(1f).focusRequester(focoControles))
            Boton("Volver", onClick = alVolver)
        }
        // El programa enfocado, con su canal, horario y géneros.
        Text(
            elegido?.let { (c, p) -> "${c.numero} ${c.nombre} · ${horario(p)} · ${p.titulo}" + (if (p.generos.isNotEmpty()) " · ${p.generos}" else "") }
                ?: "Elegí un programa para ver de qué se trata.",
            color = Colores.tintaTenue, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Tells an empty channel list apart from a search with no match.
        if (filas.isEmpty()) {
            Text(
                if (texto.isEmpty()) "No tenés canales asignados." else "Ningún canal ni programa coincide con «$texto».",
                color = Colores.tinta, modifier = Modifier.padding(16.dp),
            )
        }
        // The card column and the grid column share this one vertical scroll, so each card stays
        // level with its 64 dp programme row. Only the grid also scrolls sideways.
        Row(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 8.dp)) {
            Column {
                filas.forEach { canal ->
                    Tocable(
                        onClick = { alReproducir(canal, filas) },
                        modifier = Modifier.width(150.dp).height(64.dp).padding(3.dp),
                        color = Colores.l1,
                    ) {
                        Row(Modifier.fillMaxSize().padding(6.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            LogoCanal(canal, Modifier.size(36.dp))
                            Column {
                                // A star marks channels that are in favoritos.
                                Text("${canal.numero}" + if (canal.id in favoritos) " ★" else "", color = Colores.tintaTenue, fontSize = 12.sp)
                                Text(canal.nombre, color = Colores.tinta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            // This is the horizontal state the start-up effect scrolls to the current time.
            Column(Modifier.horizontalScroll(horizontal)) {
                filas.forEach { canal ->
                    BoxWithConstraints(Modifier.width(ANCHO_HORA * (2 * HORAS)).height(64.dp)) {
                        // Each row gets the shared window (inicio, ahora, fin and its length), the
                        // focus target, and the current elegido. Its callbacks play a channel with
                        // the filtered list, set elegido (a null programme clears it), and open
                        // the info dialog.
                        with(GrillaCanalContent(
                            guia, canal, objetivo, { alReproducir(it, filas) }, { c, p -> elegido = p?.let { c to it } },
                            inicio, ahora, fin, fin - inicio, primero, elegido, { c, p -> info = c to p },
                        )) { Content() }
                    }
                }
            }
        }
    }

    // Both dialog actions set info to null first, so the dialog closes before any navigation.
    info?.let { (canal, programa) ->
        DialogoPrograma(biblioteca, canal, programa, ahora, canal.id in favoritos,
            alVer = { info = null; alVerPrograma(canal, programa, filas) }, alCerrar = { info = null })
    }
}

/** Placeholder de un canal sin guía: se puede tocar igual para verlo. */
@Composable
fun PlaceholderSinGuia() {
    // Fills the row box, with the text vertically centred and starting at the left edge.
    Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
        Text("Sin guía · tocá para ver el canal", color = Colores.tintaTenue, fontSize = 13.sp)
    }
}

/**
 * Información de un programa pasado o futuro: el pasado se ve desde la grabación si el canal lo
 * tiene grabado; el futuro se puede recordar. El canal se agrega o se quita de favoritos.
 */
@Composable
private fun DialogoPrograma(
    biblioteca: Biblioteca, canal: Canal, programa: Programa, ahora: Long, favorito: Boolean,
    alVer: () -> Unit, alCerrar: () -> Unit,
) {
    // This scope belongs to the dialog's composition; it runs the suspending alternarFavorito.
    val scope = rememberCoroutineScope()
    val pasado = programa.fin <= ahora
    // A programme is grabado only if the channel has DVR, it started at or after dvrDesde (in
    // seconds, hence inicio / 1000), and it started within the last dvrVentana seconds. Example:
    // with dvrVentana = 7200 and ahora at 20:00, only programmes starting from 18:00 qualify.
    val grabado = canal.dvr && programa.inicio / 1000 >= canal.dvrDesde &&
        programa.inicio >= ahora - canal.dvrVentana * 1000
    // Read once from Recordatorios, then flipped locally after each tap, so the button label
    // follows without reading the store again.
    var recordado by remember { mutableStateOf(Recordatorios.tiene(canal.id, programa.inicio)) }
    AlertDialog(
        onDismissRequest = alCerrar,
        shape = RoundedCornerShape(20.dp),
        containerColor = Colores.ventana,
        title = { Text(programa.titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${canal.numero} ${canal.nombre} · ${horario(programa)}", color = Colores.tintaTenue)
                if (programa.generos.isNotEmpty()) Text(programa.generos, color = Colores.tintaTenue, fontSize = 14.sp)
                // There are three cases: a past recorded programme can be watched, a past
                // unrecorded one only shows a note, and anything else shows the time left and the
                // reminder toggle.
                when {
                    pasado && grabado -> Boton("Ver desde el inicio", onClick = alVer, tipo = TipoBoton.PRINCIPAL)
                    pasado -> Text("Este programa ya terminó y no está grabado.", color = Colores.tinta)
                    else -> {
                        Text("Empieza en ${lapso(programa.inicio - ahora)}.", color = Colores.tinta)
                        // The Recordatorio uses the same channel id and start time that tiene was
                        // queried with, so quitar and agregar act on the same entry.
                        Boton(if (recordado) "Quitar recordatorio" else "Recordármelo", onClick = {
                            val r = Recordatorio(canal.id, canal.nombre, programa.titulo, programa.inicio, programa.fin)
                            if (recordado) Recordatorios.quitar(r) else Recordatorios.agregar(r)
                            recordado = !recordado
                        })
                    }
                }
                // favorito comes from the caller's collected favourites, so the label changes once
                // the flow emits after alternarFavorito.
                Boton(if (favorito) "Quitar de favoritos" else "Agregar a favoritos",
                    onClick = { scope.launch { biblioteca.alternarFavorito(canal.id) } })
            }
        },
        confirmButton = { Boton("Cerrar", onClick = alCerrar) },
    )
}
