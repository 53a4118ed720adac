package com.apptimize;

// SKELETON, owner G: to be written
interface ViewState {
}
