package com.apptimize;

// SKELETON, owner F: to be written
interface SessionCallbacks {
}
