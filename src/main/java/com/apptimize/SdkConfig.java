/*
 * A plain holder of two final strings read by the request code; it checks neither for null.
 */
package com.apptimize;

// The library's facts for its requests: its version (sent in the User-Agent) and the address of the
// metadata server's config request (while it is null the request fails).
class SdkConfig {
    final String version;
    final String metadataUrl;

    SdkConfig(String version, String metadataUrl) {
        this.version = version;
        this.metadataUrl = metadataUrl;
    }
}
