/*
 * Contract exposing an active flag, a count and status text.
 */
package com.zalrebex.zangi.core.api2;

public interface AccountInfo extends Startable {
    boolean isActive();

    int getCount();

    String getStatusText();
}
