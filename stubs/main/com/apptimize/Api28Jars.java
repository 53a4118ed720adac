package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for API 28, empty like PrimaryJars'.
class Api28Jars extends PrimaryJars {
}
