/*
 * Holds an experiment's targeting setup read from JSON: an ordered list of condition sources,
 * primary and secondary target sets, and nested targeting rules. fromJson builds an immutable
 * instance and toJson writes it back, leaving out empty lists. computeBucket turns either a user
 * id or a hex-encoded unique id into a 30-bit bucket number by hashing each condition, in order,
 * into one digest, and returns null on any failure it handles. Every lookup string, including JSON
 * keys, algorithm names and log text, comes from a table unmasked once in the static initializer.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig implements TargetSource, Evaluable {
    private static final String logTag;
    /**
     * Order matters: computeBucket feeds each condition into the digest in this order, so
     * reordering the list changes every bucket.
     */
    private final List<ValueSource> conditions;
    private final PrimaryTargetSet primaryTargets;
    private final SecondaryTargetSet secondaryTargets;
    private final List<TargetingRule> children;
    private static final String[] strings;

    static {
        // table entries are stored masked: each char is XOR-ed with a repeating five-value key
        final String[] masked = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Each decoded string is interned and stored at the same index as its masked source,
        // because the code below reads entries by fixed position.
        final String[] decoded = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            final char[] chars = masked[index].toCharArray();
            int pos = 0;
            if (chars.length > 0) do {
                final int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ExperimentConfig.class.getSimpleName();
    }

    /**
     * Takes ownership of the lists built by fromJson and exposes them only through unmodifiable
     * views.
     */
    private ExperimentConfig(List<ValueSource> conditions, PrimaryTargetSet primaryTargets, SecondaryTargetSet secondaryTargets, List<TargetingRule> children) {
        this.conditions = Collections.unmodifiableList(conditions);
        this.primaryTargets = primaryTargets;
        this.secondaryTargets = secondaryTargets;
        this.children = Collections.unmodifiableList(children);
    }

    public static ExperimentConfig fromJson(JSONObject json, ConfigProvider diagnostics) {
        final List<ValueSource> conditions = new ArrayList<ValueSource>();
        // A missing or non-array value yields no conditions, so computeBucket would later log and
        // return null.
        final JSONArray conditionsArray = json.optJSONArray(strings[1]);
        if (conditionsArray != null) {
            for (int i = 0; i < conditionsArray.length(); i++) {
                conditions.add(ValueSource.fromJson(conditionsArray.getJSONObject(i)));
                // When TreeVariable.flag is nonzero, parsing stops after the first element.
                if (TreeVariable.flag != 0) {
                    break;
                }
            }
        }
        PrimaryTargetSet primaryTargets;
        primaryTargets = PrimaryTargetSet.fromJson(json, diagnostics);
        SecondaryTargetSet secondaryTargets;
        secondaryTargets = SecondaryTargetSet.fromJson(json , diagnostics);
        final List<TargetingRule> children = new ArrayList<TargetingRule>();
        final JSONArray childrenArray = json.optJSONArray(strings[0]);
        if (childrenArray != null) {
            for (int i = 0; i < childrenArray.length(); i++) {
                children.add(TargetingRule.fromJson(childrenArray.getJSONObject(i), diagnostics));
                if (TreeVariable.flag != 0) {
                    break;
                }
            }
        }
        return new ExperimentConfig(conditions, primaryTargets, secondaryTargets, children);
    }

    public JSONObject toJson() {
        JSONObject json;
        json = new JSONObject();
        // Empty lists are left out of the output entirely rather than written as empty arrays.
        if (!this.conditions.isEmpty()) {
            JSONArray conditionsJson;
            conditionsJson = new JSONArray();
            for (ValueSource condition : this.conditions) {
                conditionsJson.put(condition.toJson());
                if (TreeVariable.flag != 0) {
                    break;
                }
            }
            json.put(strings[19], conditionsJson);
        }
        // Each target set writes its own fields directly into the same object.
        this.primaryTargets.writeTo(json);
        this.secondaryTargets.writeTo(json);
        if (!this.children.isEmpty()) {
            JSONArray childrenJson;
            childrenJson = new JSONArray();
            for (TargetingRule child : this.children) {
                childrenJson.put(child.toJson());
                if (TreeVariable.flag != 0) {
                    break;
                }
            }
            json.put(strings[20], childrenJson);
        }
        return json;
    }

    public Integer computeBucket(String uniqueId, String userId) {
        Integer result;
        Integer ret;
        result = null;
        try {
            // With no conditions there is nothing to hash, so the method logs and returns null.
            if (this.conditions.isEmpty()) {
                Logger.logMessage(logTag, strings[5]);
            } else {
                final MessageDigest md = MessageDigest.getInstance(strings[10]);
                String rules;
                // A non-null userId takes precedence: its bytes, in the encoding named by the
                // table, are hashed under a fixed label. Otherwise uniqueId must be an even-length
                // hex string, and a null uniqueId throws a NullPointerException that none of the
                // catches below handle.
                if (userId != null) {
                    rules = this.hashRules(strings[3], userId.getBytes(strings[2]), md);
                    if (TreeVariable.flag != 0) {
                        rules = this.hashRules(uniqueId, ExperimentConfig.hexToBytes(uniqueId), md);
                    }
                } else {
                    rules = this.hashRules(uniqueId, ExperimentConfig.hexToBytes(uniqueId), md);
                }
                final byte[] digest = md.digest();
                // last four digest bytes read big-endian, limited to 30 bits
                final byte[] lb = Arrays.copyOfRange(digest, digest.length - 4, digest.length);
                // For example, trailing bytes FF 00 00 01 form 0xFF000001, and clearing the top
                // two bits gives 0x3F000001, so results always lie between 0 and 1073741823.
                ret = (((lb[3] & 0xFF) << 0 | (lb[2] & 0xFF) << 8 | (lb[1] & 0xFF) << 16 | (lb[0] & 0xFF) << 24) & 0x3FFFFFFF);
                // The string returned by hashRules is used only in this log line.
                Logger.logMessage(ExperimentConfig.logTag, strings[6] + rules + strings[7] + ret);
                result = ret;
            }
        }
        catch (NoSuchAlgorithmException ex) {
            // Each handled failure is logged and leaves result null, so callers must treat null as
            // no bucket.
            Logger.logThrowable(ExperimentConfig.logTag, strings[8], ex);
        }
        catch (UnsupportedEncodingException ex2) {
            Logger.logThrowable(ExperimentConfig.logTag, strings[11], ex2);
        }
        catch (IllegalArgumentException ex3) {
            Logger.logMessage(ExperimentConfig.logTag, strings[4] + ex3.getMessage());
        }
        catch (ConfigException ex4) {
            Logger.logMessage(ExperimentConfig.logTag, strings[9] + ex4.getMessage());
        }
        return result;
    }

    /**
     * Feeds one hash per condition into md, in list order, and returns a readable trace of what
     * was hashed. A JsonStringValueSource contributes the hash of its key, an EmptyValueSource
     * contributes the hash of the id bytes, and any other condition type raises ConfigException.
     */
    private String hashRules(final String userId, final byte[] utf8UserId, final MessageDigest md)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {
        String ret;
        ret = new String("");
        final MessageDigest conditionId = MessageDigest.getInstance(strings[12]);
        for (final ValueSource condition : this.conditions) {
            if (condition instanceof JsonStringValueSource) {
                final String key = ((JsonStringValueSource)condition).getKey();
                conditionId.update(key.getBytes(strings[16]));
                // digest() also resets conditionId, so each condition's hash covers only its own
                // input.
                md.update(conditionId.digest());
                ret += key + strings[13];
                if (TreeVariable.flag == 0) {
                    continue;
                }
            }
            if (condition instanceof EmptyValueSource) {
                conditionId.update(utf8UserId);
                md.update(conditionId.digest());
                ret += userId + strings[15];
                if (TreeVariable.flag == 0) {
                    continue;
                }
            }
            throw new ConfigException(ExperimentConfig.strings[14] + condition);
        }
        return ret;
    }

    /**
     * Parses pairs of hex digits, in either case, into bytes; an odd length or a non-hex character
     * raises IllegalArgumentException, which computeBucket catches. For example, "0a1F" gives {10,
     * 31}: 0*16+10 and 1*16+15.
     */
    private static byte[] hexToBytes(String stableId) {

        stableId = stableId.replace("", "");
        final int len = stableId.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException(strings[18] + stableId);
        }

        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            final int d0 = hexDigit(stableId.charAt(i));
            final int d1 = hexDigit(stableId.charAt(i + 1));
            if (d0 == -1 || d1 == -1) {
                throw new IllegalArgumentException(strings[17] + stableId);
            }
            data[i / 2] = (byte) (d0 * 16 + d1);
            if (TreeVariable.flag != 0) {
                break;
            }
        }
        return data;

    }

    private static int hexDigit(final char c) {
        // Character.digit returns -1 for any character that is not a base-16 digit, and hexToBytes
        // checks for that value.
        return Character.digit(c, 16);
    }

    @Override
    public List<Condition> getPrimaryTargets() {
        return this.primaryTargets.getTargets();
    }

    @Override
    public List<Condition> getSecondaryTargets() {
        return this.secondaryTargets.getTargets();
    }

    @Override
    public boolean accept(final EventFilter t) {
        // Double dispatch: the filter decides whether to accept, given this config.
        return t.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        // Copies the children into a fresh list before wrapping it, so callers get a read-only
        // snapshot typed as Evaluable.
        return Collections.unmodifiableList((List<? extends Evaluable>)new ArrayList(this.children));
    }

}
