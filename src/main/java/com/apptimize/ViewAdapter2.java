package com.apptimize;

// SKELETON, owner H: to be written
class ViewAdapter2<T0, T1> {
}
