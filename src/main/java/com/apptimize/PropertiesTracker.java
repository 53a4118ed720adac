package com.apptimize;

// The owner of a PropertiesInterceptor, which keeps per object the String properties that a hooked
// (String, String) setter gave it.
class PropertiesTracker {
}
