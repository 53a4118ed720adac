/*
 * Lists the compiled classes of the library package and forces each one, nested classes included,
 * to load and initialize, collecting every failure so one run reports them all.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Every class of the library loads: it passes verification and its static initializer runs.
@RunWith(RobolectricTestRunner.class)
public class ClassLoadTest {
    @Test
    public void everyClassLoads() throws Exception {
        List<String> failures = new ArrayList<String>();
        // The path is relative to the working directory, so the test must run from the module
        // root; listFiles returns null when the directory is absent.
        File[] files = new File("target/classes/com/apptimize").listFiles();
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".class")) {
                continue;
            }
            // Strips the six characters of ".class"; nested classes keep their "$" names, which
            // Class.forName accepts.
            String className = "com.apptimize." + name.substring(0, name.length() - 6);
            try {
                Class.forName(className, true, getClass().getClassLoader());
            } catch (Throwable t) {
                failures.add(className + ": " + t);
            }
        }
        assertEquals(String.join("\n", failures), 0, failures.size());
    }
}
