package com.apptimize;

// SKELETON, owner A: to be written
interface PreferenceEditor {
}
