/*
 * Shows the footer credit row and the news dialog it can open. Credito keeps one flag,
 * verNovedades. Tapping the news link sets the flag, which brings DialogoNovedades into
 * composition, and alCerrar clears it. DialogoNovedades loads a JSONObject off the main thread and
 * then draws one heading per version with its items below.
 */
package ar.com.prirario.tv.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Este archivo reúne el crédito al pie: el enlace al sitio, el enlace
// a las novedades, y la ventana emergente donde se ven.

// Dirección del sitio, en un solo lugar.
const val SITIO_LAYERONE = "https://sitio.example/"

/**
 * Used both in the footer row and in the dialog header, so the two always show the same label.
 */
val VERSION_VISIBLE = "v0.23 beta"

@Composable
fun Credito(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Held with remember, so the dialog stays open across recompositions. Only the two lambdas in
    // this function change it.
    var verNovedades by remember { mutableStateOf(false) }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Dise\u00f1ado por",
            color = Colores.tintaApagada,
            fontSize = 13.sp,
        )
        // The first lambda opens SITIO_LAYERONE through an ACTION_VIEW intent using the
        // composable's context.
        Tocable(
            {
                // Si no hay con qué abrir el enlace, se ignora el error.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITIO_LAYERONE)))
                }
            },
            color = Colores.tinta,
        ) {
            contenidoSitio()
        }
        Text(
            text = "\u00b7 $VERSION_VISIBLE \u00b7",
            color = Colores.tintaApagada,
            fontSize = 13.sp,
            fontFamily = LetraTecnica,
        )
        // Setting the flag here is what makes the if block below compose the dialog.
        Tocable(
            { verNovedades = true },
            color = Colores.tinta,
        ) {
            contenidoNovedades()
        }
    }

    // The dialog exists only while the flag is true. Closing it removes it from composition and
    // discards its remembered state, so each opening starts empty and loads again.
    if (verNovedades) {
        DialogoNovedades(alCerrar = { verNovedades = false })
    }
}

/** Contenido del enlace al sitio. */
@Composable
private fun contenidoSitio() {
    Text(
        text = "Estudio Ejemplo",
        color = Colores.l0,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Contenido del enlace a las novedades. */
@Composable
private fun contenidoNovedades() {
    Text(
        text = "Novedades",
        color = Colores.l0,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Ventana emergente con lo nuevo de cada versión. */
@Composable
fun DialogoNovedades(alCerrar: () -> Unit) {
    // Together these give three display states. Both null means loading, problema set means the
    // load failed, and notas set means it succeeded.
    var notas by remember { mutableStateOf<JSONObject?>(null) }
    var problema by remember { mutableStateOf<String?>(null) }

    // Se carga una sola vez, fuera del hilo principal.
    LaunchedEffect(Unit) {
        // Any exception from cargarNovedades ends up in problema instead of escaping the effect.
        // If the exception has no message, the fixed fallback text is used.
        runCatching {
            withContext(Dispatchers.IO) { cargarNovedades() }
        }.onSuccess { notas = it }
            .onFailure { problema = it.message
                ?: "No se pudieron traer las novedades" }
    }

    // Nombre visible de cada tipo de cambio
    val marcas = mapOf("nueva" to "Nuevo", "mejora" to "Mejora", "arreglo" to "Arreglo")

    // Both dismissing the dialog and the Cerrar button call alCerrar, so either path clears the
    // caller's flag.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            Boton(
                texto = "Cerrar",
                onClick = alCerrar,
                tipo = TipoBoton.PRINCIPAL
            )
        },
        title = { Text(text = "Novedades") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Ten\u00e9s la versi\u00f3n $VERSION_VISIBLE",
                    color = Colores.tintaTenue,
                    fontSize = 13.sp,
                )

                // The error notice and the loading text never appear together, because loading is
                // shown only while problema is null.
                problema?.let { AvisoProblema(texto = it) }
                if (notas == null && problema == null) {
                    Text(text = "Cargando\u2026", color = Colores.tintaTenue)
                }

                // optJSONArray returns null when the key is missing or is not an array. In that
                // case cantidad is 0 and no version is drawn.
                val versiones = notas?.optJSONArray("novedades")
                val cantidad = versiones?.length() ?: 0

                for (i in 0 until cantidad) {
                    // The !! cannot fail, since cantidad is above 0 only when versiones is
                    // non-null.
                    val version = versiones!!.getJSONObject(i)
                    val etiqueta = version.optString("version")
                    // Invierte el orden de las partes de la fecha, separadas por guiones.
                    val fecha = version.optString("fecha").split("-").reversed().joinToString("/")

                    // The date shown here has had its dash-separated parts reversed and joined
                    // with slashes, so "a-b-c" appears as "c/b/a". A missing fecha gives an empty
                    // string.
                    Text(
                        text = "Versi\u00f3n $etiqueta \u00b7 $fecha",
                        color = Colores.tinta,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )

                    val lista = version.optJSONArray("items")
                    val filas = lista?.length() ?: 0
                    for (k in 0 until filas) {
                        // Each item is expected to be a JSON array whose index 0 is the kind key
                        // and whose index 1 is the text.
                        val item = lista!!.getJSONArray(k)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Known kinds are replaced by their label from marcas. An unknown key
                            // is shown exactly as written, and a missing one shows as an empty
                            // string.
                            Text(
                                text = marcas[item.optString(0)] ?: item.optString(0),
                                color = Colores.tintaTenue,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(top = 1.dp),
                            )
                            // weight(1f) gives this text the rest of the row's width, so long text
                            // wraps while the label keeps its own width.
                            Text(
                                text = item.optString(1),
                                color = Colores.tinta,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        },
        containerColor = Colores.l1,
        shape = RoundedCornerShape(20.dp),
    )
}
