package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for API 26, empty like PrimaryJars'.
class Api26Jars extends PrimaryJars {
}
