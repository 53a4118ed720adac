package com.apptimize;

// SKELETON, owner D: to be written
class HeartbeatEvent {
}
