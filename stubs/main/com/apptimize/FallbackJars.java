package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for other API levels. The real payloads patch a
// device's runtime and can't be had here, so every layer is empty and HookManager loads none.
class FallbackJars {
    static String layerOne() {
        return "";
    }

    static String layerTwo() {
        return "";
    }

    static String layerThree() {
        return "";
    }

    static String layerFour() {
        return "";
    }
}
