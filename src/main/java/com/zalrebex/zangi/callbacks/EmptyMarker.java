/*
 * Declares no methods, so it works only as a type tag on implementing classes.
 */
package com.zalrebex.zangi.callbacks;

public interface EmptyMarker {
}
