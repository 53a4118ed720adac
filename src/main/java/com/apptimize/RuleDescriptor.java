/*
 * Pairs the label and name of a targeting rule and writes them as a two-field JSON object under
 * Descriptor's shared keys.
 */
package com.apptimize;

// Names the TargetingRule that an EventItem comes from: its display label and its name.
class RuleDescriptor extends Descriptor {
    final String label;
    final String name;

    RuleDescriptor(String label, String name) {
        this.label = label;
        this.name = name;
    }

    // its JSON form in a stored change item (read back by Descriptor.fromJson)
    org.json.JSONObject toJson() {
        return new org.json.JSONObject().put(Descriptor.NAME, name).put(Descriptor.LABEL, label);
    }
}
