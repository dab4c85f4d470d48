/*
 * Builds the profile picker screen and its dialogs. PantallaPerfiles shows the profiles as cards
 * and switches between choosing and editing. In edit mode a tap opens DialogoPerfil, which keeps
 * name, color, photo, avatar and the child flag in local state and runs the save or delete as a
 * suspend action on the IO dispatcher. When that action succeeds, the dialog calls back into the
 * screen, which closes it and calls alCambiarLista. Leaving an active child profile under parental
 * control goes through DialogoPin, and alElegir runs only after verificarPin returns true. Inicial
 * draws the round picture used by the cards and the preview, and SelectorAvatar temporarily takes
 * the place of the edit dialog.
 */
package ar.com.prirario.tv.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.com.prirario.tv.datos.Marca
import ar.com.prirario.tv.datos.Perfil
import ar.com.prirario.tv.datos.Perfiles
import ar.com.prirario.tv.navegacion.focoInicial
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de selección de perfil. Permite elegir un perfil y también crearlos, editarlos y
 * borrarlos; después de cada cambio guardado se llama a `alCambiarLista`. Con `alVolver` se
 * puede salir sin elegir.
 *
 * Regla del **perfil infantil**: si el perfil activo es infantil y el control parental está
 * activo, elegir otro perfil pide el PIN.
 */
