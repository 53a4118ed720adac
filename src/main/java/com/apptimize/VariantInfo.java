/*
 * Two instances are equal when both ids match, and toJson writes them under experimentId and
 * variantId.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONObject;

// One experiment variant the user takes part in, as events carry it.
final class VariantInfo implements Serializable {
    final long experimentId;
    final long variantId;

    VariantInfo(long experimentId, long variantId) {
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    JSONObject toJson() {
        return new JSONObject().put("experimentId", experimentId).put("variantId", variantId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariantInfo && ((VariantInfo) o).experimentId == experimentId && ((VariantInfo) o).variantId == variantId;
    }

    @Override
    public int hashCode() {
        // For example, experiment 2 and variant 5 give 2*31+5 = 67; the long is cut to an int
        // after the arithmetic.
        return (int) (experimentId * 31 + variantId);
    }
}
