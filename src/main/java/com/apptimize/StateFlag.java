/*
 * Plain constants with no fields; their declared order sets ordinal and compareTo.
 */
package com.apptimize;

// The states of the metadata loader that MetadataStateChangedListener reports.
public enum StateFlag {
    REFRESHING,
    PENDING,
    UP_TO_DATE
}
