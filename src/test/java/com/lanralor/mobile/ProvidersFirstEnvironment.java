/*
 * Extends Robolectric's Android test environment: the constructor turns on provider installation,
 * and resetState, which runs between tests, clears a static field named instance in each listed
 * class after the base reset. The nested Spec is the entry that points Robolectric at this class.
 */
package com.lanralor.mobile;

import java.lang.reflect.Field;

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
 * starts), and the app's singletons emptied after each test, as a new process starts with them
 * empty (Robolectric keeps the app's classes, and so their statics, from one test to the next).
 * Registered through META-INF/services for every RobolectricTestRunner test.
 */
public class ProvidersFirstEnvironment extends AndroidTestEnvironment {

    /**
     * Each class named here must declare a static field called exactly instance. A missing class
     * or field fails every test with an IllegalStateException.
     */
    private static final String[] SINGLETONS = {
        "com.lanralor.mobile.service.UploadScheduler",
        "com.lanralor.mobile.data.DataStore",
        "com.lanralor.mobile.service.CertifiedLocationManager",
        "com.lanralor.mobile.service.VolleySingleton",
        "com.lanralor.mobile.service.Session",
        "com.lanralor.mobile.NoteCache",
        "com.lanralor.mobile.LineStore",
    };

    public ProvidersFirstEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
            ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
        super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        // With this set, the manifest's providers are installed while the application starts,
        // before Application.onCreate runs.
        setInstallContentProviders(true);
    }

    @Override
    public void resetState() {
        // The base reset runs first, then the app's own singletons are cleared.
        super.resetState();
        for (String name : SINGLETONS) {
            try {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                // The target is null because the field is static, and writing null makes the next
                // getInstance-style call build a fresh object.
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The spec that Robolectric's injector finds through META-INF/services. */
    public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
        public Spec() {
            super(ProvidersFirstEnvironment.class);
        }
    }
}
