/*
 * Implementations return the key that identifies their custom event type.
 */
package com.apptimize;

// The type of a custom event, under the key the editor knows it by.
interface EventType {
    String getKey();
}
