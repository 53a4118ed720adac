/*
 * Declares an app variable. Constructing one registers it in VarRegistry at once, so creating it
 * is enough to make its name and default known.
 */
package com.apptimize;

// A variable the app declares with its default value; the experiments may set another value under its
// name. Declared variables are kept in VarRegistry.
public class ApptimizeVar {
    final String name;
    final Object defaultValue;

    public ApptimizeVar(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        VarRegistry.add(this);
    }
}
