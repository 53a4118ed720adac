/*
 * Static helpers for an Android app covering device and CPU facts, package metadata, process
 * checks, stored identifiers, version tracking and small threading utilities. Every package lookup
 * goes through getPackageInfo, whose debug countdown can inject a RuntimeException, so each caller
 * catches RuntimeException beside NameNotFoundException and falls back to a default. Some answers
 * are computed once and cached in static fields, where null means not computed yet. Preference
 * keys and log messages are read by index from a string table built at class load, so any static
 * field that reads the table must be initialized after it.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtils
{
    /**
     * Passed as the log tag to every Logger call in this class.
     */
    public static final String TAG = DeviceInfoUtils.class.getSimpleName();

    // Encoded string table, decoded once at class load
    static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
    });

    /**
     * Static caches; the Boolean ones use null for not yet computed, so a stored false is still a
     * cached answer.
     */
    private static String cpuAbi;
    private static Handler mainHandler;
    private static Boolean debuggable;
    private static Boolean firstRun;
    private static Boolean versionChanged;
    private static Thread workerThread;

    /**
     * Static initializers run in source order, so this set can read STRINGS only because it is
     * declared after the table; moving it above STRINGS would make the index reads fail during
     * class initialization.
     */
    private static final Set<String> signatureTokens = new HashSet<>(Arrays.asList(STRINGS[52], STRINGS[51], STRINGS[50]));

    static
    {
        // With no main looper the handler stays null, and postToMainThread then sends work to the
        // worker pool instead.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        debuggable = null;
        cpuAbi = null;
        firstRun = null;
        versionChanged = null;
        workerThread = null;
    }

    /**
     * Builds a new array of the same length with each entry decoded separately, so table indexes
     * keep their positions.
     */
    private static String[] decodeAll(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        return decoded;
    }

    // Each character is XORed with a rotating five-value key
    private static String decode(String encoded)
    {
        // The key for each character is chosen by its index modulo 5, so the sixth character
        // reuses the first key; intern makes equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Retrieves the device ID from Android's shared preferences. If the direct read finds nothing,
     * the read is handed to the preference store's task executor.
     *
     * @param context       the top-level Context for the app
     * @param configProvider is not used.
     * @return the ID string, or null if not found
     */
    public static String readStoredId(Context context, ConfigProvider configProvider)
    {
        // The application context is used for both reads, so the preference store never receives
        // an Activity context.
        final Context appContext = context.getApplicationContext();
        final AtomicReference<String> storedID = new AtomicReference<>(null);
        storedID.set(PreferenceStore.getInstance().getString(appContext, STRINGS[46], null));
        // The task gets the same reference, and the method returns whatever the reference holds
        // once executeTask returns.
        if (storedID.get() == null)
            PreferenceStore.getInstance().executeTask(appContext, new StoredIdTask(storedID));
        return storedID.get();
    }

    public static boolean isFirstRun(Context context, ConfigProvider configProvider)
    {
        // checkVersion fills both firstRun and versionChanged, so a call to either method caches
        // the other too.
        if (firstRun == null) checkVersion(context, configProvider);
        return firstRun;
    }

    public static boolean hasVersionChanged(Context context, ConfigProvider configProvider)
    {
        if (versionChanged == null) checkVersion(context, configProvider);
        return versionChanged;
    }

    private static void checkVersion(Context context, ConfigProvider configProvider)
    {
        // Both flags are set to false before the lookup, so if the package lookup fails they stay
        // false and are never recomputed.
        firstRun = false;
        versionChanged = false;
        String newVersion;
        try
        {
            PackageInfo info = getPackageInfo(context, 0);
            // The stored version combines name and code, for example name 2.1 with code 40 gives
            // "2.1 40", so a change in either one counts as a new version.
            newVersion = info.versionName + " " + info.versionCode;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Logger.error(TAG, STRINGS[47], e);
            return;
        }
        String version = PreferenceStore.getInstance().getString(context, STRINGS[49], null);
        // First run is true only when no version was stored before; a stored but different version
        // sets versionChanged without firstRun.
        firstRun = (version == null);
        if (version == null || !newVersion.equals(version))
        {
            versionChanged = true;
            PreferenceStore.getInstance().putString(context, STRINGS[48], newVersion);
        }
    }

    public static String getStoredKey(Context context)
    {
        return PreferenceStore.getInstance().getString(context, STRINGS[0], null);
    }

    public static void storeKey(Context context, final String key)
    {
        // Writing is handed to the preference store's task executor instead of being done inline,
        // as readStoredId does for its fallback read.
        PreferenceStore.getInstance().executeTask(context, new StoreKeyTask(key));
    }

    public static boolean isOnMainThread()
    {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    public static boolean hasWindowFocus(Context context)
    {
        // Returns false when no activity can be found, as well as when the found activity lacks
        // focus.
        Activity activity = findForegroundActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    public static Activity findForegroundActivity(Context context)
    {
        // First see if we can get this from our context stack
        if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() instanceof Activity)
            return (Activity) ((ContextWrapper) context).getBaseContext();

        // Without a ready delegate the reflective lookup is skipped and null is returned.
        if (!HookManager.isDelegateReady()) return null;

        try
        {
            // This should work in most cases, but is a hack into the internals and will be system dependent
            Class<?> ActivityThreadClass = Class.forName(STRINGS[33]);
            // Gets the current activity thread object through reflection, then reads its private
            // map of activity records.
            Object currentActivityThread = ActivityThreadClass.getMethod(STRINGS[31]).invoke(null);
            Field field = ActivityThreadClass.getDeclaredField(STRINGS[30]);
            field.setAccessible(true);
            Object activityRecordMap = field.get(currentActivityThread);

            if (activityRecordMap == null)
                return null;

            // Returns the activity of the first record whose paused flag is false; map iteration
            // order decides which one wins if several are not paused.
            for (Object activityRecord : ((Map<?, ?>) activityRecordMap).values())
            {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField(STRINGS[26]);
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord))
                {
                    Field activityField = activityRecordClass.getDeclaredField(STRINGS[32]);
                    activityField.setAccessible(true);

                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            Logger.warn(TAG, STRINGS[29], e);
        }
        catch (IllegalAccessException e)
        {
            Logger.warn(TAG, STRINGS[38], e);
        }
        catch (InvocationTargetException e)
        {
            Logger.warn(TAG, STRINGS[28], e);
        }
        catch (NoSuchFieldException e)
        {
            Logger.warn(TAG, STRINGS[34], e);
        }
        catch (NoSuchMethodException e)
        {
            Logger.warn(TAG, STRINGS[37], e);
        }
        catch (ClassCastException e)
        {
            Logger.warn(TAG, STRINGS[27], e);
        }
        catch (NullPointerException e)
        {
            Logger.warn(TAG, STRINGS[36], e);
        }
        catch (Exception e)
        {
            Logger.warn(TAG, STRINGS[35], e);
        }
        finally
        {
            // Runs on every path after the lookup starts, including the early null return and the
            // returns inside the loop.
            HookManager.flushDelegate();
        }

        return null;
    }

    /**
     * Synchronized so the signature check runs at most once; later calls return the cached result.
     */
    public static synchronized boolean isDebuggable(Context context, ConfigProvider configProvider)
    {
        if (debuggable == null)
            debuggable = hasValidSignature(context, configProvider);
        return debuggable;
    }

    private static boolean hasValidSignature(final Context context, final ConfigProvider configProvider)
    {
        // if we're debuggable always return true
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        PackageInfo packageInfo;
        try
        {
            packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            // Lookup failures return false, and isDebuggable caches that false.
            Logger.debug(TAG, STRINGS[24], e);
            return false;
        }

        CertificateFactory certificateFactory;
        try
        {
            certificateFactory = CertificateFactory.getInstance(STRINGS[25]);
        }
        catch (CertificateException e)
        {
            Logger.debug(TAG, STRINGS[22], e);
            return false;
        }

        final Signature[] signatures = packageInfo.signatures;
        // Certificates that fail to parse are skipped; the method returns true on the first parsed
        // certificate that matches and false if none does.
        for (Signature signature : signatures)
        {
            X509Certificate cert;

            try
            {
                // Translates the bytestream to the X509Certificate class
                cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            }
            catch (CertificateException e)
            {
                Logger.info(TAG, STRINGS[23], e);
                continue;
            }

            // A certificate whose subject contains all the signature tokens counts as debuggable.
            final Set<String> certDetails = new HashSet<>(Arrays.asList(cert.getSubjectX500Principal().getName().split(","))); // splits the subject into its attributes
            if (certDetails.containsAll(signatureTokens))
                return true;

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && configProvider != null)
            {
                configProvider.getEventLog().log(EventCode.DEBUGGABLE_CERTIFICATE, new CertificateEventData(cert));
            }
        }

        return false;
    }

    public static String getDeviceName(ApptimizeOptions options, String deviceId)
    {
        if (options.getDeviceName() != null)
            return options.getDeviceName();
        // deviceId must have at least six characters, or substring throws; for model X1 and id
        // abcdef1234 the name is "X1 abcdef".
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context context, boolean clearState) throws JSONException
    {
        final JSONObject deviceInfo = new JSONObject();
        // The info holds five entries: two constant values from the table, the OS release, the
        // clearState flag and the app version name.
        deviceInfo.put(STRINGS[10], STRINGS[16]);
        deviceInfo.put(STRINGS[15], STRINGS[13]);
        deviceInfo.put(STRINGS[11], Build.VERSION.RELEASE);
        deviceInfo.put(STRINGS[12], clearState);
        deviceInfo.put(STRINGS[14], DeviceInfoUtils.getAppVersion(context));
        return deviceInfo;
    }

    public static String getCpuAbi()
    {
        // Cached after the first call because the build constants do not change while the process
        // runs.
        if (cpuAbi != null)
            return cpuAbi;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cpuAbi = Build.CPU_ABI; // Deprecated in SDK level 21
        else
            cpuAbi = Build.SUPPORTED_ABIS[0];

        return cpuAbi;
    }

    public static boolean isArmDevice()
    {
        String cpuAbi = getCpuAbi();
        // An ABI counts as ARM when it has the required prefix, is not the one excluded value, and
        // is not classed as x86 by isX86.
        return cpuAbi.startsWith(STRINGS[5]) && !cpuAbi.equals(STRINGS[4]) && !(isX86());
    }

    public static boolean isX86()
    {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(STRINGS[2]) || cpuAbi.startsWith(STRINGS[1]);
    }

    public static boolean is64Bit()
    {
        return getCpuAbi().endsWith(STRINGS[42]);
    }

    public static boolean isArm64()
    {
        return getCpuAbi().equals(STRINGS[43]);
    }
    /**
     * Runs the clipboard task in the calling thread when on the main thread; otherwise runs it on a
     * separate thread and blocks until it completes.
     */
    public static void copyToClipboard(Context context, ClipData clip, String label)
    {
        final Runnable runnable = new ClipboardTask(context, clip, label);
        // On the main thread the task runs inline, so the main thread is never blocked waiting in
        // a join.
        if (isOnMainThread())
        {
            runnable.run();
            return;
        }
        final Thread thread = new TaskThread(runnable, label);
        thread.start();
        try
        {
            // The calling thread waits for the task thread to finish, so the copy is complete when
            // this method returns normally.
            thread.join();
        }
        catch (InterruptedException e)
        {
            Logger.verbose(TAG, STRINGS[17] + label + STRINGS[18]);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it; the task thread is not stopped.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainProcess(Context ctx)
    {
        try
        {
            ApplicationInfo appInfo = getPackageInfo(ctx, 0).applicationInfo;
            // Compares the app's declared process name with the running process name; an empty
            // name from getCurrentProcessName gives false.
            if (appInfo.processName.equals(getCurrentProcessName(ctx)))
            {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Logger.notice(TAG, STRINGS[6]);
            return false;
        }
        return false;
    }

    public static boolean hasExternalActivities(Context ctx)
    {
        // checks whether any activity is declared to run in a different process
        try
        {
            PackageInfo packageInfo = getPackageInfo(ctx, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;

            // A null activities array throws a NullPointerException here, which the
            // RuntimeException catch turns into true.
            for (ActivityInfo activity : activities)
            {
                // Checks if this activity is declared outside this process.
                if (!activity.processName.equals(packageInfo.applicationInfo.processName))
                    return true;
            }
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Logger.notice(TAG, STRINGS[19]);
            // On failure the answer is true, so callers treat an unknown layout as if other
            // processes existed.
            return true;
        }

        // No other declared processes
        return false;
    }

    public static String getCurrentProcessName(Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(STRINGS[39]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // Returns the empty string both when the process list is null and when no entry matches
        // this process's pid, so callers can't tell the two apart.
        if (processes == null)
        {
            Logger.trace(TAG, STRINGS[40]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes)
        {
            if (processInfo.pid == android.os.Process.myPid())
            {
                return processInfo.processName;
            }
        }
        Logger.trace(TAG, STRINGS[41]);
        return "";
    }

    public static String getServiceProcessName(Context ctx, String className)
    {
        try
        {
            PackageInfo packageInfo = getPackageInfo(ctx, PackageManager.GET_SERVICES);
            // A null package info or service list, and a missing class name, all end in the
            // empty-string result below.
            if (packageInfo != null && packageInfo.services != null)
            {
                for (ServiceInfo serviceInfo : packageInfo.services)
                {
                    if (serviceInfo.name != null && serviceInfo.name.equals(className))
                    {
                        return serviceInfo.processName;
                    }
                }
            }

            Logger.trace(TAG, STRINGS[8] + className + STRINGS[7]);
            return ""; // fall through

        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Logger.notice(TAG, STRINGS[9]);
            return "";
        }
    }

    public static String getAppVersion(Context ctx)
    {
        String version;
        try
        {
            version = getPackageInfo(ctx, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Logger.error(TAG, STRINGS[20], e);
            // On lookup failure a fixed fallback from the table is returned instead of throwing.
            version = STRINGS[21];
        }
        return version;
    }

    /** returns a player friendly deviceModel string from the manufacturer and model names */
    public static String getDeviceModelName()
    {
        String deviceManufacturer = Build.MANUFACTURER;
        // Only the first character is upper-cased, for example manufacturer acme and model X1 give
        // "Acme X1"; an empty manufacturer string makes charAt throw.
        if (Character.isLowerCase(deviceManufacturer.charAt(0)))
        {
            deviceManufacturer = Character.toString(Character.toUpperCase(deviceManufacturer.charAt(0))) + deviceManufacturer.substring(1);
        }
        return deviceManufacturer + " " + Build.MODEL;
    }

    /** returns the SDK version as a string */
    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity)
    {
        return (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    public static void postToMainThread(TaskRequest task)
    {
        // The task is wrapped in a runner first, so the same runner goes to the main handler or to
        // the worker pool.
        final RequestRunTask runner = new RequestRunTask(task);
        if (mainHandler != null)
            mainHandler.post(runner);
        else
            ThreadPools.workerPool.submit(runner);
    }

    public static File getStorageDirectory(Context context)
    {
        File directory;

        // Disk writes are allowed only for this block; the finally restores the previous policy
        // even when the directory calls throw.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            // getExternalFilesDir can return null, and java.io.File then treats the child name as
            // a path on its own.
            File base = context.getExternalFilesDir(null);
            directory = new File(base, STRINGS[3]);
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return directory;
    }

    public static void tagThreadForTraffic()
    {
        // Thread ids are longs, and the cast keeps only the low 32 bits, so large ids can become
        // negative.
        int threadId = (int) Thread.currentThread().getId();
        // Values in the reserved range are moved up by 100 until they leave it: -1 becomes 99, and
        // -256 goes to -156, -56, then 44.
        while (threadId >= -256 && threadId <= -1) // these are reserved by TrafficStats
            threadId += 100;
        TrafficStats.setThreadStatsTag(threadId);
    }

    public static String joinStrings(Collection<String> values, String delimiter)
    {
        StringBuilder builder = new StringBuilder();
        // The delimiter goes only between values, so a, b, c with "," give "a,b,c" and an empty
        // collection gives the empty string.
        for (Iterator<String> propertyIterator = values.iterator(); propertyIterator.hasNext(); )
        {
            String value = propertyIterator.next();
            builder.append(value);
            if (propertyIterator.hasNext())
            {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    public static Date toDate(Long dataValue)
    {
        // Wraps the value in a TimestampDate with a null second argument.
        return new TimestampDate(dataValue, null);
    }


    /**
     * Wrapper for PackageManager.getPackageInfo. While the failure countdown is positive it is
     * decremented on each call, and the call that brings it to zero throws a RuntimeException instead
     * of looking up the package.
     * @param context Current context
     * @param flags Flags supplied by mainline code for looking up the correct data
     * @return Valid PackageInfo object
     * @throws PackageManager.NameNotFoundException if the package manager cannot find the package
     * @throws RuntimeException when the failure countdown reaches zero, or when the package manager throws one
     */
    public static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException
    {
        // The decrement runs only while the countdown is positive: starting at 3, calls leave 2
        // and 1, the third call reaches 0 and throws, and later calls at 0 do normal lookups.
        if (DebugSwitches.failCountdown > 0 && --DebugSwitches.failCountdown == 0)
        {
            Logger.fatal(TAG, STRINGS[44]);
            throw new RuntimeException(STRINGS[45]);
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
}
