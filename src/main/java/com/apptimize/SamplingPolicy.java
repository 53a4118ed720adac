package com.apptimize;

// How Rollout picks the stage of this device when no stage is stored.
interface SamplingPolicy {
    // Take no sample: a device without a stored stage gets ENABLED (time-interval rollout) or INITIAL.
    boolean useFixedRolloutValue();

    // Roll out over time: sample the device into ENABLED (or PENDING) against EXCLUDED.
    boolean useTimeIntervalRollout();
}
