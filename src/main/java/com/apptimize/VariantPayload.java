/*
 * A JSON object that holds the variant id, variant name and experiment name under three keys from
 * its own string table. It also keeps the reporter, the enrollment and the evaluation context for
 * later use.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariantPayload extends JSONObject {
    final EventReporter eventReporter;
    final Long variantId;
    final Enrollment variant;
    final EvaluationContext state;
    private static final String[] keys;

    static {
        // string table, each entry XOR-decoded with a five-value key
        String[] encoded = {"", "", ""};
        // Each character is XORed with the key for its position modulo five, for example position
        // 6 gives 6 % 5 = 1 and key 102.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;
    }

    /**
     * The fields are assigned before the puts because the puts read variantId and variant from
     * them; put throws JSONException, which goes to the caller.
     */
    VariantPayload(EventReporter eventReporter, Long variantId, Enrollment variant, EvaluationContext state) throws JSONException {
        super();
        this.eventReporter = eventReporter;
        this.variantId = variantId;
        this.variant = variant;
        this.state = state;
        // The variant id is unboxed here, so a null variantId throws NullPointerException before
        // any key is written.
        this.put(VariantPayload.keys[2], this.variantId.longValue());
        this.put(VariantPayload.keys[0], this.variant.getVariantName());
        this.put(VariantPayload.keys[1], this.variant.getExperimentName());
    }
}
