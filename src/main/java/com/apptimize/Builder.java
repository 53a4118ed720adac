package com.apptimize;

// SKELETON, owner D: to be written
class Builder<T0, T1> {
}
