/*
 * install returns at once.
 */
package com.apptimize;

// Stand-in for the device's hook runtime: the hooks installed once the runtime passed its self-test.
// The runtime can't be had here, so there are none.
class PostInitHooks {
    static void install() {
    }
}
