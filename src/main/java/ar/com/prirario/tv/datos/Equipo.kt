package ar.com.prirario.tv.datos

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Datos del equipo donde corre la app: modelo comercial y plataforma. */
object Equipo {

    /** Paquetes de las variantes móvil y Android TV. */
    const val PAQUETE_CELULAR = "ar.com.layer1.tv"
    const val PAQUETE_TV = "ar.com.layer1.androidtv"

    /** True si el equipo es un televisor (Fire TV, modo TV o leanback). */
    @Volatile
    var esTelevisor = false
        /**
         * False until iniciar runs, and only iniciar changes it.
         */
        private set

    /** Modelos de Fire TV por código de Build.MODEL. */
    private val fireTv = mapOf(
        "AFTB" to "Fire TV (1.ª gen.)",
        "AFTS" to "Fire TV (2.ª gen.)",
        "AFTN" to "Fire TV (3.ª gen.)",
        "AFTM" to "Fire TV Stick (1.ª gen.)",
        "AFTT" to "Fire TV Stick (2.ª gen.)",
        "AFTSSS" to "Fire TV Stick (3.ª gen.)",
        "AFTSS" to "Fire TV Stick Lite",
        "AFTMM" to "Fire TV Stick 4K",
        "AFTKM" to "Fire TV Stick 4K (2.ª gen.)",
        "AFTKA" to "Fire TV Stick 4K Max",
        "AFTKRT" to "Fire TV Stick 4K Max (2.ª gen.)",
        "AFTKAUK002" to "Fire TV Stick HD",
        "AFTA" to "Fire TV Cube (1.ª gen.)",
        "AFTR" to "Fire TV Cube (2.ª gen.)",
        "AFTGAZL" to "Fire TV Cube (3.ª gen.)",
    )
    @Volatile
    var esFireTv = false
        private set

    /** Paquete de la app que corre: lo fija iniciar. */
    @Volatile
    private var paquete = ""

    val appDeCelularEnTv get() = esTelevisor && paquete == PAQUETE_CELULAR

    fun iniciar(c: Context) {
        paquete = c.packageName
        // Either the Amazon system feature or an "AFT" model prefix is enough to count as Fire TV.
        esFireTv = c.packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            Build.MODEL.startsWith("AFT")
        val modo = (c.getSystemService(Context.UI_MODE_SERVICE)
            as? UiModeManager)?.currentModeType
        // esFireTv must be set first, since any Fire TV counts as a television.
        esTelevisor = esFireTv
            || modo == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            || c.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Before iniciar, esFireTv is false, so a Fire TV is named as manufacturer plus model code.
     */
    fun modelo(): String = nombreDe(Build.MANUFACTURER, Build.MODEL, esFireTv)

    /** Nombre comercial a partir de fabricante y modelo técnico. */
    fun nombreDe(fabricante: String, modelo: String, fire: Boolean = fabricante.equals("Amazon", true) || modelo.startsWith("AFT")): String =
        when {
            // "AFTMM" gives "Fire TV Stick 4K (AFTMM)", and an unlisted "AFTXYZ" gives "Fire TV
            // (AFTXYZ)".
            fire -> fireTv[modelo]?.let { "$it ($modelo)" } ?: "Fire TV ($modelo)"
            // Build.MODEL a veces ya incluye la marca: sin duplicarla.
            modelo.startsWith(fabricante, ignoreCase = true) -> modelo
            else -> "$fabricante $modelo".trim()
        }

    /**
     * Reads "App" until iniciar has detected a television.
     */
    fun plataforma(): String = if (appDeCelularEnTv) "App de celular en TV" else "App"
}
