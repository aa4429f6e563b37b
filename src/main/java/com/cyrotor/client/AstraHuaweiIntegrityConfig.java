/*
 * Compile-time switch and numeric app id for the integrity request.
 */
package com.cyrotor.client;

final class AstraHuaweiIntegrityConfig {
    static final boolean ENABLED = true;
    static final String APP_ID = "000000000";

    private AstraHuaweiIntegrityConfig() {
    }
}
