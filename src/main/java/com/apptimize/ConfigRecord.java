/*
 * Holds an app info, a key and a token read from a JSON object, and converts lists of them between
 * JSONArray and List. listFromJson parses each element with fromJson and keeps only records that
 * pass isValid. isValid compares the stored app identifier with FileUtil.currentIdentifier and
 * logs a warning on a mismatch. toJson wraps the record in a StateJson, and listToJson collects
 * those results in list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigRecord
{
    private static final String tag;
    public static int debugFlag;
    private static final String[] strings;
    public final String key;
    public final String token;
    public final AppInfo appInfo;
    
    private ConfigRecord(final AppInfo appInfo, final String key, final String token) {
        this.appInfo = appInfo;
        this.key = key;
        this.token = token;
    }
    
    /**
     * Reads the nested app info object and the two string fields by table key. org.json's
     * getJSONObject and getString throw JSONException when a key is missing, and listFromJson does
     * not catch it, so one bad element aborts the whole list parse.
     */
    public static ConfigRecord fromJson(final JSONObject jsonObject) {
        return new ConfigRecord(AppInfo.fromJson(jsonObject.getJSONObject(ConfigRecord.strings[3])), jsonObject.getString(ConfigRecord.strings[1]), jsonObject.getString(ConfigRecord.strings[2]));
    }
    
    public JSONObject toJson() {
        return new StateJson(this);
    }
    
    /**
     * Records whose identifier differs are dropped and only logged, so the returned list can be
     * shorter than the array. An empty array yields an empty list.
     */
    public static List<ConfigRecord> listFromJson(final JSONArray jsonArray) {
        final int debugFlag = ConfigRecord.debugFlag;
        final List<ConfigRecord> list = new ArrayList<ConfigRecord>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            final ConfigRecord record = fromJson(jsonArray.getJSONObject(i));
            if (record.isValid()) {
                list.add(record);
            }
            if (debugFlag != 0) {
                break;
            }
        }
        return list;
    }
    
    public static JSONArray listToJson(final List<ConfigRecord> list) {
        final int debugFlag = ConfigRecord.debugFlag;
        final JSONArray jsonArray = new JSONArray();
        for (final ConfigRecord record : list) {
            jsonArray.put(record.toJson());
            if (debugFlag != 0) {
                break;
            }
        }
        return jsonArray;
    }
    
    /**
     * Uses equals on the stored identifier, so a null identifier or a null appInfo throws
     * NullPointerException instead of returning false.
     */
    public boolean isValid() {
        if (!this.appInfo.identifier.equals(FileUtil.currentIdentifier())) {
            // The format receives the current identifier first and the stored one second.
            Logger.warn(ConfigRecord.tag, String.format(ConfigRecord.strings[0], FileUtil.currentIdentifier(), this.appInfo.identifier));
            return false;
        }
        return true;
    }
    
    static {
        // Decodes the string table used by this class.
        final String[] decoded = new String[4];
        final String[] encoded = { "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Each character is XORed with a mask chosen by its position modulo 5, so the five
                // masks repeat along the string. For example, position 7 gives 7 % 5 = 2 and mask
                // 98.
                switch (pos % 5) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interned, so equal table entries share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tag = ConfigRecord.class.getSimpleName();
    }
}
