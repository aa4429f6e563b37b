/*
 * Shared constants for the CDN base address and two relative channel file paths.
 */
package com.cyrotor.client;

final class AstraCdnContract {
    static final String BASE_URL = "https://cdn.release-host.example/mobile/client/";
    static final String CHANNEL_PATH = "releases/production/channel-v3.tsv";
    static final String LEGACY_CHANNEL_PATH = "channels/astra-mobile-v2.tsv";

    private AstraCdnContract() {
    }
}
