/*
 * The application class also serves as the library's metadata listener, printing each state set
 * and each foreground notice to standard output.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.StateFlag;

import java.util.EnumSet;

// The example app: the listener it hands to the library prints what the library tells it.
public class ExampleApplication extends Application implements Apptimize.MetadataStateChangedListener {
    @Override
    public void onMetadataStateChanged(EnumSet<StateFlag> state) {
        // EnumSet's toString lists the flags in their declaration order.
        System.out.println("  listener: metadata state " + state);
    }

    @Override
    public void onApptimizeForegrounded(boolean willRefreshMetadata) {
        System.out.println("  listener: foregrounded, will refresh the metadata: " + willRefreshMetadata);
    }
}
