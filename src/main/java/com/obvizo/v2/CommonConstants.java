/*
 * Holds the custom scheme that starts the app's deep-link URIs.
 */
package com.obvizo.v2;

public class CommonConstants {
    // The app's custom scheme for deep links.
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "radiomvv://";
}
