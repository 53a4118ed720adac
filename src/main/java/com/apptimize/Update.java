package com.apptimize;

// SKELETON, owner C1: to be written
class Update {
}
