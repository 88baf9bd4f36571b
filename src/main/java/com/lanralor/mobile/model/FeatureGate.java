/*
 * Single-method contract reporting whether some feature is turned on.
 */
package com.lanralor.mobile.model;

public interface FeatureGate {
    boolean isEnabled();
}
