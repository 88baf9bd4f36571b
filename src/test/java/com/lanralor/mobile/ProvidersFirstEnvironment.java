package com.lanralor.mobile;

import javax.inject.Named;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test host set-up: Robolectric's test environment with the manifest's ContentProviders created
 * before Application.onCreate, as a device does (Robolectric otherwise creates them lazily on first
 * use of their authority, so the providers' static content URIs are still null while LanralorApp
 * starts). Registered through META-INF/services for every RobolectricTestRunner test.
 */
public class ProvidersFirstEnvironment extends AndroidTestEnvironment {

    public ProvidersFirstEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
            ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
        super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        setInstallContentProviders(true);
    }

    /** The spec that Robolectric's injector finds through META-INF/services. */
    public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
        public Spec() {
            super(ProvidersFirstEnvironment.class);
        }
    }
}
