/*
 * Placeholder tracks are always allowed; the check has no condition.
 */
package com.opentok.client;

public class FeatureCheck {

    public static boolean allowPlaceholderTracks() { return true; }
}
