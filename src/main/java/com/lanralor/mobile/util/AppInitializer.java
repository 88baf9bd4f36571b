/*
 * Holds one static entry point, init, that takes and returns nothing and does no work; the private
 * constructor keeps the class from being instantiated.
 */
package com.lanralor.mobile.util;

/**
 * Start-up hook that LoginActivity calls before it builds its screen ("Add the right initializers").
 * Its only caller passes nothing and reads nothing back, and nothing in the tree says what a build
 * adds here: this build's initialisers (logging, configuration, evidence handler, sign-in SDK) all run
 * in LanralorApp.onCreate, so there is nothing left to add.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init() {
    }
}
