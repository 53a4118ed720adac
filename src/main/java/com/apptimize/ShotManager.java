package com.apptimize;

// SKELETON, owner G: to be written
class ShotManager {
}
