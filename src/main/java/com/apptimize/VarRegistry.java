/*
 * A static, process-wide registry guarded by the class lock. Several variables may share a name,
 * so each name maps to a list kept in order of adding.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The variables the app declared, by name.
class VarRegistry {
    private static final Map<String, List<ApptimizeVar>> vars = new HashMap<String, List<ApptimizeVar>>();

    static synchronized void add(ApptimizeVar var) {
        List<ApptimizeVar> named = vars.get(var.name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            vars.put(var.name, named);
        }
        named.add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> all = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : vars.entrySet()) {
            // Each list is copied, so callers can read the result outside the lock while add
            // continues; the variables themselves are shared.
            all.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return all;
    }
}
