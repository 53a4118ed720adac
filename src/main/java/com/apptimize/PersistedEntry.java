package com.apptimize;

// SKELETON, owner D: to be written
class PersistedEntry<T0> {
}
