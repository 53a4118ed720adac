package com.apptimize;

// SKELETON, owner D: to be written
interface TrackingStore {
}
