package com.apptimize;

// SKELETON, owner B: to be written
class CachedResponse {
}
