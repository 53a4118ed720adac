/*
 * Represents one targeting rule built from JSON: a name, a label, gate and rule condition lists,
 * and a read-only list of value maps. fromJson builds it, filling in a default name and label and
 * requiring a values array, and toJson writes it back out. toEventItem pairs the label and name
 * with the values. As an Evaluable it is a leaf that hands itself to an EventFilter; as a
 * ConditionSource it exposes the conditions of its gates and rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetingRule implements ConditionSource, Evaluable {

    private final String name;
    private final String label;
    private final GateList gates;
    private final RuleList rules;
    private final List<MapWrapper> values;

    TargetingRule(String name, String label, GateList gates, RuleList rules, List<MapWrapper> values) {
        this.name = name;
        this.label = label;
        this.gates = gates;
        this.rules = rules;
        // Wrapped read-only, so holders of this list cannot change it, though later changes to the
        // passed list still show through the view.
        this.values = Collections.unmodifiableList(values);
    }

    public static TargetingRule fromJson(JSONObject json, ConfigProvider configProvider) {
        // optString returns an empty string for a missing key, so the empty check covers both
        // absent and blank names.
        String ruleName = json.optString(strings[5]);
        if (ruleName == null || "".equals(ruleName)) {
            ruleName = strings[2];
        }
        String displayName = json.optString(strings[4]);
        if (displayName == null || "".equals(displayName)) {
            displayName = strings[3];
        }

        GateList gates = GateList.fromJson(json, configProvider);
        RuleList rules = RuleList.fromJson(json, configProvider);

        // A missing or non-array values entry stops parsing with RuleException, whereas a missing
        // name or label falls back to a default.
        JSONArray jsonValues = json.optJSONArray(strings[1]);
        if (jsonValues == null) {
            throw new RuleException(strings[0]);
        } else {
            return new TargetingRule(ruleName, displayName, gates, rules, MapWrapper.fromJsonArray(jsonValues));
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // Gates and rules write their own keys into the same object before the name, label and
        // values are added.
        gates.writeTo(json);
        rules.writeTo(json);
        json.put(strings[6], name);
        json.put(strings[7], label);
        // Null values are skipped, so the values key can be absent from the output.
        if (values != null) {
            json.put(strings[8], MapWrapper.toJsonArray(values));
        }

        return json;
    }

    public EventItem toEventItem() {
        List<RuleDescriptor> descriptors = new ArrayList<RuleDescriptor>();
        // The event item carries a single descriptor, built with the label first and then the
        // name.
        descriptors.add(new RuleDescriptor(label, name));
        return new EventItem(descriptors, values);
    }

    @Override public List<Condition> getRules() {
        return rules.getConditions();
    }

    @Override public List<Condition> getGates() {
        return gates.getConditions();
    }
    
    @Override public boolean accept(EventFilter filter) {
        // The filter makes the decision; this rule only passes itself in.
        return filter.accepts(this);
    }
    
    @Override public List<Evaluable> getChildren() {
        // No children, so tree walks stop at this rule.
        return Collections.emptyList();
    }
    /**
     * Key names, default texts and the RuleException message used by fromJson and toJson, filled
     * once by the static block below and indexed by position.
     */
    private static final String[] strings;


    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // every character is XOR-ed with a rolling five-value key
            if (chars.length > 0) do {
                int key;
                // i % 5 picks the key, so the fifth character (i = 4) takes the default case and
                // the sixth (i = 5) starts over at 113.
                switch (i % 5) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 111;
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 114;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
