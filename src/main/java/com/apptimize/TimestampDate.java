/*
 * The second argument is ignored; a null millis throws NullPointerException when it is unboxed.
 */
package com.apptimize;

import java.util.Date;

// A Date made from a stored millisecond timestamp (DeviceInfoUtils.toDate).
class TimestampDate extends Date {
    TimestampDate(Long millis, Object unused) {
        super(millis);
    }
}
