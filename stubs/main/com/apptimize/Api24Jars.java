package com.apptimize;

// Stand-in for the device's hook runtime: the encoded hook jars for API 24-25. The real payloads patch a
// device's runtime and can't be had here, so every layer is empty and HookManager loads none.
class Api24Jars {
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
