/*
 * Holds the server origin used for token storage and download-link checks.
 */
package com.telronia.app;

/** Origin of the app's server. */
final class Server {
    static final String ORIGIN = BuildConfig.SERVER;

    private Server() {
    }
}
