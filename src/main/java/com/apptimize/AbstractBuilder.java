package com.apptimize;

// SKELETON, owner B: to be written
class AbstractBuilder<T0, T1> {
}
