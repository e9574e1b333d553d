/*
 * Holds the shared state of a media consumer around a native resource: a name, lifecycle flags and
 * a sort key used for ordering.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.NativeResource;

import java.math.BigInteger;

public class MediaConsumer implements Comparable<MediaConsumer> {

    protected final NativeResource wrapper;
    protected String name;
    protected boolean ready;
    protected boolean enabled;
    protected boolean closed;
    protected boolean active;
    protected BigInteger sortKey;
    protected boolean started;
    protected boolean paused;
    // Identifies this consumer in its plugin events; each consumer gets the next number.
    private static final java.util.concurrent.atomic.AtomicLong nextPluginId = new java.util.concurrent.atomic.AtomicLong();
    protected final long pluginId = nextPluginId.incrementAndGet();

    public MediaConsumer(NativeResource wrapper) {
        this.wrapper = wrapper;
        // Consumers start enabled; every other flag starts false.
        this.enabled = true;
    }

    public void setName(String newName){
        name = newName;
    }
    
    @Override
    public int compareTo(MediaConsumer other) {
        // Subtracts the int values of both sort keys, so both must be set; keys 7 and 3 give 4,
        // placing this one after.
        return sortKey.intValue() - other.sortKey.intValue();
    }
}
