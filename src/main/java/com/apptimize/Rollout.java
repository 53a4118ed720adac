/*
 * Decides which rollout stage this device is in and keeps it in static state that currentValue and
 * the is* queries read. initialize first loads a stored stage, taken from a debug override or a
 * number in a file. Given a user id that parses as a UUID, it then picks the stage from the
 * sampling policy. In most paths a stored stage wins; otherwise the UUID's low bits are compared
 * with each stage's fraction. Before initialize runs, every query sees NONE.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class Rollout {
    private static final String tag = Rollout.class.getSimpleName();

    /**
     * Never NONE once initialize has run, because it is set to INITIAL first and later only to the
     * stored stage when that stage is not NONE, or to a named stage.
     */
    private static RolloutStage stage = RolloutStage.NONE;
    /**
     * Stage from the debug override or the stage file, or NONE when neither gives a known stage.
     */
    private static RolloutStage storedStage = RolloutStage.NONE;

    public static void initialize(Context context, String userId, SamplingPolicy samplingPolicy) {

        // This is set before the UUID check, so an unparsable user id still leaves the device in
        // INITIAL rather than in a stage from an earlier call.
        stage = RolloutStage.INITIAL;

        loadStage(context);

        UUID uuid;
        try {
            uuid = UUID.fromString(userId);
        } catch (Exception e) {
            //can't do anything with this uuid, just bail
            return;
        }

        // With a fixed rollout value no UUID sampling happens: the stored stage wins, and
        // otherwise the time-interval flag chooses ENABLED over INITIAL.
        if (samplingPolicy.useFixedRolloutValue()) {
            if (storedStage != RolloutStage.NONE) {
                stage = storedStage;
            } else if (samplingPolicy.useTimeIntervalRollout()) {
                stage = RolloutStage.ENABLED;
            } else {
                stage = RolloutStage.INITIAL;
            }
        } else if (storedStage != RolloutStage.NONE) {
            stage = storedStage;
        } else if (samplingPolicy.useTimeIntervalRollout()) {
            // the device UUID is checked against the fraction of each stage
            stage = isSampled(uuid, RolloutStage.ENABLED) ? RolloutStage.ENABLED : RolloutStage.EXCLUDED;
            // Both checks use the same UUID ratio, so a device lands in PENDING only when its
            // ratio is below both the ENABLED and the PENDING fraction.
            if (stage == RolloutStage.ENABLED && isSampled(uuid, RolloutStage.PENDING)) {
                stage = RolloutStage.PENDING;
            }
        } else if (isSampled(uuid, RolloutStage.SUSPENDED)) {
            stage = RolloutStage.SUSPENDED;
        } else if (isSampled(uuid, RolloutStage.PENDING)) {
            stage = RolloutStage.PENDING;
        }

        Logger.debug(tag, strings[5] + stage.getValue());
    }

    public static int currentValue() {
        return stage.getValue();
    }

    public static boolean isActive() {
        return stage == RolloutStage.ENABLED || stage == RolloutStage.PENDING;
    }

    public static boolean isSuspended() {
        return stage == RolloutStage.SUSPENDED;
    }

    public static boolean isPending() {
        return stage == RolloutStage.PENDING;
    }

    private static boolean isSampled(UUID uuid, RolloutStage s) {
        // A stored stage equal to s counts as sampled without looking at the UUID.
        if (storedStage == s) {
            return true;
        }
        // The low 28 bits of the UUID's least significant half, divided by their maximum
        // 0xfffffff, give a ratio from 0 to 1 that stays the same for the same user on every run.
        // For example, low bits 0x4000000 give about 0.25, which is sampled when the stage
        // fraction is above that.
        long leastSigBits = uuid.getLeastSignificantBits();
        long leastFlippedBits = leastSigBits & 0xfffffff;
        return (((double) leastFlippedBits) / 0xfffffff) < s.getFraction();
    }

    private static void loadStage(Context ctx) {

        // A forced debug stage replaces whatever the file holds, and the file is not read.
        if (DebugSwitches.forcedRolloutStage != RolloutStage.NONE) {
            storedStage = DebugSwitches.forcedRolloutStage;
            Logger.debug(tag, strings[1] + storedStage.getValue());
            return;
        }

        // Reset first, so a stage from an earlier call does not survive a missing or unreadable
        // file.
        storedStage = RolloutStage.NONE;
        long defaultVal = storedStage.getValue();
        long loadedVal = defaultVal;

        String val = Maps.readFile(new File(strings[2], strings[0]));
        if (val != null) {
            try {
                loadedVal = Long.parseLong(val);
            } catch (Exception e) {
                // An unparsable value is logged, and loadedVal keeps NONE's value.
                Logger.error(tag, strings[4] + val, e);
            }
        }

        // Maps the number back to a stage by its value; a number that no stage uses leaves
        // storedStage at NONE.
        for (RolloutStage s : RolloutStage.values()) {
            if (s.getValue() == loadedVal) {
                storedStage = s;
                break;
            }
        }

        if (val != null) {
            Logger.debug(tag, strings[3] + storedStage.getValue());
        }
    }
    /**
     * Log message prefixes plus the parent and child names of the stage file, filled once by the
     * static block below and indexed by position.
     */
    private static final String[] strings;


    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // every character is XOR-ed with a rolling five-value key
            if (chars.length > 0) do {
                int key;
                // i % 5 picks the key, so keys repeat every five characters; for example, the
                // character at i = 7 uses case 2.
                switch (i % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 109;
                        break;
                    default:
                        key = 126;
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
