// Stand-in for loading the native engine libzangicore through ReLinker (com.getkeepsafe.relinker),
// which NotificationHelper's static block does: the library can't be had here, and its native
// methods are answered by ShadowZangiWrapper, so loading it only records the name.
package com.zalrebex.zangi.stubs;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(value = ReLinker.class, isInAndroidSdk = false)
public class ShadowReLinker {
    private static final Set<String> loaded = new CopyOnWriteArraySet<>();

    @Implementation
    protected static void loadLibrary(Context context, String library) {
        // Other names throw; ReLinker would load any packaged library.
        if (!"zangicore".equals(library)) {
            throw new UnsatisfiedLinkError("no stand-in for native library " + library);
        }
        loaded.add(library);
    }

    public static boolean isLoaded(String library) {
        return loaded.contains(library);
    }
}
