package com.apptimize;

// SKELETON, owner E: to be written
class ActivityLifecycleCallback {
}
