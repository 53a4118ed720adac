/*
 * Returns a new StrictMode thread policy built with every check permitted, made fresh on each
 * call.
 */
package com.apptimize;

import android.os.StrictMode;

// The thread policy HookManager loads its hook class under (disk and other checks off).
class PolicyFactory {
    static StrictMode.ThreadPolicy permissive() {
        return new StrictMode.ThreadPolicy.Builder().permitAll().build();
    }
}
