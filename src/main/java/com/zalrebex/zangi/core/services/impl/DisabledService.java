/*
 * A settings service that does nothing: both start and stop report failure by returning false.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.api2.SettingsService;

public class DisabledService extends EngineServiceBase implements SettingsService {

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }
}