@Composable
fun PantallaPerfiles(
    controlParental: Boolean,
    alElegir: (Perfil) -> Unit,
    alCambiarLista: () -> Unit,
    alVolver: (() -> Unit)?,
) {
    // This scope belongs to the screen, not to a dialog, so a save launched here keeps running
    // after the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // When true, tapping a card opens that profile's dialog instead of choosing it. The same flag
    // switches the title and the toggle button's label.
    var editando by remember { mutableStateOf(false) }
    var perfilEditado by remember { mutableStateOf<Perfil?>(null) } // null = cerrado
    // Set only by the "Nuevo" tile. With perfilEditado still null, the dialog opens in create
    // mode.
    var creando by remember { mutableStateOf(false) }
    var pinPendiente by remember { mutableStateOf<Perfil?>(null) } // perfil esperando PIN para elegirlo
    // This value is read once per composition and used both for the selected highlight and for the
    // child-profile rule in elegir.
    val actual = Perfiles.actual

    // Every condition must hold before the PIN is asked for. Re-choosing the same child profile,
    // or any choice while controlParental is false, goes straight to alElegir.
    fun elegir(elegido: Perfil) {
        // Salir del perfil infantil (con el control activo) exige el PIN parental.
        if (actual != null && actual.infantil && elegido.id != actual.id && controlParental) {
            // The choice is stored rather than applied, and the PIN dialog further down then
            // appears for this destination.
            pinPendiente = elegido
        } else alElegir(elegido)
    }

    // BACK equivale a «Volver» cuando se puede volver.
    if (alVolver != null) BackHandler { alVolver() }

    // The outer column keeps the thin brand strip fixed at the top, while the inner column
    // scrolls.
    Column(modifier = Modifier.fillMaxSize().fondoDePantalla()) {
        // This is a 3dp full-width strip painted in the brand color.
        Box(
            modifier = Modifier.fillMaxWidth().height(3.dp).background(Colores.marca))
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo shows the brand name at 44dp.
            LogoMarca(44.dp, Marca.actual.nombre)
            Text(
                text = if (editando) "Tocá un perfil para cambiarlo" else "¿Quién mira?",
                color = Colores.tinta, fontSize = 30.sp, fontWeight = FontWeight.Bold,
            )

            // The cards wrap onto new rows and stay centered, with 16dp gaps in both directions.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the first card asks focoInicial to be active, so it alone is flagged for
                // initial focus.
                Perfiles.lista.forEachIndexed { idx, p ->
                    TarjetaPerfil(
                        perfil = p,
                        seleccionado = actual != null && p.id == actual.id,
                        modifier = Modifier.focoInicial(activo = idx == 0),
                        onClick = { if (editando) perfilEditado = p else elegir(p) },
                    )
                }
                // The "Nuevo" tile appears only while there are at most four profiles. With five,
                // it disappears and no more can be created from here.
                if (Perfiles.lista.size < 5) {
                    // The tile is 150dp wide, the same as TarjetaPerfil, so it lines up with the
                    // cards in the row.
                    Tocable(
                        onClick = { creando = true },
                        modifier = Modifier.width(150.dp),
                        color = Colores.l1, forma = forma,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // This 84dp circle matches the size Inicial uses in the cards.
                            Box(
                                modifier = Modifier.size(84.dp).clip(CircleShape).background(Colores.l2),
                                contentAlignment = Alignment.Center,
                            ) { Text("+", fontSize = 40.sp, color = Colores.tintaTenue) }
                            // An empty 8dp box acts as the gap between the circle and the label.
                            Box(modifier = Modifier.height(8.dp))
                            Text("Nuevo", color = Colores.tintaTenue, fontSize = 17.sp)
                        }
                    }
                }
            }

            // The action row holds the edit toggle and, when a way back exists, the back button.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The same button both enters and leaves edit mode. Leaving does not close any
                // open dialog, because the dialog is controlled by its own state.
                Boton(
                    if (editando) "Listo" else "Editar perfiles",
                    { editando = !editando },
                )
                // It is hidden when alVolver is null, which matches the BackHandler being left
                // unregistered in that case.
                if (alVolver != null) Boton("Volver", onClick = alVolver)
            }

            // A fixed hint line at the bottom of the scrolling column.
            Text(
                "Cada perfil tiene sus favoritos. El perfil infantil no muestra los canales con " +
                    "control parental.",
                color = Colores.tintaTenue, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
    }

    // The dialog is in create mode when perfilEditado is null and in edit mode otherwise. Closing
    // it clears both flags, so it leaves composition and its remembered state is thrown away.
    if (creando || perfilEditado != null) {
        // DialogoPerfil closes itself only through alCerrar or guardar. A successful save reaches
        // guardar with an empty action, because the real work has already run in its ejecutar.
        DialogoPerfil(
            perfil = perfilEditado, controlParental = controlParental, alcance = scope,
            alCerrar = {
                creando = false
                perfilEditado = null
            },
            guardar = { accion ->
                scope.launch {
                    // The action runs first, and only after it returns is the dialog closed and
                    // the list refreshed. This order keeps the dialog open for the whole length of
                    // the action.
                    accion()
                    creando = false
                    perfilEditado = null
                    // The list-change callback runs after every successful save or delete.
                    alCambiarLista()
                }
            },
        )
    }

    // The dialog exists only while a destination is waiting for the PIN. Clearing pinPendiente,
    // whether by cancelling or by a correct PIN, removes it.
    pinPendiente?.let { destino ->
        DialogoPin(
            mensaje = "Para salir del perfil infantil, ingresá el PIN del control parental.",
            alCerrar = { pinPendiente = null },
            verificar = { pin ->
                val ok = runCatching { withContext(Dispatchers.IO) { verificarPin(pin) } }.getOrDefault(false)
                if (ok) { pinPendiente = null; alElegir(destino) }
                ok
            },
        )
    }
}

/**
 * TarjetaPerfil draws one 150dp card with the picture, the name cut to one line with an ellipsis,
 * and a label line below it.
 */
@Composable
private fun TarjetaPerfil(perfil: Perfil, seleccionado: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Tocable(
        onClick = onClick, modifier = modifier.width(150.dp),
        seleccionado = seleccionado, color = Colores.l1, forma = forma,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The picture here is always the profile's own, because no preview image is passed.
            Inicial(perfil, 84.dp)
            Text(
                perfil.nombre, color = Colores.tinta, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Línea fija bajo el nombre: un espacio cuando no hay etiqueta.
            Text(
                when {
                    // The child flag is checked first, so a profile with id 0 that is also a child
                    // profile shows "Infantil".
                    perfil.infantil -> "Infantil"
                    // Id 0 is the one this file treats as the main profile, the same test
                    // DialogoPerfil uses for esPrincipal.
                    perfil.id == 0L -> "Principal"
                    else            -> " "
                },
                color = Colores.tintaTenue, fontSize = 13.sp,
            )
        }
    }
}

