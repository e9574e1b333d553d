package com.zalrebex.zangi.core.wrapper;

/**
 * Base class for wrappers that hold a native resource.
 */
public abstract class NativeResource {

    /**
     * Handle of the native resource; zero when released.
     */
    private long nativeHandle;

    /**
     * Whether the native resource is initialized.
     */
    protected boolean initialized;

    /**
     * Releases the native resource.
     */
    public synchronized void release() {
        // Releasing twice does nothing, because the handle is already zero.
        if (nativeHandle == 0)	{
            return;
        }

        if(initialized) {
            initialized = false;
        }

        // Only the Java fields are reset here; no native call is made.
        nativeHandle = 0;
    }

    /**
     * Releases the native resource when the instance is garbage collected.
     */
    @Override
    protected void finalize() {
        release();
    }
}
