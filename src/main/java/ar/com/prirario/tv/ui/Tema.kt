package ar.com.prirario.tv.ui

import androidx.compose.foundation.background
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ar.com.prirario.tv.R

/**
 * Tema raíz: paleta oscura y tipografía Figtree. La paleta concreta
 * vive en [Colores], y estas constantes solo las proyectan al
 * vocabulario de Material.
 */

/** Bandera del estilo de vidrio. */
const val VIDRIO = true

/** Figtree empaquetada en res/font, en cuatro pesos: Normal, Medium,
 * SemiBold y Bold. */
val Letra = FontFamily(
    Font(R.font.figtree_regular,  FontWeight.Normal),
    Font(R.font.figtree_medium,   FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_bold,     FontWeight.Bold),
)

/** Rota el matiz de un color los grados indicados sobre el círculo HSV. */
private fun girarTono(color: Color, grados: Float): Color {
    val hsv = FloatArray(3)
    // HSVToColor builds an opaque color, so any alpha in the input is lost. The glows set their
    // own alpha afterwards through copy.
    android.graphics.Color.colorToHSV(color.toArgb(), hsv)
    // Adding 360 before the modulo keeps negative turns in range, because Kotlin's float % keeps
    // the sign of the dividend. For hue 10 and -40: (10 - 40 + 360) % 360 = 330, not -30. Turns
    // below -360 would still come out negative.
    hsv[0] = (hsv[0] + grados + 360f) % 360f
    return Color(android.graphics.Color.HSVToColor(hsv))
}

/**
 * Fondo de pantalla: base oscura con tres resplandores radiales, el de
 * la marca y dos con el tono girado (+35° y -40°), corridos hacia los
 * bordes.
 */
fun Modifier.fondoDePantalla(): Modifier {
    // background comes first in the chain, so the base l0 fill lies under the glows.
    return background(Colores.l0).drawBehind {
        // Read once per draw so all three glows start from the same brand color.
        val marca = Colores.marca
        // Radii scale with the longer side. At 1920x1080 radio is 1920, so the first glow reaches
        // 864 px.
        val radio = maxOf(size.width, size.height)
        fun luz(color: Color, alfa: Float, fx: Float, fy: Float, escala: Float) {
            drawRect(
                Brush.radialGradient(
                    listOf(color.copy(alpha = alfa), Color.Transparent),
                    center = Offset(size.width * fx, size.height * fy),
                    radius = radio * escala,
                ),
            )
        }
        // Centers are fractions of the size and may fall outside 0..1. This one sits just above
        // the top edge, at (614, -65) on 1920x1080.
        luz(marca, 0.40f, 0.32f, -0.06f, 0.45f)
        luz(girarTono(marca, 35f), 0.32f, 1.02f, 0.45f, 0.42f)
        luz(girarTono(marca, -40f), 0.24f, -0.04f, 1.02f, 0.40f)
    }
}

/** Aplica la tipografía Figtree a un TextStyle conservando el resto
 * (size, weight, italic, letterSpacing) tal cual lo trae el
 * componente Material3 por defecto. Solo se cambia la family. */
private fun TextStyle.conLetra(): TextStyle = copy(fontFamily = Letra)

/** Mismo concepto a nivel Typography: 15 roles Material3, todos con
 * la familia nueva. */
private fun Typography.conLetra(): Typography = Typography(
    displayLarge   = displayLarge.conLetra(),
    displayMedium  = displayMedium.conLetra(),
    displaySmall   = displaySmall.conLetra(),
    headlineLarge  = headlineLarge.conLetra(),
    headlineMedium = headlineMedium.conLetra(),
    headlineSmall  = headlineSmall.conLetra(),
    titleLarge     = titleLarge.conLetra(),
    titleMedium    = titleMedium.conLetra(),
    titleSmall     = titleSmall.conLetra(),
    bodyLarge      = bodyLarge.conLetra(),
    bodyMedium     = bodyMedium.conLetra(),
    bodySmall      = bodySmall.conLetra(),
    labelLarge     = labelLarge.conLetra(),
    labelMedium    = labelMedium.conLetra(),
    labelSmall     = labelSmall.conLetra(),
)

/** Tema de la app: esquema oscuro con la paleta de [Colores] y Figtree
 * tanto en la tipografía como en el estilo de texto local. */
@Composable
fun TemaLayerOne(contenido: @Composable () -> Unit) {
    // Roles not listed here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Colores.tinta, onPrimary = Colores.l0,
            secondary = Colores.foco,
            background = Colores.l0,
            onBackground = Colores.tinta, surface = Colores.ventana, onSurface = Colores.tinta,
            surfaceVariant = Colores.l2, onSurfaceVariant = Colores.tintaTenue,
            error = Colores.atencion,
            outline = Colores.filete,
        ),
        typography = Typography().conLetra(),
    ) {
        // Text that reads LocalTextStyle directly, rather than a typography role, also gets
        // Figtree.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = Letra),
            content = contenido,
        )
    }
}
