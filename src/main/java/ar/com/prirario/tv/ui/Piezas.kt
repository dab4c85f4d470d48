package ar.com.prirario.tv.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ar.com.prirario.tv.R
import ar.com.prirario.tv.datos.Canal
import ar.com.prirario.tv.datos.Marca
import ar.com.prirario.tv.datos.Programa
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale

/** Forma-marca: esquinas de 14dp. */
val forma = RoundedCornerShape(14.dp)
val formaChica = RoundedCornerShape(10.dp)

/** Botón común o principal (relleno de tinta). */
enum class TipoBoton { NORMAL, PRINCIPAL }

/** Letra monoespaciada del sistema. */
val LetraTecnica: GenericFontFamily = FontFamily.Monospace

/**
 * ¿Las animaciones están activas en este dispositivo?
 *
 * Lee la escala de duración de animaciones del sistema; con 0 se consideran apagadas.
 * Si no se puede leer, se asumen activas.
 */
@Composable
fun animacionesActivas(): Boolean {
    val ctx = LocalContext.current
    // Read only once per place in the composition, with no keys. A change to the system setting is
    // not picked up until this leaves composition. Any failure to read counts as 1f, so animations
    // are treated as active.
    return remember {
        runCatching {
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) > 0f
    }
}

/** Marco de foco: el del foco gana a todo, después la señal de estar activo, después nada. */
fun Modifier.marcoDeFoco(
    enfocado: Boolean,
    activo: Boolean = false,
    forma: Shape = formaChica,
): Modifier = this.border(
    when {
        // A focused border is 3dp, while the active and empty borders are 1dp. The empty border is
        // transparent, so borders keep the same footprint.
        enfocado -> BorderStroke(3.dp, Colores.foco)
        activo -> BorderStroke(1.dp, Colores.tintaTenue)
        else -> BorderStroke(1.dp, Color.Transparent)
    },
    forma,
)

/**
 * Un bloque tocable, con marco de foco y un leve zoom al enfocarse.
 *
 * [animar] apaga el zoom del foco por bloque; [agrandado] lo deja puesto sin foco y [borde]
 * dibuja un filete de ese color mientras no tiene foco.
 */
@Composable
fun Tocable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    seleccionado: Boolean = false,
    color: Color = Colores.l2,
    forma: Shape = formaChica,
    animar: Boolean = true,
    onFocus: (() -> Unit)? = null,
    borde: Color = Color.Transparent,
    agrandado: Boolean = false,
    contenido: @Composable BoxScope.(enfocado: Boolean) -> Unit,
) {
    var enfocado by remember { mutableStateOf(false) }
    // animarse solo si las animaciones del sistema están activas
    val mover = animacionesActivas() && animar
    val escala by animateFloatAsState(
        targetValue = if ((enfocado || agrandado) && mover) 1.04f else 1f,
        animationSpec = tween(120),
        label = "foco",
    )
    // A block whose colour is tinta, such as the main button, keeps its colour when focused. Any
    // other colour switches to l3.
    val fondo = if (enfocado && color != Colores.tinta) Colores.l3 else color
    Box(
        modifier
            .graphicsLayer {
                scaleX = escala
                scaleY = escala
            }
            .zIndex(if (enfocado) 1f else 0f) // que se vea por encima de lo de al lado
            .clip(forma)
            .background(fondo)
            .border(1.dp, if (enfocado) Color.Transparent else borde, forma)
            .marcoDeFoco(enfocado, seleccionado, forma)
            .onFocusChanged { state ->
                if (state.isFocused && !enfocado) onFocus?.invoke()
                enfocado = state.isFocused
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content gets the current focus state so it can restyle itself.
        contenido(enfocado)
    }
}

/** Botón sobre [Tocable], con altura táctil mínima de 48dp. */
@Composable
fun Boton(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tipo: TipoBoton = TipoBoton.NORMAL,
    /** Sin relleno propio, para las acciones de la cabecera. */
    neutro: Boolean = false,
    enabled: Boolean = true,
) {
    val principal = tipo == TipoBoton.PRINCIPAL
    Tocable(
        onClick = { if (enabled) onClick() },
        modifier = modifier.heightIn(min = 48.dp).graphicsLayer { alpha = if (enabled) 1f else 0.5f },
        color = if (principal) Colores.tinta else if (neutro) Colores.l1 else Colores.l2,
    ) { enfocado ->
        Text(
            texto,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = if (principal) Colores.l0 else Colores.tinta,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Cabecera de cada pantalla: regla de marca + título. Las [acciones] se acomodan solas si no entran en fila. */
@Composable
fun Cabecera(
    titulo: String,
    acciones: @Composable RowScope.() -> Unit = {},
) {
    Column {
        Box(Modifier.fillMaxWidth().height(3.dp).background(Colores.marca))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 600dp or wider, title and actions share one row. Narrower screens stack them.
            if (maxWidth >= 600.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MarcaConNombre(titulo, alto = 36.dp, tamaño = 18)
                    // The weighted spacer pushes the actions to the right edge.
                    Spacer(Modifier.weight(1f))
                    acciones()
                }
            } else {
                // Pantalla angosta: título arriba, acciones abajo en fila ajustable.
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MarcaConNombre(titulo, alto = 32.dp, tamaño = 18)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = { acciones() },
                    )
                }
            }
        }
    }
}

