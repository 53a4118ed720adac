/*
 * Each stage pairs a stable integer, which is the form that gets stored, with its sampling
 * fraction; the fractions add up to 1.0, all of it on ENABLED.
 */
package com.apptimize;

// A rollout stage of this device: its value is the form stored in the stage file, its fraction the share
// of devices that sampling puts into the stage: sampling enables every device and makes none pending or
// suspended.
enum RolloutStage {
    NONE(0, 0.0),
    INITIAL(1, 0.0),
    ENABLED(2, 1.0),
    EXCLUDED(3, 0.0),
    PENDING(4, 0.0),
    SUSPENDED(5, 0.0);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    /**
     * This is the stored form of the stage, so renumbering a constant would make stage files
     * already written read back as a different stage.
     */
    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
