/*
 * Builds and posts high-priority system notifications for avisos, which sound and vibrate. Tapping
 * one opens MainActivity with the aviso serialized as JSON under EXTRA_AVISO. mostrar first calls
 * crearCanal so the "avisos" channel exists before posting. It then derives one integer that
 * serves as both the PendingIntent request code and the notification id.
 */
package ar.com.prirario.tv.servicio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ar.com.prirario.tv.MainActivity
import ar.com.prirario.tv.R
import ar.com.prirario.tv.datos.Aviso
import ar.com.prirario.tv.datos.Marca
import org.json.JSONObject

/**
 * Notificaciones del sistema para los avisos.
 * Tocarla abre la app con el aviso como extra.
 */
object Notificaciones {

    const val CANAL = "avisos"
    const val EXTRA_AVISO = "aviso"

    fun crearCanal(ctx: Context) {
        // Notification channels exist only from Android O onward; older versions take priority and
        // sound from the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val canal = NotificationChannel(CANAL, "Avisos", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Mensajes del servicio y versiones nuevas de la app"
            enableVibration(true)
            // Timings in milliseconds: no delay, vibrate 150, pause 80, vibrate 150.
            vibrationPattern = longArrayOf(0, 150, 80, 150)
        }
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }

    fun mostrar(ctx: Context, aviso: Aviso, etiqueta: String?) {
        crearCanal(ctx)
        val abrir = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra(EXTRA_AVISO, JSONObject()
                .put("id", aviso.id).put("titulo", aviso.titulo).put("cuerpo", aviso.cuerpo)
                .put("tipo", aviso.tipo).put("version", aviso.version).toString())
        // The same etiqueta gives the same code, so a later aviso with that label replaces the
        // earlier notification and, through FLAG_UPDATE_CURRENT, its extras. Without an etiqueta,
        // the time makes the code differ between calls.
        val reqCode = (etiqueta ?: (aviso.titulo + System.currentTimeMillis())).hashCode()
        val pending = PendingIntent.getActivity(
            ctx, reqCode, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        Marca.iniciar(ctx)
        val noti = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setColor(Marca.actual.color)
            .setContentTitle(aviso.titulo)
            .setContentText(aviso.cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(aviso.cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)   // suena y vibra
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Without notification permission, notify can throw SecurityException; it is ignored and
        // nothing is shown.
        try {
            NotificationManagerCompat.from(ctx).notify(reqCode, noti)
        } catch (_: SecurityException) {
            // sin permiso de notificaciones: no se le puede mostrar nada.
        }
    }
}
