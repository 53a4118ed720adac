/*
 * The example's only screen: onCreate starts the library, registers the application as its
 * metadata listener and shows a text view.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;

// The example app's screen: when it is made, it starts the library with the app's key (once per
// application) and hands in the app's listener.
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(getApplication(), "example-app-key");
        // The cast needs the running application class to be ExampleApplication, as ExampleApp's
        // Config sets it; any other class throws ClassCastException.
        Apptimize.addMetadataStateChangedListener((ExampleApplication) getApplication());
        TextView text = new TextView(this);
        text.setText("Hello");
        setContentView(text);
    }
}
