package com.zalrebex.zangi;

import javax.inject.Inject;
import javax.inject.Named;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part of a start: as a device does before the application's onCreate, Robolectric
 * creates the content providers that the app's manifest declares (its own setting, off by default).
 * Registered for every test in META-INF/services.
 */
public class ManifestProvidersEnvironment extends AndroidTestEnvironment {

    /**
     * Robolectric's injector builds this through the annotated constructor; the named Sdk
     * parameters must keep these names.
     */
    @Inject
    public ManifestProvidersEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
            ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
        super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        // Called after super, so every sandbox using this environment creates the manifest's
        // providers before MainApp.onCreate.
        setInstallContentProviders(true);
    }

    /** Hands this environment to Robolectric's sandboxes. */
    public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
        @Inject
        public Spec() {
            // Names the class Robolectric builds sandboxes with in place of its default
            // environment.
            super(ManifestProvidersEnvironment.class);
        }
    }
}
