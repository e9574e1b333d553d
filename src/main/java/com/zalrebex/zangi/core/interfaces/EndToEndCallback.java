/*
 * A single-method callback that hands one untyped Object to the implementer.
 */
package com.zalrebex.zangi.core.interfaces;

public interface EndToEndCallback {
    void callBack(Object object);
}
