package com.zalrebex.zangi.core.services;

/**
 * The engine seen as the holder of the app's services; ZangiEngine implements it and hands itself
 * out through getEngineService().
 */
public interface EngineService {
}
