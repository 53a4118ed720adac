/*
 * Each setter stores its field through the builder's put and returns put's result, so calls chain:
 * create().setName(n).setVariant(v).setProperties(p). The builder is given the type string
 * "variant".
 */
package com.apptimize;

import java.util.Map;

// The user's participation in an experiment variant: its name, the variant and properties.
final class VariantEvent extends Builder<VariantEvent, Counters> {
    private VariantEvent() {
        super("variant");
    }

    static VariantEvent create() {
        return new VariantEvent();
    }

    VariantEvent setName(String name) {
        return put("name", name);
    }

    VariantEvent setVariant(VariantInfo variant) {
        return put("variant", variant);
    }

    VariantEvent setProperties(Map<String, Object> properties) {
        return put("properties", properties);
    }
}
