/*
 * Builds the config request's URL from the SDK's metadata URL plus appKey and userId query
 * parameters, and names the request "config".
 */
package com.apptimize;

import android.net.Uri;

// The app's config request: asks the metadata server for the URLs of the app's metadata, by app key and
// user, sending the hash of the URL list last applied (the server answers 304 while it still holds).
class ConfigRequest extends FetchSetRequest {
    ConfigRequest(NetworkClient client, String appKey, String userId) {
        // When no metadata URL is configured, FetchSetRequest gets a null URL; otherwise
        // Uri.Builder encodes the key and user id.
        super(client, client.sdkConfig.metadataUrl == null ? null : Uri.parse(client.sdkConfig.metadataUrl).buildUpon()
                .appendQueryParameter("appKey", appKey).appendQueryParameter("userId", userId).build().toString());
        this.hash = client.configStore.getHash();
        this.name = "config";
    }
}
