/*
 * prepare ignores its config.
 */
package com.apptimize;

// Stand-in for the device's hook runtime: readies the runtime before a hook jar is loaded. Nothing to
// ready here.
class JarLoadPreparer {
    static void prepare(ConfigProvider config) {
    }
}
