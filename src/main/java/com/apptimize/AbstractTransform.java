package com.apptimize;

// SKELETON, owner C1: to be written
class AbstractTransform<T0, T1> {
}
