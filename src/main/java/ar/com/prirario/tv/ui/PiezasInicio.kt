/*
 * Provides stateless pieces of the home screen that draw only what they receive and report actions
 * through callbacks. FilaCanales shows a titled row of channel cards. Each card shows the
 * programme Guia.ahoraYDespues finds on air, or the channel group when there is none, plus an
 * optional badge. VistaPrevia shows a channel's large logo and name, or a lock notice when a PIN
 * is required. ListaRecordatorios lists reminders with the time left before each one.
 */
package ar.com.prirario.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Guia
import ar.com.prirario.tv.datos.Programa
import ar.com.prirario.tv.datos.Recordatorio

/** Fila de tarjetas de canal con título; enfocar una avisa a `alFoco`, tocarla a `alVer`. */
@Composable
fun FilaCanales(
    titulo: String,
    lista: List<Canal>,
    guia: Map<String, List<Programa>>,
    ahora: Long,
    alVer: (Canal) -> Unit,
    alFoco: (Canal) -> Unit,
    badgeDe: (Canal) -> String? = { null },
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(titulo, color = Colores.tinta, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // With an empty list, only the title and this notice are drawn.
        if (lista.isEmpty()) {
            Text("Por ahora no hay canales para mostrar acá.", color = Colores.tintaTenue, fontSize = 15.sp)
            // Leaves the composable early, so the LazyRow below is never composed.
            return
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keyed by channel id, so Compose keeps each card's state when the list changes order
            // or contents.
            items(lista, key = { it.id }) { canal ->
                val programa = Guia.ahoraYDespues(guia[canal.id], ahora).first
                Tocable(
                    onClick = { alVer(canal) },
                    modifier = Modifier.width(210.dp),
                    color = Colores.l1,
                    forma = forma,
                    onFocus = { alFoco(canal) },
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            LogoCanal(canal, Modifier.size(40.dp))
                            Text("${canal.numero}", color = Colores.tintaTenue, fontSize = 13.sp)
                            Text(canal.nombre, color = Colores.tinta, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Falls back to the channel's group when no programme is on air.
                        Text(programa?.titulo ?: canal.grupo, color = Colores.tintaTenue, fontSize = 13.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The badge pill is drawn only when badgeDe returns a value for this
                        // channel.
                        badgeDe(canal)?.let {
                            Text(it, color = Colores.l0, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Colores.atencion)
                                    .padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Vista previa del canal en pantalla ancha: su logo y nombre, o un candado si pide PIN. */
@Composable
fun VistaPrevia(canal: Canal, pinBloqueado: Boolean, modifier: Modifier = Modifier) {
    Box(modifier.clip(forma).background(Colores.l1), contentAlignment = Alignment.Center) {
        // When the channel is PIN-locked, only the lock text is shown and the logo and name are
        // hidden.
        if (pinBloqueado) {
            Text("🔒 Pide el PIN", color = Colores.tintaTenue, fontSize = 16.sp)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LogoCanal(canal, Modifier.size(96.dp))
                Text(canal.nombre, color = Colores.tinta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Recordatorios agendados, con cuánto falta para cada uno; cada uno se puede quitar. */
@Composable
fun ListaRecordatorios(lista: List<Recordatorio>, ahora: Long, alQuitar: (Recordatorio) -> Unit) {
    // An empty list draws nothing at all, not even the heading.
    if (lista.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Recordatorios", color = Colores.tinta, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        lista.forEach { r ->
            Row(
                Modifier.fillMaxWidth().clip(formaChica).background(Colores.l1).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(r.titulo, color = Colores.tinta, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // A future reminder shows the time left via lapso; any other reminder reads
                    // "ya empezó", including one whose programme has ended.
                    Text(
                        "${r.canal} · " + if (r.inicio > ahora) "empieza en ${lapso(r.inicio - ahora)}" else "ya empezó",
                        color = Colores.tintaTenue, fontSize = 13.sp,
                    )
                }
                // Removal goes through alQuitar; the list itself belongs to the caller.
                Boton("Quitar", onClick = { alQuitar(r) })
            }
        }
    }
}
