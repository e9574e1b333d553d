/*
 * Marker contract that adds no methods beyond those Startable declares.
 */
package com.zalrebex.zangi.core.api2;

public interface SettingsService extends Startable {
}
