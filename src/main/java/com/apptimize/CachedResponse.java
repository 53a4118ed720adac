/*
 * Immutable pair of a date and a text; both are returned as given, the Date object included.
 */
package com.apptimize;

import java.util.Date;

// A flag file read back by FileFlagTask: when it was last written and its text (the names it holds).
class CachedResponse {
    private final Date date;
    private final String names;

    CachedResponse(Date date, String names, Object unused) {
        this.date = date;
        this.names = names;
    }

    Date getDate() {
        return date;
    }

    String getNames() {
        return names;
    }
}
