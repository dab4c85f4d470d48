/*
 * Static helpers that each wrap one platform call: registering a receiver with flags, starting a
 * media route builder, creating a class loader, and setting a decode color space. Two of the
 * methods have empty bodies and do nothing when called.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaRoute2Info;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Intent m(CastRemoteDisplayLocalService castRemoteDisplayLocalService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        // The flags int is passed through unchanged, and the registration's returned intent is
        // handed straight back.
        return castRemoteDisplayLocalService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ MediaRoute2Info.Builder m(String str, CharSequence charSequence) {
        return new MediaRoute2Info.Builder(str, charSequence);
    }

    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        // This loader searches its own dex path before asking the parent, the reverse of the usual
        // parent-first order.
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        // Only the options object is changed; the color space takes effect when these options are
        // later used to decode.
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void m$1() {
    }
}
