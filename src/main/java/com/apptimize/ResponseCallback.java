package com.apptimize;

// SKELETON, owner B: to be written
class ResponseCallback<T0> {
}
