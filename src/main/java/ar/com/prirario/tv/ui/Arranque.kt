package ar.com.prirario.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.com.prirario.tv.datos.Marca
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Animación de arranque: el logo de la marca crece y aparece, después su nombre; al terminar
 * llama a [onListo]. Tapa la primera pantalla mientras dura.
 */
@Composable
fun Arranque(onListo: () -> Unit) {
    val logo = remember { Animatable(0f) }
    val nombre = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        launch { logo.animateTo(1f, tween(1400, easing = FastOutSlowInEasing)) }
        delay(900)
        nombre.animateTo(1f, tween(900))
        // El logo queda a la vista hasta completar la duración del sonido y la marca.
        delay(3300)
        onListo()
    }
    Box(Modifier.fillMaxSize().fondoDePantalla(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Box(Modifier.graphicsLayer {
                alpha = logo.value
                scaleX = 0.7f + 0.3f * logo.value
                scaleY = scaleX
            }) { LogoMarca(alto = 120.dp, descripcion = Marca.actual.nombre) }
            Text(
                Marca.actual.nombre, color = Colores.tinta, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.graphicsLayer { alpha = nombre.value },
            )
        }
    }
}
