/*
 * Draws one channel's row of the programme grid inside a box whose full width stands for the time
 * window from inicio to fin. Each of the channel's programmes is clipped to that window and placed
 * by offset and width in proportion to its share of duracion. Each becomes a focusable tile whose
 * colours and click action depend on whether it is past, live or upcoming. Focus changes are
 * reported through alEnfocar, a channel without listings gets one placeholder tile, and a vertical
 * line marks the current time.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Programa

/**
 * Positions are fractions of duracion, so it must be nonzero and use the same unit as the
 * programme times; elegido picks the tile drawn enlarged.
 */
internal class GrillaCanalContent(
    private val guia: Map<String, List<Programa>>,
    private val canal: Canal,
    private val objetivo: String,
    private val alVer: (Canal) -> Unit,
    private val alEnfocar: (Canal, Programa?) -> Unit,
    private val inicio: Long,
    private val ahora: Long,
    private val fin: Long,
    private val duracion: Long,
    private val primero: FocusRequester,
    private val elegido: Pair<Canal, Programa>?,
    private val alInfo: (Canal, Programa) -> Unit
){
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Keeps only programmes overlapping the window: with a window of 60–180, a programme at
        // 30–90 stays, while one ending exactly at 60 is dropped. A channel id missing from guia
        // gives an empty list.
        val programas = guia[canal.id].orEmpty().filter { it.fin > inicio && it.inicio < fin }
        val esObjetivo = canal.id == objetivo
        // Índice del programa que cubre el horario actual; ahí va el foco inicial del canal objetivo.
        val actual = programas.indexOfFirst { it.inicio <= ahora && it.fin > ahora }.let { if (it < 0) 0 else it }
        if (programas.isEmpty()) { // señal sin datos: placeholder que igual se puede ver.
            // In the target channel the placeholder also takes the shared focus requester, so
            // initial focus still has somewhere to land.
            Tocable(
                onClick = remember(alVer, canal) { { alVer(canal) } },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .let { if (esObjetivo) it.focusRequester(primero) else it },
                borde = Colores.l0,
                onFocus = remember(alEnfocar, canal) { { alEnfocar(canal, null) } },
                contenido = { PlaceholderSinGuia() }
            )
        }
        // When no programme covers ahora, actual was forced to 0, so the target channel's focus
        // falls on its first visible tile.
        programas.forEachIndexed { i, p ->
            val x0 = maxOf(p.inicio, inicio)
            // Example with inicio 0, fin 180 and duracion 180: a programme from -30 to 60 gets x0
            // 0 and x1 60, so its offset is 0 and its width is a third of maxWidth.
            val x1 = minOf(p.fin, fin)
            val enCurso = (p.inicio <= ahora) && (p.fin > ahora)
            // Live and past exclude each other; a programme ending exactly at ahora counts as
            // past.
            val pasado = p.fin <= ahora
            // Float avoids Long integer division, which would turn any fraction below one into 0.
            val recorte = duracion.toFloat()
            val mod = Modifier
                .offset(x = maxWidth * ((x0 - inicio) / recorte))
                .width(maxWidth * ((x1 - x0) / recorte))
                .fillMaxHeight()
                .padding(3.dp)
                .let { if (esObjetivo && i == actual) it.focusRequester(primero) else it }
            // Only the programme of the selected pair is compared, not its channel.
            val enFoco = elegido?.second == p
            val borde = when {
                enCurso -> Colores.l2          // en vivo
                pasado -> Colores.l0        // ya terminado
                else -> Colores.l1          // más adelante
            }
            Tocable(
                onClick = remember(enCurso, alVer, canal, alInfo, p) {
                    {
                        // Live tiles open the channel, while past and upcoming tiles show the
                        // programme's info instead.
                        if (!enCurso) alInfo(canal, p) else alVer(canal)
                    }
                },
                modifier = mod,
                agrandado = enFoco,
                borde = borde,
                onFocus = remember(alEnfocar, canal, p) { { alEnfocar(canal, p) } },
                contenido = {
                    Column(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        if (enCurso) {
                            // The live tile shows the current clock time rather than the
                            // programme's start.
                            Text(
                                text = "AHORA  ${hora(ahora)}",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = Colores.atencion,
                                maxLines = 1,
                            )
                        } else {
                            Text(
                                text = hora(p.inicio),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Colores.atencion,
                                maxLines = 1,
                            )
                        }
                        Text(
                            text = p.titulo,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = when {
                                enCurso -> Color.White
                                pasado -> Colores.tintaTenue
                                else -> Colores.tinta
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = p.generos,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (enCurso) Color.White.copy(0.80f) else Colores.tintaTenue,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            )
        }

        // Línea "ahora" sobre la franja.
        if (ahora in inicio until fin) {
            // Uses the same fraction formula as the tiles, and the check above keeps the line
            // inside the row. It is drawn after the tiles, so it appears on top of them.
            Box(
                Modifier
                    .offset(x = maxWidth * ((ahora - inicio).toFloat() / duracion))
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Colores.tinta)
            )
        }
    }
}
