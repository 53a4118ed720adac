package com.apptimize;

// SKELETON, owner H: to be written
interface ValueConverter<T0, T1> {
}
