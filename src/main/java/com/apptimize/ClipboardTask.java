package com.apptimize;

// SKELETON, owner A: to be written
class ClipboardTask {
}
