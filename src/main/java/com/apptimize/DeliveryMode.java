/*
 * The two constants chosen for each tracked event and passed to SenderBackend.dispatch.
 */
package com.apptimize;

// How soon a tracked event is written to the tracking database: PRIMARY at once, SECONDARY with the
// event buffer's next periodic flush.
enum DeliveryMode {
    PRIMARY,
    SECONDARY
}
