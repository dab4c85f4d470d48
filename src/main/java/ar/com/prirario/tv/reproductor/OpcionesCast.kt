/*
 * Configures the Cast framework with a fixed receiver application and media options without a
 * notification.
 */
package ar.com.prirario.tv.reproductor

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

class OpcionesCast : OptionsProvider {
    override fun getCastOptions(c: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId("CC1AD845")
        .setCastMediaOptions(CastMediaOptions.Builder().setNotificationOptions(null).build())
        .build()

    /**
     * No extra session providers are added.
     */
    override fun getAdditionalSessionProviders(c: Context): List<SessionProvider>? = null
}
