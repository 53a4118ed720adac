package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the cached configuration state for this process and tracks whether logging is enabled
 * for this device.
 */
public class ConfigCache implements ConfigLoader.ResponseHandler {

    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
    });
    private static final String TAG = ConfigCache.class.getSimpleName();
    private final Context appContext;
    private final File cacheFile;
    private final boolean selected;
    private String processName = "";
    CachedResponse latestResponse = null;
    CachedResponse fallbackResponse = null;
    private String cacheKey = null;
    private boolean enabled = false;
    private boolean forced = false;
    private final boolean debuggable;

    // Removes the XOR mask from the string table
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Construct the ConfigCache and load the stored responses and cache file, processing them.
     * @param context The context this is running in. Can't be null.
     * @param cfg The configuration. Can't be null.
     * @param multiprocess Set to true to look up the current process name and use per-process storage.
     * @param debuggable Are we running in debug mode?
     */
    public ConfigCache(Context context, ConfigProvider cfg, boolean multiprocess, boolean debuggable) {
        appContext = context.getApplicationContext();

        this.debuggable = debuggable;
        if ((debuggable == false) && (multiprocess == false)) {
            this.cacheFile = null; // signifies no caching
            selected = false;
            cacheKey = null;
            forced = false;
            enabled = true;
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.cacheFile = null;
            selected = false;
            cacheKey = null;
            forced = false;
            enabled = true;
            Apptimize.warnDeveloper(STRINGS[8]);
            return;
        } else {
            // Try and get the current process name, best effort
            if (multiprocess) {
                try {
                    int pid = android.os.Process.myPid();
                    ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[16]);
                    for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Load the stored responses for this process
            final CachedResponse afterCommit = StorageUtils.createStore(context, cfg, getConfigKey());
            if (null != afterCommit) {
                Logger.trace(TAG, STRINGS[10] + afterCommit.getDate().getTime() + " " + afterCommit.getDate() + STRINGS[11] + afterCommit.getNames());
            }
            latestResponse = afterCommit;

            final CachedResponse fallbackCommit = StorageUtils.createWritableStore(context, cfg, getFallbackKey());
            if (null != fallbackCommit) {
                Logger.trace(TAG, STRINGS[15] + fallbackCommit.getDate().getTime() + " " + fallbackCommit.getDate());
            }
            fallbackResponse = fallbackCommit;

            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                // Read the cache file from the cache directory
                cacheFile = new File(context.getCacheDir(), cacheFileName());
                cacheKey = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            if (null != cacheKey) {
                recordUser();
                cacheFile.delete();
            }

            // A matching first part of the response's names sets the cache key
            if ((null != afterCommit) && (null != afterCommit.getNames()) && (afterCommit.getNames().length() > 0)) {
                final String commitNames[] = afterCommit.getNames().split("");
                if ((commitNames.length > 0) && (commitNames[0].equals(STRINGS[17]))) {
                    cacheKey = STRINGS[13];
                    recordUser();
                }
            }
            // With no cache key yet, flag the case where the latest response is not at least
            // a minute newer than the fallback response
            if ((null == cacheKey) && (null != latestResponse) && (null != fallbackResponse) && (afterCommit.getDate().getTime() < fallbackCommit.getDate().getTime() + DateUtils.MINUTE_IN_MILLIS)) {
                cacheKey = STRINGS[7];
                recordUser();
            }
        }
        final Set<String> selectedUsers = loadUserSet(STRINGS[12]);
        selected = selectedUsers.contains(Maps.getId());
        Logger.trace(TAG, STRINGS[14] + selected + STRINGS[6] + selectedUsers);
        forced = loadUserSet(STRINGS[9]).contains(Maps.getId());
        enabled = forced;
    }

    /**
     * Attempt to read the file in {@link #cacheFile} and return its contents.
     * @return The cached configuration file contents, or null.
     */
    public String readCacheFile() {
        String v = null;
        if (cacheFile.exists()) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(cacheFile, STRINGS[22]);
                v = scanner.useDelimiter(STRINGS[24]).next();
            } catch (Exception e) {
                Logger.trace(TAG, STRINGS[23] + Maps.describe(e));
            } finally {
                if (null != scanner) {
                    scanner.close();
                }
            }
        }
        return v;
    }

    private void recordUser() {
        final String myId = Maps.getId();
        Logger.notice(TAG, STRINGS[37] + cacheKey);
        Set<String> seenUsers = loadUserSet(STRINGS[38]);
        seenUsers.add(myId);
        saveString(STRINGS[36], new JSONArray(seenUsers).toString());
    }

    /**
     * Merge remotely received settings into our current state and update persistent values
     * @param remoteSettings the settings to apply
     */
    public void applyRemoteSettings(JSONObject remoteSettings) {
        Set<String> enabledUsers = parseUserSet(remoteSettings, STRINGS[33]);
        try {
            Set<String> disabledUsers = parseUserSet(remoteSettings, STRINGS[35]);
            saveString(STRINGS[34], new JSONArray(disabledUsers).toString());
        } finally {
            // Enable logging when this device is listed; notify only when it was not enabled before
            if (enabledUsers.contains(Maps.getId())) {
                boolean mustNotify = true;
                synchronized (this) {
                    if (enabled) {
                        mustNotify = false;
                    }
                    enabled = true;
                    forced = true;
                }
                if (mustNotify) {
                    Apptimize.enableDiagnosticLog();
                }
            }
        }
    }

    // The app's settings arrive with each metadata response (the metadata loader's response handler); none
    // is held back.
    @Override
    public void onResponse(JSONObject response) {
        applyRemoteSettings(response);
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    private String cacheFileName() {
        if (processName.equals(""))
            return STRINGS[27] + Maps.getId();
        return STRINGS[26] + processName + "" + Maps.getId();
    }

    private String getConfigKey() {
        if (processName.equals(""))
            return STRINGS[21];
        return STRINGS[20] + processName;
    }

    private String getBaseKey() {
        return STRINGS[31];
    }

    private String getFallbackKey() {
        if (processName.equals(""))
            return STRINGS[18];
        return STRINGS[19] + processName;
    }

    /**
     * Return whether recording is enabled for this device.
     */
    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getConfigPath(Context context) {
        File f = StorageUtils.getFile(context, getConfigKey());
        return f.getAbsolutePath();
    }

    public String getCachePath(Context context) {
        File cache = DebugSwitches.useStorageDirectory
                ? new File(DeviceInfoUtils.getStorageDirectory(context), getBaseKey())
                : StorageUtils.getFile(context, getBaseKey());
        return cache.getAbsolutePath();
    }

    /**
     * Set whether recording is enabled.
     */
    public synchronized void setEnabled(boolean v) {
        enabled = v;
    }

    /**
     * Log a message when recording is enabled.
     * @param level The message level. Can't be null.
     * @param tag The event tag. Can't be null.
     * @param msg The event message. Can't be null.
     * @return true if the message was logged.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String msg) {
        if (isEnabled() == false) {
            return false;
        }
        String prolog = forced ? (STRINGS[2] + Maps.getId() + STRINGS[1]) : (debuggable ? STRINGS[3] : STRINGS[4]);
        String postConfig = (null != cacheKey) ? (STRINGS[5] + cacheKey + "") : "";
        String line = prolog + postConfig + STRINGS[0] + msg;
        switch (level) {
            case Verbose:
                Logger.verbose(tag, line);
                break;
            case Debug:
                Logger.debug(tag, line);
                break;
            case Info:
                Logger.info(tag, line);
                break;
            case Warn:
                Logger.warn(tag, line);
                break;
            case Error:
                Logger.error(tag, line);
                break;
        }
        return true;
    }

    /**
     * Store the given string into the cache file, with appropriate synchronization and safety.
     * @param s The string. Can't be null.
     * @return true if the write succeeds. False otherwise.
     */
    public synchronized boolean writeCache(String s) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(cacheFile);
                byte[] buf = s.getBytes(STRINGS[32]);
                f.write(buf, 0, buf.length);
                f.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (null != f) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Remove the given cache file.
     */
    public synchronized void clearCache() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Return whether this device is neither selected nor enabled.
     */
    public synchronized boolean isDisabled() {
        return !selected && !enabled;
    }

    private synchronized Set<String> loadUserSet(String key) {
        final Set<String> users = new HashSet<>();
        final String usersString = PreferenceStore.getInstance().getString(appContext, key, null);
        if (null != usersString) {
            JSONArray usersArray = null;
            try {
                usersArray = new JSONArray(usersString);
                for (int i = 0; i < usersArray.length(); i++) {
                    users.add(usersArray.getString(i));
                }
            } catch (JSONException e) {
                Logger.info(TAG, STRINGS[25], e);
            }
        }
        return users;
    }

    private synchronized void saveString(String key, String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    private static Set<String> parseUserSet(JSONObject remoteSettings, String key) {
        Set<String> result = new HashSet<>();
        final JSONArray userIdsJson = remoteSettings.optJSONArray(key);
        if (userIdsJson != null) {
            for (int i = 0; i < userIdsJson.length(); ++i) {
                try {
                    result.add(userIdsJson.getString(i));
                } catch (JSONException ex) {
                    Logger.info(TAG, STRINGS[42], ex);
                }
            }
        }
        if (remoteSettings.optBoolean(STRINGS[41]))
            result.add(Maps.getId());
        return result;
    }

    public void sendPending(ConfigProvider cfg) {

        // Report the latest stored response once.
        if (latestResponse != null) {
            final Map<Object, Object> m = new HashMap<>();
            if ((null != latestResponse.getNames()) && (latestResponse.getNames().length() > 0))
            {
                m.put(STRINGS[39], latestResponse.getNames());
            }

            cfg.getEventReportingCallback().report(EventCode.LATEST_RESPONSE, m);
            latestResponse = null;
        }

        // Report the cache key, or the selected state when there is none.
        if ((null != cacheKey)&& (cacheKey.length() != 0)) {
            final Map<Object, Object> m = new HashMap<>();
            m.put(STRINGS[40], cacheKey);
            cfg.getEventReportingCallback().report(EventCode.CACHE_KEY, m);
        }
        else if (selected)
        {
            cfg.getEventReportingCallback().reportWithoutData(EventCode.CACHE_KEY);
        }

    }

    public static void deleteStaleFiles(Context context, ConfigProvider cfg) {
        File path = StorageUtils.getFilesDirSafe(context);

        File files[] = path.listFiles();
        if (files != null && files.length > 0){
            for (File f: files) {
                if (f.getName().startsWith(STRINGS[28]) || f.getName().startsWith(STRINGS[30]) || f.getName().startsWith(STRINGS[29])) {
                    StorageUtils.createStore(context, cfg, f.getName());
                }
            }
        }
    }

}
