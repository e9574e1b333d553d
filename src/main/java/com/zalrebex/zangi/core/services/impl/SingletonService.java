/*
 * Provides one shared AppService whose start and stop do no work and always return true.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.api2.AppService;

public class SingletonService extends EngineServiceBase implements AppService {

    private SingletonService() {
    }

    /**
     * The holder class loads on the first call and creates the sole instance once; later calls
     * return that same object.
     */
    public static SingletonService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    private static class SingletonHolder {

        private static final SingletonService INSTANCE = new SingletonService();
    }

}
