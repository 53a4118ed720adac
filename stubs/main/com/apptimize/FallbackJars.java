package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for devices no other set fits, empty like PrimaryJars'.
class FallbackJars extends PrimaryJars {
}
