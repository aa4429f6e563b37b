/*
 * Compile-time constants select the distribution channel, the local development policy and the
 * policy backend base address; IS_SIDELOAD is true because DISTRIBUTION equals sideload.
 */
package com.cyrotor.client;

final class AstraAndroidSecurityConfig {
    static final String DISTRIBUTION = "sideload";

    static final boolean IS_SIDELOAD = "sideload".equals(DISTRIBUTION);

    static final boolean DEVELOPMENT_LOCAL_POLICY = false;

    static final String POLICY_BACKEND_URL = "https://www.policy-backend.example/integrity/";

    private AstraAndroidSecurityConfig() {
    }
}