/**
 * El logo de la marca actual; si no tiene logo propio, el logo genérico de la app.
 */
@Composable
fun LogoMarca(alto: Dp, descripcion: String? = null) {
    val marca = Marca.actual
    // El logo genérico: se muestra si la marca no tiene logo, y mientras carga o si falla el propio.
    val generico = painterResource(R.drawable.logo)
    // An empty logo means no request is made, and only the generic logo is drawn.
    if (marca.logo.isEmpty()) {
        Image(generico, descripcion, Modifier.size(alto))
        return
    }
    // A wide logo keeps the given height and may be up to five times as wide. Any other logo is a
    // square of that height.
    val tamaño = if (marca.ancho) Modifier.height(alto).widthIn(max = alto * 5f) else Modifier.size(alto)
    AsyncImage(
        model = marca.logo,
        contentDescription = descripcion,
        modifier = (
            if (marca.placa) Modifier
                .background(Color(0xFFF4F6F8), RoundedCornerShape(8.dp))
                .padding(horizontal = if (marca.ancho) 8.dp else 3.dp, vertical = 3.dp)
            else Modifier
        ).then(tamaño),
        placeholder = generico,
        error = generico,
        contentScale = ContentScale.Fit,
    )
}

/**
 * El logo de la marca junto al título y un subtítulo opcional.
 */
@Composable
fun MarcaConNombre(titulo: String, alto: Dp, tamaño: Int, subtitulo: String? = null) {
    val cliente = Marca.actual
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Un logo ancho propio se dibuja al 85% del alto.
        LogoMarca(
            alto = if (cliente.ancho && cliente.logo.isNotEmpty()) alto * 0.85f else alto,
            descripcion = if (cliente.ancho) titulo else null,
        )
        // Si el logo ancho ya muestra el nombre de la marca, el título no se repite.
        val muestraTitulo = !(cliente.ancho && cliente.logo.isNotEmpty() && titulo == cliente.nombre)
        if (muestraTitulo || subtitulo != null) {
            Column {
                if (muestraTitulo) {
                    Text(titulo, color = Colores.tinta, fontSize = tamaño.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                if (subtitulo != null) {
                    Text(subtitulo, color = Colores.tintaTenue, fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * Aviso de un problema que no frena la pantalla: un punto de atención y el texto.
 */
@Composable
fun AvisoProblema(texto: String, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Colores.atencion),
        )
        Spacer(Modifier.width(8.dp))
        Text(texto, color = Colores.tinta, fontSize = 14.sp)
    }
}

/**
 * The unfocused border uses the container colour, so the outline shows only while the field has
 * focus.
 */
@Composable
fun camposColores(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Colores.l2,
    unfocusedContainerColor = Colores.l2,
    focusedBorderColor = Colores.foco,
    unfocusedBorderColor = Colores.l2,
    focusedLabelColor = Colores.tinta,
    unfocusedLabelColor = Colores.tintaTenue,
    cursorColor = Colores.tinta,
)

// ---- utilidades de horario ----

private val formatoHora = SimpleDateFormat("HH:mm", Locale.getDefault())

/**
 * ms is epoch milliseconds. It is formatted in 24-hour "HH:mm" using the locale and time zone that
 * were default when formatoHora was built.
 */
fun hora(ms: Long): String = formatoHora.format(ms)

/**
 * Start and end joined by an en dash, for example "21:00–22:30".
 */
fun horario(p: Programa): String = "${hora(p.inicio)}–${hora(p.fin)}"

fun lapso(ms: Long): String {
    // Rounds up to whole minutes, so any partial minute counts as a full one. For example, 61_000
    // ms gives (61_000 + 59_999) / 60_000 = 2 min, 0 gives "0 min", 5_400_000 gives "1 h 30 min"
    // and 7_200_000 gives "2 h".
    val min = ((ms + 59_999) / 60_000).toInt()
    return if (min >= 60) "${min / 60} h${if (min % 60 > 0) " ${min % 60} min" else ""}" else "$min min"
}

/** Logo del canal (cargado con Coil); debajo, un bloque neutro con las siglas. */
@Composable
fun LogoCanal(canal: Canal, modifier: Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Colores.l2),
        contentAlignment = Alignment.Center,
    ) {
        // Las siglas quedan debajo del logo: se ven si el logo tarda, falla o no existe.
        Text(
            canal.nombre.take(2).uppercase(),
            color = Colores.tintaApagada,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // With no logo, no image is requested and the initials stay visible.
        if (canal.logo.isNotEmpty()) {
            AsyncImage(
                model = canal.logo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(3.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