/** Círculo del perfil: la foto (`imagen` si se pasa, si no la del perfil), o el avatar, o la
 *  inicial del nombre sobre el color del perfil. */
@Composable
fun Inicial(p: Perfil, tamano: Dp, imagen: Any? = null) {
    // The circle is always filled with the profile's color, so a photo that fails to load or has
    // transparent areas still sits on that color.
    Box(
        modifier = Modifier.size(tamano).clip(CircleShape).background(Color(p.color), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A passed imagen wins even when the profile has no stored photo. An empty foto string
        // counts as no photo.
        val foto = imagen ?: p.foto.takeIf { it.isNotEmpty() }
        if (foto != null) {
            // The photo is cropped to fill the whole circle.
            AsyncImage(
                model = foto, contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (p.avatar.isNotEmpty()) {
            // The avatar text scales with the circle. For example, 84dp gives a 46.2sp avatar.
            Text(p.avatar, fontSize = (tamano.value * 0.55f).sp)
        } else {
            // With an empty name, take(1) returns an empty string, so only the colored circle
            // shows. At 84dp the initial is 37.8sp.
            Text(
                p.nombre.take(1).uppercase(), color = Color.White,
                fontSize = (tamano.value * 0.45f).sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Crear o editar un perfil: nombre, color, foto, avatar y casilla **Infantil**. Del perfil
 * principal solo se cambian la foto y el avatar. Con un perfil infantil bajo control parental
 * se muestra además el campo del PIN, que acompaña al guardado y al borrado.
 */
@Composable
private fun DialogoPerfil(
    perfil: Perfil?,
    controlParental: Boolean,
    alcance: CoroutineScope,
    alCerrar: () -> Unit,
    guardar: (accion: suspend () -> Unit) -> Unit,
) {
    // A null perfil means create mode, and then esPrincipal is false.
    val esPrincipal = perfil?.id == 0L // del perfil principal solo se editan foto y avatar
    var nombre by remember { mutableStateOf(perfil?.nombre ?: "") }
    // An existing profile starts on the palette entry whose parsed value equals its stored color.
    // If none matches, or when creating, the palette index is the profile count modulo the palette
    // size, so with 7 profiles and 6 colors it is index 1.
    var color by remember { mutableStateOf(perfil?.let { p -> Perfiles.COLORES.firstOrNull { android.graphics.Color.parseColor(it) == p.color } } ?: Perfiles.COLORES[Perfiles.lista.size % Perfiles.COLORES.size]) }
    // The child checkbox starts from the profile's flag, or unchecked for a new profile.
    var infantil by remember { mutableStateOf(perfil?.infantil ?: false) }
    var avatar by remember { mutableStateOf(perfil?.avatar ?: "") }
    // Foto nueva: bytes para el guardado + Uri para la vista previa.
    // `quitarFoto` marca el borrado de la que tenía el perfil.
    var foto by remember { mutableStateOf<ByteArray?>(null) }
    // This Uri is only for the preview. The bytes in foto are what get sent to guardarPerfil.
    var fotoSrc by remember { mutableStateOf<Uri?>(null) }
    // This flag is sent to guardarPerfil and also hides the stored photo in the preview.
    var quitarFoto by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var selectorAvatarAbierto by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // True mientras corre un guardado o un borrado: un segundo toque no lanza otro.
    var guardando by remember { mutableStateOf(false) }
    // This uses the stored child flag, not the checkbox. Unticking "Infantil" still shows the PIN
    // field, and the PIN is still sent.
    val bloqueado = perfil != null && perfil.infantil && controlParental
    val scope = rememberCoroutineScope()
    // The picker result goes to cargarFoto along with setters for the photo bytes, the preview
    // Uri, the removal flag and the error message. A cancelled pick returns null and changes
    // nothing.
    val selectorFoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { cargarFoto(context, uri, { foto = it }, { fotoSrc = it }, { quitarFoto = it }, { errorMsg = it }) }
    }
    // Subir una foto propia está disponible en esta app.
    val admiteFoto = true

    /** Corre `accion` en IO, en el alcance de la pantalla, que sigue aunque el diálogo se cierre;
     *  si falla muestra el error, si no le pasa el cierre a `guardar`. */
    fun ejecutar(accion: suspend () -> Unit): Job = alcance.launch(start = CoroutineStart.UNDISPATCHED) {
        if (guardando) return@launch
        guardando = true
        // runCatching turns any exception from the action into a failed result instead of letting
        // it escape the coroutine.
        val resultado = runCatching { withContext(Dispatchers.IO) { accion() } }
        guardando = false
        // A failure's message is shown at the top of the dialog, or its class when it has none. A
        // success clears any earlier error.
        errorMsg = resultado.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
        // An empty action is passed, so the caller only closes the dialog and calls
        // alCambiarLista.
        if (errorMsg == null) guardar { }
    }

    // All the remember calls above run before this early return, so the half-edited name, color,
    // photo and PIN survive while the avatar picker is open.
    if (selectorAvatarAbierto) {
        // Choosing an icon both sets the avatar and closes the picker. Closing without choosing
        // keeps the previous avatar.
        SelectorAvatar(
            actual = avatar,
            alElegir = { avatar = it; selectorAvatarAbierto = false },
            alCerrar = { selectorAvatarAbierto = false },
        )
        return
    }

    // This preview profile mirrors the unsaved edits. A new profile gets id -1 and a blank name
    // shows as "?".
    val previo = Perfil(
        id = perfil?.id ?: -1L, nombre = nombre.ifBlank { "?" },
        color = if (esPrincipal) perfil!!.color else android.graphics.Color.parseColor(color),
        infantil = infantil, avatar = avatar,
        // «Quitar» se ve aplicado antes de guardar: el preview pone la foto vacía si se la quitaron.
        foto = if (quitarFoto) "" else perfil?.foto.orEmpty(),
    )
    // The photo buttons count a new pick or a stored photo that has not been marked for removal.
    val hayFoto = fotoSrc != null || previo.foto.isNotEmpty()

    // Tapping outside the dialog or pressing back discards every unsaved edit through alCerrar.
    AlertDialog(
        onDismissRequest = alCerrar,
        shape = RoundedCornerShape(20.dp),
        containerColor = Colores.ventana,
        title = {
            Text(
                if (perfil == null) "Nuevo perfil"
                else if (esPrincipal) "Avatar de ${perfil.nombre}"
                else "Editar perfil",
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The last save, delete or photo-load error stays visible until ejecutar clears it
                // or another error replaces it.
                errorMsg?.let { AvisoProblema(it) }

                // Foto + acciones en una fila.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The new pick's Uri is passed as imagen so the preview shows it before any
                    // save.
                    Inicial(previo, 64.dp, imagen = fotoSrc)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (admiteFoto) {
                            Boton(
                                texto = if (hayFoto) "Cambiar foto" else "Subir foto",
                                enabled = true,
                                onClick = {
                                    selectorFoto.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                                        ),
                                    )
                                },
                            )
                        }
                        // Removing the photo clears a new pick right away. It marks the stored
                        // photo for deletion only if one exists, so a new profile never sends
                        // quitarFoto as true.
                        if (hayFoto) Boton("Quitar la foto", enabled = true, onClick = {
                            foto = null
                            fotoSrc = null
                            // Solo marca el borrado si el perfil ya tenía una foto guardada.
                            quitarFoto = perfil?.foto?.isNotEmpty() == true
                        })
                        // The avatar can still be chosen while a photo is set, but Inicial shows
                        // the photo first.
                        Boton(
                            texto = if (avatar.isEmpty()) "Elegir avatar" else "Cambiar avatar",
                            enabled = true,
                            onClick = { selectorAvatarAbierto = true },
                        )
                        // Clearing the avatar makes Inicial fall back to the initial when there is
                        // no photo.
                        if (avatar.isNotEmpty()) Boton("Usar la inicial", enabled = true, onClick = { avatar = "" })
                    }
                }
                if (hayFoto) {
                    // This note explains that Inicial puts the photo ahead of the avatar.
                    Text("Con foto, el avatar no se muestra.", color = Colores.tintaTenue, fontSize = 13.sp)
                } else if (!admiteFoto) {
                    Text(
                        "Para poner una foto propia, subila desde la app del celular o desde la web.",
                        color = Colores.tintaTenue, fontSize = 13.sp,
                    )
                }

                // Name, color, the child flag and the PIN are hidden for the main profile, so its
                // saved values stay the ones it was seeded with.
                if (!esPrincipal) {
                    // The name is cut to 40 characters as it is typed, including pasted text.
                    OutlinedTextField(
                        value = nombre, onValueChange = { nombre = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true, shape = formaChica,
                        colors = camposColores(),
                    )

                    Text("Color", color = Colores.tintaTenue, fontSize = 13.sp)
                    // Each swatch stores its hex string, and a selected swatch shows a white
                    // check.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The selection is compared as strings, so only an exact palette entry is
                        // marked.
                        Perfiles.COLORES.forEach { hex ->
                            Tocable(
                                { color = hex }, Modifier.size(40.dp), hex == color,
                                Colores.l1, CircleShape, false,
                            ) {
                                Box(
                                    modifier = Modifier.align(Alignment.Center).size(30.dp)
                                        .background(Color(android.graphics.Color.parseColor(hex)), CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The check mark appears only on the swatch whose hex equals
                                    // the chosen color.
                                    if (hex == color) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking the box changes only local state. Nothing is saved until
                        // Guardar.
                        Checkbox(
                            checked = infantil,
                            onCheckedChange = { infantil = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Colores.tinta, uncheckedColor = Colores.tintaTenue,
                                checkmarkColor = Colores.l0,
                            ),
                        )
                        Text("Infantil: sin los canales con control parental",
                            color = Colores.tinta, fontSize = 15.sp)
                    }
                    // The PIN field appears only for an existing child profile under parental
                    // control.
                    if (bloqueado) {
                        // The input keeps only digits, up to four, so "12a345" becomes "1234".
                        OutlinedTextField(
                            value = pin,
                            onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(4) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("PIN del control parental") },
                            singleLine = true, shape = formaChica,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                            colors = camposColores(),
                        )
                    }
                }
            }
        },
        confirmButton = {
            Boton("Guardar", onClick = {
                if (nombre.isBlank()) {
                    // A blank name stops the save before any IO runs.
                    errorMsg = "Poné un nombre."
                } else {
                    // guardarPerfil gets the photo bytes and the removal flag separately. The pin
                    // is an empty string whenever the field was hidden.
                    ejecutar {
                        guardarPerfil(
                            base = perfil,
                            nombre = nombre,
                            color = color,
                            infantil = infantil,
                            avatar = avatar,
                            pin = pin,
                            foto = foto,
                            quitarFoto = quitarFoto,
                        )
                    }
                }
            }, tipo = TipoBoton.PRINCIPAL, enabled = !guardando)
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Borrar: solo un perfil existente, no el principal.
                if (perfil != null && !esPrincipal) {
                    // Delete goes through the same error handling as save. On success the dialog
                    // closes and the list is refreshed.
                    Boton("Borrar", onClick = { ejecutar { borrarPerfil(perfil, pin) } }, enabled = !guardando)
                }
                // Cancel drops every unsaved edit, including a picked photo.
                Boton("Cancelar", onClick = alCerrar)
            }
        },
    )
}

/**
 * Selector de avatar: primero se elige el **conjunto** de íconos y después el **ícono puntual**
 * del grillado, que se entrega a `alElegir`.
 */
@Composable
fun SelectorAvatar(actual: String, alElegir: (String) -> Unit, alCerrar: () -> Unit) {
    // Each set is a pair of a name and its list of icon strings.
    val conjuntos = Perfiles.avatares
    var idx by remember {
        // The picker opens on the set that holds the current avatar. If none holds it,
        // indexOfFirst returns -1, which is raised to 0.
        mutableStateOf(conjuntos.indexOfFirst { actual in it.second }.coerceAtLeast(0))
    }
    // Closing without tapping an icon leaves the caller's avatar as it was.
    AlertDialog(
        onDismissRequest = alCerrar,
        shape = RoundedCornerShape(20.dp),
        containerColor = Colores.ventana,
        confirmButton = { Boton("Cerrar", onClick = alCerrar) },
        title = { Text("Avatar") },
        text = {
            if (conjuntos.isEmpty()) {
                // This branch also keeps conjuntos[idx] from being read on an empty list.
                Text(
                    "Los avatares llegan del portal: actualizá la app con conexión.",
                    color = Colores.tintaTenue,
                )
            } else {
                Column(
                    modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Conjuntos de avatares; el activo, resaltado.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a set's name only switches the grid below, and the active set is
                        // drawn as the main button.
                        conjuntos.forEachIndexed { i, (nombre, _) ->
                            Boton(nombre, tipo = if (i == idx) TipoBoton.PRINCIPAL else TipoBoton.NORMAL, enabled = true, onClick = { idx = i })
                        }
                    }
                    // Íconos del conjunto: tocar uno lo elige.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // focoInicial also gets idx, and only the first icon of the shown set is
                        // flagged active.
                        conjuntos[idx].second.forEachIndexed { ai, a ->
                            Tocable(
                                onClick = { alElegir(a) },
                                modifier = Modifier.size(60.dp).focoInicial(idx, activo = ai == 0),
                                seleccionado = a == actual,
                                color = Colores.l2, forma = RoundedCornerShape(14.dp),
                            ) {
                                // Each icon is drawn as 32sp text in a 60dp rounded tile, and the
                                // current avatar is marked as selected.
                                Text(a, modifier = Modifier.align(Alignment.Center), fontSize = 32.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** PIN para salir del perfil infantil. */
@Composable
fun DialogoPin(mensaje: String, alCerrar: () -> Unit, verificar: suspend (String) -> Boolean) {
    // PIN and error state reset only when the dialog enters composition again.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Each press of Aceptar launches a separate check in this scope.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = alCerrar,
        shape = RoundedCornerShape(20.dp),
        containerColor = Colores.ventana,
        title = { Text("Perfil infantil") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(mensaje, color = Colores.tinta)
                // The error shows only after a failed check and stays while the user types again.
                error?.let { AvisoProblema(it) }
                // The same rule applies here: digits only, four at most.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(4) },
                    // El campo toma el foco al abrir.
                    modifier = Modifier.fillMaxWidth().focoInicial(),
                    singleLine = true, colors = camposColores(), shape = formaChica,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                    ),
                )
            }
        },
        confirmButton = {
            Boton("Aceptar", tipo = TipoBoton.PRINCIPAL, onClick = {
                scope.launch {
                    // An exception from verificar counts as a wrong PIN. On success this dialog
                    // does nothing itself, because the caller decides whether to close it.
                    val ok = runCatching { verificar(pin) }.getOrDefault(false)
                    if (!ok) {
                        // A wrong PIN clears the field so the next try starts empty.
                        error = "PIN incorrecto."
                        pin = ""
                    }
                }
            })
        },
        dismissButton = { Boton("Cancelar", onClick = alCerrar) },
    )
}
