package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for API 24, empty like PrimaryJars'.
class Api24Jars extends PrimaryJars {
}
