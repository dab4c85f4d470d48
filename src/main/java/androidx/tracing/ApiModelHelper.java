/*
 * Static one-line wrappers, each forwarding to a single platform call, constructor or field
 * assignment so callers reach these APIs through one method.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;

/*
 * Static wrappers around calls to platform APIs that are not present
 * in every API level.
 */
public final class ApiModelHelper {

    /**
     * Passes the flags straight to the service's own registerReceiver and returns whatever Intent
     * that call returns.
     */
    public static Intent registerReceiver(CastRemoteDisplayLocalService service,
                                   BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    /**
     * The returned loader searches its own dex path before delegating to the parent.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * Only constructs the exception; the caller decides whether to throw it.
     */
    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    /**
     * Mutates the caller's options object, so every later decode using it gets this color space.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) { options.inPreferredColorSpace = colorSpace; }

    public static void noOp() {
    }
}
