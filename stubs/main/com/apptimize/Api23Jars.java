package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for API 23, empty like PrimaryJars'.
class Api23Jars extends PrimaryJars {
}
