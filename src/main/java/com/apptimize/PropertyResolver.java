package com.apptimize;

// SKELETON, owner H: to be written
interface PropertyResolver {
}
