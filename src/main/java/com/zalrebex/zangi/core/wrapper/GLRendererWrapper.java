/*
 * Declares static native functions for OpenGL rendering, with all bodies in native code; every
 * call except initOpenGl takes an int id.
 */
package com.zalrebex.zangi.core.wrapper;

public class GLRendererWrapper {
    public static native int initOpenGl(int surface);
    public static native void onSurfaceChanged(int id, int width, int height);
    public static native void onDrawFrame(int id, int count, int width, int height);
    public static native void destroy(int id);
    public static native void clearFrame(int id);
}
