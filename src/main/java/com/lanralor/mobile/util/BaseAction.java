package com.lanralor.mobile.util;

/**
 * Base class for an action run through {@link #execute()}
 */
public abstract class BaseAction {
    public static final Companion Companion = new Companion();

    /**
     * Subclasses put the whole action here; the base class never calls it.
     */
    public abstract void execute();

    public static final class Companion {
        private Companion() {
        }
    }
}
