package com.apptimize;

import java.util.Set;

// The caller's side of NetworkClient.fetch: told how the app's config request ended (the metadata URLs it names).
interface ResultCallback extends ResponseCallback<Set<String>> {
}
