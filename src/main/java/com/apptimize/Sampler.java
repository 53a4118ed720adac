/*
 * Holds one draw that update computes again and getSample reads; both are synchronized, so a
 * reader never sees a half-written double.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// This user's sample for the metadata: a stable draw in [0, 1) from the metadata's sampling seed and the
// user id (a name UUID), which conditions compare to take a share of users.
class Sampler {
    private double sample;

    synchronized void update(String sampling, EvaluationContext context) {
        // For example, seed "s" and user "u" give the key "s/u", and the same pair always yields
        // the same sample.
        final String key = sampling + '/' + context.getUserId();
        final long bits = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits();
        // Keeps the 53 high bits of the UUID's low half and divides them by 2^53: all-zero bits
        // give 0.0 and all-one bits give (2^53-1)/2^53, just under 1.
        sample = (bits >>> 11) / (double) (1L << 53);
    }

    synchronized double getSample() {
        return sample;
    }
}
