// Stand-in for the native OpenGL renderer of libzangicore behind core/wrapper/GLRendererWrapper,
// which can't be had here. The renderer is not rebuilt: each initOpenGl gives a new id and the
// other calls draw nothing.
package com.zalrebex.zangi.stubs;

import com.zalrebex.zangi.core.wrapper.GLRendererWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = GLRendererWrapper.class, isInAndroidSdk = false)
public class ShadowGLRendererWrapper {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    @Implementation
    protected static int initOpenGl(int surface) {
        return nextId.getAndIncrement();
    }

    @Implementation
    protected static void onSurfaceChanged(int id, int width, int height) {
    }

    @Implementation
    protected static void onDrawFrame(int id, int count, int width, int height) {
    }

    @Implementation
    protected static void destroy(int id) {
    }

    @Implementation
    protected static void clearFrame(int id) {
    }
}
