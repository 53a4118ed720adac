/*
 * Runs a runtime method-hooking layer. It loads a hook class from encoded dex bytes, hands it an
 * encoded jar chosen by Android API level, and checks with probe hooks that hooked calls really
 * arrive before it marks itself initialized. Listeners and result interceptors are kept per Method
 * in two maps guarded by the HookManager class lock, and the delegate is asked to hook a method
 * only the first time it appears in either map. Hooked calls enter through onHookedCall, which
 * counts them and runs them guarded, while dispatch lets a result interceptor take precedence over
 * plain listeners. initialize must succeed before the add and remove methods do anything, because
 * they are all gated on isActive.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class HookManager {

    // Decoded string table; every entry is stored XOR-encoded
    private static final String[] STRINGS;

    /**
     * Set only by enable() and never cleared here; getState and needsInitialization read it.
     */
    private static boolean enabled = false;

    /**
     * Becomes true only at the very end of a fully successful initialize. Through isActive it
     * gates every listener add and remove, so nothing is hooked through those methods before then.
     */
    private static boolean initialized = false;

    /**
     * Holds the boolean returned by the hook class when the dynamic jar is installed; false if
     * that step never ran or failed.
     */
    private static boolean loaded = false;

    /**
     * While paused, isActive follows liveMode instead of releaseMode.
     */
    private static boolean paused = false;

    private static boolean releaseMode = true;

    private static boolean liveMode = true;

    /**
     * Read on every hooked call from any thread without taking the lock, hence volatile; when
     * true, calls made on View instances return without dispatch.
     */
    private static volatile boolean hooksActive = false;

    /**
     * Entered and exited around each onHookedCall; isInHook reports whether its depth is above
     * zero.
     */
    private static final ReentryCounter reentryGuard = new ReentryCounter();

    /**
     * Incremented at the top of every onHookedCall, including skipped View calls; runCompatTest
     * compares it before and after a probe call to tell whether a hook fired.
     */
    public static final AtomicInteger callCount = new AtomicInteger(0);

    /**
     * Chosen once in the static initializer according to whether the device runs API 24 or later.
     */
    public static String platformLabel;
    /**
     * Last reason recorded by setStatus during initialize; reset to null at the start of each
     * initialize, so null after a success.
     */
    private static String statusText = null;

    /**
     * Each list is a CopyOnWriteArrayList so dispatch can iterate a snapshot outside the lock
     * while other threads add or remove listeners.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodInterceptor>> listenersByMethod =
            new HashMap<Method, CopyOnWriteArrayList<MethodInterceptor>>();

    /**
     * At most one interceptor per method; a later setResultInterceptor replaces the earlier one.
     */
    private static Map<Method, ResultInterceptor> interceptorsByMethod =
            new HashMap<Method, ResultInterceptor>();

    /**
     * Loaded by loadHookClass inside loadJarHooks; the later reflective calls (jar loading,
     * dynamic jar install, debug trigger) all invoke static methods on it.
     */
    private static Class<?> hookClass = null;

    /**
     * Built in loadJarHooks only on API 21 and later; while null, register and
     * setResultInterceptor record entries but ask nothing to be hooked.
     */
    private static HookDelegate delegate = null;

    /**
     * Makes loadDynamicJar run its body at most once per process, even when that attempt fails.
     */
    private static boolean attempted = false;

    /**
     * Set once the environment checks in loadJarHooks pass, before any jar is tried, so every
     * later call returns the cached loadedFromJar and none retries.
     */
    private static boolean sdkChecked = false;

    /**
     * True only after one candidate jar was accepted by the hook class.
     */
    private static boolean loadedFromJar = false;

    // Flags set by the probes installed during the compatibility test
    static boolean found = false;
    /**
     * runCompatTest reports success only when found, foundOther and ready are all true;
     * ensureHooked and a failed calendar probe clear found.
     */
    static boolean foundOther = false;
    static boolean ready = false;

    static {
        // Every entry is decoded once here, and the code below reaches each text only by its index
        // into STRINGS.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decodeString(encoded[i]);
        }
        // Decided once at class load; later API-level changes cannot happen within a process, so
        // this is never recomputed.
        platformLabel = isNougatOrLater() ? decodeString("") : decodeString("");
    }

    /**
     * XORs each char with one of five keys picked by its position mod 5, so positions 0, 5, 10 use
     * 80, position 1 uses 108 and position 7 uses 39. XOR undoes itself, so the same routine also
     * encodes. The result is interned so equal decoded texts share one instance.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Pausing does not drop hooks; it only switches which mode flag isActive consults.
     */
    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    /**
     * Turning release mode off logs a warning; the field itself is written without the lock that
     * getState and isActive take.
     */
    public static void setReleaseMode(boolean releaseMode) {
        HookManager.releaseMode = releaseMode;
        if (!HookManager.releaseMode) {
            Logger.warn(STRINGS[158], STRINGS[157]);
        }
    }

    /**
     * Turning live mode off logs a warning, mirroring setReleaseMode.
     */
    public static void setLiveMode(boolean liveMode) {
        HookManager.liveMode = liveMode;
        if (!HookManager.liveMode) {
            Logger.warn(STRINGS[53], STRINGS[52]);
        }
    }

    public static void enable() {
        enabled = true;
    }


    /**
     * Checks run in a fixed precedence: disabled first, then both modes off (reported even before
     * initialization), then not initialized, then both modes on, then release only; the remaining
     * case, live only, falls through to the last return.
     */
    public static synchronized String getState() {
        if (!enabled) {
            return STRINGS[120];
        } else if (!releaseMode && !liveMode) {
            return STRINGS[122];
        } else if (!initialized) {
            return STRINGS[121];
        } else if (releaseMode && liveMode) {
            return STRINGS[118];
        } else if (releaseMode) {
            return STRINGS[117];
        }

        return STRINGS[119];
    }

    /**
     * For example initialized, paused, releaseMode true and liveMode false gives false, while the
     * same state unpaused gives true.
     */
    public static synchronized boolean isActive() {
        return initialized && (paused ? liveMode : releaseMode);
    }

    public static synchronized boolean needsInitialization() {
        return enabled && !initialized;
    }

    public static synchronized boolean isInitializedInReleaseMode() {
        return initialized && releaseMode;
    }

    public static synchronized boolean isReleaseOrLiveMode() {
        return releaseMode || liveMode;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    // Whether hooks can be added now (LifecycleHost): the same gate as addListener.
    public static boolean canHook() {
        return isActive();
    }

    public static void activateHooks() {
        hooksActive = true;
    }

    public static void deactivateHooks() {
        hooksActive = false;
    }

    public static boolean isInHook() {
        return reentryGuard.depth() > 0;
    }

    private static boolean isUnsupportedDevice() {
        return false;
    }

    /**
     * Result is cached after the first pass through the environment checks. API 30 and later are
     * refused outright; an ineligible caller is also refused in a restricted environment
     * (reported) or on a blocked device from API 21. Then the hook class and delegate are built,
     * candidate jars are collected for this API level, and each is written to a file and offered
     * to the hook class until one is accepted. initialize passes false here, loadDynamicJar passes
     * true to skip the device checks.
     */
    private static boolean loadJarHooks(Context context, ConfigProvider config, boolean isEligible) {
        if (sdkChecked) {
            return loadedFromJar;
        }

        if (isAfterAndroid10()) {
            return false;
        }

        if (!isEligible && DeviceChecks.isRestrictedEnvironment()) {
            reportBlocked(config, true, STRINGS[42]);
            return false;
        }

        if (!isEligible && isLollipopOrLater() && isDeviceBlocked(config)) {
            return false;
        }

        HookManager.sdkChecked = true;

        if (isUnsupportedDevice()) {
            config.getReporter().reportFailure(STRINGS[6], STRINGS[44], Build.BRAND + STRINGS[5] + Build.MODEL);
            return false;
        }

        List<String> encodedJars = new ArrayList<String>();
        List<String> baseHookClassNames = new ArrayList<String>();

        // The returned previous policy is restored in the outer finally, so the jar file writes
        // and class loading below do not trip StrictMode on the calling thread and the caller's
        // policy survives any return or exception.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            // Below API 21 nothing is collected, so the empty-list check further down reports
            // failure and returns false.
            if (isLollipopOrLater()) {
                hookClass = loadHookClass(context, STRINGS[26], STRINGS[14]);
                if (hookClass == null) {
                    return false;
                }
                JarHookDelegate delegate = new JarHookDelegate(hookClass, config);
                HookManager.delegate = delegate;

                // This path yields up to two candidates, the extended layer first when present and
                // then layer two; the loop below tries them in list order and stops at the first
                // accepted one.
                if (SdkSupport.isFullySupported() || SdkSupport.hasExtendedLayer()) {
                    if (SdkSupport.hasExtendedLayer()) {
                        String encodedJar;
                        // Primary jars win when the delegate prefers them; otherwise the exact API
                        // level picks the set: 23, 24 or 25, 26 or 27, 28, with the fallback set
                        // covering 21, 22 and 29 (30 and later were refused above).
                        if (delegate.prefersPrimaryJars()) {
                            encodedJar = PrimaryJars.layerOne();
                        } else if (isMarshmallow()) {
                            encodedJar = Api23Jars.layerOne();
                        } else if (isNougat()) {
                            encodedJar = Api24Jars.layerOne();
                        } else if (isOreo()) {
                            encodedJar = Api26Jars.layerOne();
                        } else if (isPie()) {
                            encodedJar = Api28Jars.layerOne();
                        } else {
                            encodedJar = FallbackJars.layerOne();
                        }

                        // An empty encoding means there is no jar for this layer; the label is
                        // added only together with its jar, keeping baseHookClassNames
                        // index-aligned with encodedJars for the success log.
                        if (encodedJar.length() > 0) {
                            encodedJars.add(encodedJar);
                            String label;
                            if (delegate.prefersPrimaryJars()) {
                                label = STRINGS[50];
                            } else if (isMarshmallow()) {
                                label = STRINGS[20];
                            } else if (isNougat()) {
                                label = STRINGS[17];
                            } else if (isOreo()) {
                                label = STRINGS[9];
                            } else if (isPie()) {
                                label = STRINGS[39];
                            } else {
                                label = STRINGS[47];
                            }
                            baseHookClassNames.add(label);
                        }
                    }

                    String encodedJar;
                    if (delegate.prefersPrimaryJars()) {
                        encodedJar = PrimaryJars.layerTwo();
                    } else if (isMarshmallow()) {
                        encodedJar = Api23Jars.layerTwo();
                    } else if (isNougat()) {
                        encodedJar = Api24Jars.layerTwo();
                    } else if (isOreo()) {
                        encodedJar = Api26Jars.layerTwo();
                    } else if (isPie()) {
                        encodedJar = Api28Jars.layerTwo();
                    } else {
                        encodedJar = FallbackJars.layerTwo();
                    }

                    if (encodedJar.length() > 0) {
                        encodedJars.add(encodedJar);
                        String label;
                        if (delegate.prefersPrimaryJars()) {
                            label = STRINGS[36];
                        } else if (isMarshmallow()) {
                            label = STRINGS[24];
                        } else if (isNougat()) {
                            label = STRINGS[21];
                        } else if (isOreo()) {
                            label = STRINGS[35];
                        } else if (isPie()) {
                            label = STRINGS[18];
                        } else {
                            label = STRINGS[27];
                        }
                        baseHookClassNames.add(label);
                    }
                }
                else if (SdkSupport.isPartiallySupported() || SdkSupport.hasLegacyLayer()) {
                    if (SdkSupport.hasLegacyLayer()) {
                        String encodedJar;
                        if (delegate.prefersPrimaryJars()) {
                            encodedJar = PrimaryJars.layerThree();
                        } else if (isMarshmallow()) {
                            encodedJar = Api23Jars.layerThree();
                        } else if (isNougat()) {
                            encodedJar = Api24Jars.layerThree();
                        } else if (isOreo()) {
                            encodedJar = Api26Jars.layerThree();
                        } else if (isPie()) {
                            encodedJar = Api28Jars.layerThree();
                        } else {
                            encodedJar = FallbackJars.layerThree();
                        }

                        if (encodedJar.length() > 0) {
                            encodedJars.add(encodedJar);
                            String label;
                            if (delegate.prefersPrimaryJars()) {
                                label = STRINGS[32];
                            } else if (isMarshmallow()) {
                                label = STRINGS[23];
                            } else if (isNougat()) {
                                label = STRINGS[40];
                            } else if (isOreo()) {
                                label = STRINGS[43];
                            } else if (isPie()) {
                                label = STRINGS[41];
                            } else {
                                label = STRINGS[7];
                            }
                            baseHookClassNames.add(label);
                        }
                    }

                    String encodedJar;
                    if (delegate.prefersPrimaryJars()) {
                        encodedJar = PrimaryJars.layerFour();
                    } else if (isMarshmallow()) {
                        encodedJar = Api23Jars.layerFour();
                    } else if (isNougat()) {
                        encodedJar = Api24Jars.layerFour();
                    } else if (isOreo()) {
                        encodedJar = Api26Jars.layerFour();
                    } else if (isPie()) {
                        encodedJar = Api28Jars.layerFour();
                    } else {
                        encodedJar = FallbackJars.layerFour();
                    }

                    if (encodedJar.length() > 0) {
                        encodedJars.add(encodedJar);
                        String label;
                        if (delegate.prefersPrimaryJars()) {
                            label = STRINGS[34];
                        } else if (isMarshmallow()) {
                            label = STRINGS[19];
                        } else if (isNougat()) {
                            label = STRINGS[31];
                        } else if (isOreo()) {
                            label = STRINGS[25];
                        } else if (isPie()) {
                            label = STRINGS[29];
                        } else {
                            label = STRINGS[10];
                        }
                        baseHookClassNames.add(label);
                    }
                }
                else {
                    // Neither support level applies, so there is nothing to load; the SdkSupport
                    // description is attached to the report.
                    config.getReporter().reportFailure(
                            STRINGS[13],
                            STRINGS[15],
                            SdkSupport.describe()
                    );
                    return false;
                }
            }

            if (encodedJars.isEmpty()) {
                config.getReporter().reportFailure(STRINGS[38], STRINGS[48], SdkSupport.describe());
                return false;
            }

            // One file is reused for every candidate; FileOutputStream truncates it, so each
            // attempt overwrites the previous jar's bytes, and the finally below deletes it
            // whether loading worked or not.
            File jarFile = new File(context.getFilesDir().getPath(), STRINGS[45]);
            try {
                for (int i = 0; i < encodedJars.size(); i++){
                    // The stream is closed by try-with-resources before the hook class is invoked,
                    // so the jar is fully written when its path is handed over.
                    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(jarFile))) {
                        output.write(Base64Codec.decode(encodedJars.get(i)));
                    }

                    JarLoadPreparer.prepare(config);

                    try {
                        // Calls a static method taking a String on the hook class with the jar's
                        // absolute path; a normal return counts as acceptance.
                        hookClass.getMethod(STRINGS[8], String.class).invoke(null, jarFile.getAbsolutePath());
                        loadedFromJar = true;

                        Logger.info(STRINGS[51], STRINGS[49] + baseHookClassNames.get(i));

                        return true;

                    } catch (InvocationTargetException e){
                        if (i == (encodedJars.size() - 1)){
                            throw e;
                        }
                    }
                }
                return false;
            }
            catch (IOException io) {
                config.getReporter().reportFailure(STRINGS[30], STRINGS[46] + io.getClass().getName() + STRINGS[11], FileUtil.describe(io));
                return false;
            } catch (NoSuchMethodException e) {
                config.getReporter().reportFailure(STRINGS[28], STRINGS[33], FileUtil.describe(e));
                return false;
            } catch (IllegalAccessException e) {
                config.getReporter().reportFailure(STRINGS[37], STRINGS[22], FileUtil.describe(e));
                return false;
            } catch (InvocationTargetException e) {
                config.getReporter().reportFailure(STRINGS[16], STRINGS[12], FileUtil.describe(e));
                return false;
            } finally {
                jarFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * The delegate's detail, when it has one, is appended so the recorded status explains why the
     * delegate failed.
     */
    private static synchronized void setStatus(String status){
        statusText = status;
        if (delegate != null && delegate.getStatusDetail() != null){
            statusText = statusText + "" + delegate.getStatusDetail();
        }
        Logger.info(STRINGS[95], STRINGS[96] + statusText);
    }

    public static synchronized String getStatus(){
        return statusText;
    }

    /**
     * Steps run in a fixed order and each failure records its own status and returns false,
     * leaving initialized false: kill switch, class preload, jar hooks, optional dynamic jar,
     * delegate readiness, delegate init, probe test, delegate completion, post-init hooks. Because
     * loadJarHooks already ran with false, the dynamic jar step gets its cached result instead of
     * retrying.
     */
    public static synchronized boolean initialize(Context context, ConfigProvider config, boolean isEligible, String appKey, String uniqueClientId){
        statusText = null;

        if (isLollipopOrLater() && DebugSwitches.disableHooks){
            setStatus(STRINGS[79]);
            return false;
        }

        preloadClasses();

        if (!loadJarHooks(context, config, false)){
            setStatus(STRINGS[82]);
            return false;
        }

        if (appKey != null){
            loadDynamicJar(config, context, appKey, uniqueClientId);
        }

        // Without a ready delegate the try block is never entered, so release is not called on
        // this path.
        if (delegate == null || !delegate.isReady()) {
            setStatus(STRINGS[80]);
            return false;
        }

        try {
            if (!delegate.initialize(context, isEligible)){
                setStatus(STRINGS[78]);
                return false;
            }

            if (!runCompatTest()){
                setStatus(STRINGS[81]);
                return false;
            }

            if (!delegate.complete()){
                setStatus(STRINGS[83]);
                return false;
            }

            PostInitHooks.install();
        } finally {
            delegate.release();
        }

        initialized = true;
        return true;
    }

    /**
     * Only with the debug switch on: each line of an existing file is logged with a running
     * counter, pausing 1 ms per line, and the file is deleted after all lines are read. Any
     * failure, including interruption of the sleep, is only logged.
     */
    public static void dumpLogFile(String logFilename){
        if(DebugSwitches.dumpDexLogs) {
            try {
                File file = new File(logFilename);
                if (file.exists()) {
                    Logger.info(STRINGS[108], STRINGS[113]);
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        int counter = 0;
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Logger.info(STRINGS[112], STRINGS[109] + counter++ + "" + line);
                            TimeUnit.MILLISECONDS.sleep(1);
                        }
                    }
                    file.delete();
                }
            }catch (Exception e){
                Logger.info(STRINGS[111], STRINGS[110] + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Class.forName loads and statically initializes each listed class in array order.
     */
    private static void preloadClasses() {
        String[] classes = {
                STRINGS[141], STRINGS[151], STRINGS[126], STRINGS[129],
                STRINGS[144], STRINGS[140], STRINGS[146], STRINGS[145],
                STRINGS[137], STRINGS[138], STRINGS[132], STRINGS[147],
                STRINGS[142], STRINGS[124], STRINGS[133], STRINGS[148],
                STRINGS[128], STRINGS[135], STRINGS[143], STRINGS[139],
                STRINGS[149], STRINGS[150], STRINGS[123], STRINGS[130],
                STRINGS[131], STRINGS[127], STRINGS[134], STRINGS[136],
                STRINGS[125]
        };

        // The first class that fails to load stops the preloading
        try {
            for (String name : classes) {
                Class.forName(name);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The throw and catch act as a branch: when active nothing happens; when inactive, API 21 and
     * later request a garbage collection and found is cleared.
     */
    static void ensureHooked() {
        try {
            if (!isActive()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isLollipopOrLater()){
                Runtime.getRuntime().gc();
            }

            found = false;
        }
    }

    /**
     * Registers a probe on a String-taking method of HookMarker and calls it; an unchanged
     * callCount means the hook did not fire, and a second declared method is then invoked
     * reflectively and the outcome logged. A calendar probe then runs, and the result is the
     * conjunction of the three probe flags.
     */
    private static boolean runCompatTest(){
        try {
            Method tainted = HookMarker.class.getDeclaredMethod("", String.class);
            register(tainted, new CallProbe(), 1, false);
            int count = callCount.get();
            HookMarker.markTainted(STRINGS[99]);

            if (count == callCount.get()) {
                try {
                    Method untainted = HookMarker.class.getDeclaredMethod("", String.class);
                    untainted.setAccessible(true);
                    untainted.invoke(null, STRINGS[106]);
                    Logger.info(STRINGS[97], STRINGS[98]);
                } catch (Exception e) {
                    Logger.error(STRINGS[101], STRINGS[107], e);
                }
            }

            // On API 21 to 23 a no-argument GregorianCalendar method is hooked, exercised,
            // unhooked and exercised again; on those levels removeListenerLocked drops only the
            // listener and keeps the hook in place.
            if (isLollipop() || isMarshmallow()){
                Method calMethodA = GregorianCalendar.class.getDeclaredMethod(STRINGS[102]);
                MethodInterceptor listener = register(calMethodA, new CalendarProbe(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());

                removeListener(calMethodA, listener);
                new GregorianCalendar().setGregorianChange(new Date());
            } else {
                // Later levels hook a two-int GregorianCalendar method and drive it through a
                // no-argument method on two fresh calendars, with both opened for reflection and
                // their previous accessibility restored afterwards.
                Method calMethodB = GregorianCalendar.class.getDeclaredMethod(STRINGS[104], int.class, int.class);
                Method setter = GregorianCalendar.class.getDeclaredMethod(STRINGS[105]);

                if (calMethodB != null && setter != null) {
                    register(calMethodB, new CalendarArgsProbe(), 0, false);

                    try {
                        boolean prevClearState = setter.isAccessible();
                        boolean prevInjectState = calMethodB.isAccessible();

                        setter.setAccessible(true);
                        calMethodB.setAccessible(true);

                        setter.invoke(new GregorianCalendar());
                        setter.invoke(new GregorianCalendar());

                        setter.setAccessible(prevClearState);
                        calMethodB.setAccessible(prevInjectState);

                    } catch (Exception e) {
                        found = false;
                    }
                }
            }
            return found && foundOther && ready;
        } catch (AssertionError | NoSuchMethodException caught1) {
            Logger.error(STRINGS[100], STRINGS[103], caught1);
            return false;
        }
    }

    /**
     * If the named class can already be loaded, the dynamic jar is skipped; Class.forName returns
     * a class or throws, so being loadable alone takes that branch.
     */
    public static synchronized void loadDynamicJar(ConfigProvider config, Context context, String appKey, String uniqueClientId) {
        if (attempted) {
            return;
        }

        attempted = true;
        try {
            if (Class.forName(STRINGS[3]) != null) {
                Logger.info(STRINGS[2], STRINGS[4]);
                return;
            }
        }
        catch (final ClassNotFoundException e) {
        }

        if(!loadJarHooks(context, config, true)) {
            Logger.info(STRINGS[1], STRINGS[0]);
            return;
        }

        // Only reached when the hook class has loaded a jar, so hookClass is set for the
        // reflective call.
        loaded = installDynamicJar(config, appKey, uniqueClientId);
    }

    /**
     * Invokes a static two-String method on the hook class with the app key and client id and
     * returns its Boolean; reflection failures are reported and give false.
     */
    private static boolean installDynamicJar(ConfigProvider config, String appKey, String uniqueClientId) {
        try {
            final boolean loaded = (Boolean)
                    hookClass.getMethod(STRINGS[64], String.class, String.class).invoke(
                            null, appKey, uniqueClientId
                    );

            Logger.info(
                    STRINGS[69],
                    STRINGS[71] + loaded + STRINGS[67] +
                            appKey + STRINGS[63] + uniqueClientId
            );
            return loaded;
        } catch (final NoSuchMethodException e) {
            config.getReporter().reportFailure(STRINGS[62], STRINGS[70], FileUtil.describe(e));
        } catch (final IllegalAccessException e) {
            config.getReporter().reportFailure(STRINGS[68], STRINGS[72], FileUtil.describe(e));
        } catch (final InvocationTargetException e) {
            config.getReporter().reportFailure(STRINGS[65], STRINGS[66], FileUtil.describe(e));
        }
        return false;
    }

    /**
     * Passes -1 as breakAt when no index is given.
     */
    public static void debugTrigger(){
        if(DebugSwitches.debugTriggers){
            debugTrigger(-1);
        }
    }

    /**
     * Posts a NoOpTask, logs the current stack, then calls the hook class's int method; any
     * exception there, including one from hookClass being null, is only logged at debug level.
     */
    public static void debugTrigger(int breakAt) {
        if(DebugSwitches.debugTriggers) {
            ThreadDispatcher.post(new NoOpTask());
            Logger.debug(STRINGS[152], STRINGS[153] + Log.getStackTraceString(new Throwable()));
            try {
                hookClass.getMethod(STRINGS[155], int.class).invoke(null, breakAt);
            }catch (Exception e){
                Logger.debug(STRINGS[154], STRINGS[156] + e);
            }
        }
    }

    /**
     * The delegate is asked to hook only when the method is in neither map, so paramCount and
     * clearLocals take effect only on the first registration. The entry is created even without a
     * delegate, and a method that already has an entry is not hooked by later calls. The same
     * listener added twice appears twice and is called twice per dispatch.
     */
    static synchronized MethodInterceptor register(Method target, MethodInterceptor listener, int paramCount, boolean clearLocals) {
        if (!listenersByMethod.containsKey(target)){

            if (delegate != null && !interceptorsByMethod.containsKey(target)){
                delegate.hook(target, paramCount, clearLocals);
            }

            listenersByMethod.put(target, new CopyOnWriteArrayList<MethodInterceptor>());
        }
        listenersByMethod.get(target).add(listener);

        return listener;
    }

    /**
     * Silently does nothing while inactive; otherwise registers with a parameter count of 0.
     */
    public static synchronized void addListener(Method target, MethodInterceptor listener) {
        if(!isActive()) return;

        register(target, listener, 0, false);
    }

    /**
     * On API 23 and earlier an emptied list and its hook stay in place, so a later register reuses
     * them without hooking again. Above 23 the entry is dropped and the method unhooked, unless a
     * result interceptor still relies on that hook.
     */
    static synchronized void removeListenerLocked(Method target, MethodInterceptor listener) {
        CopyOnWriteArrayList<MethodInterceptor> listeners = listenersByMethod.get(target);
        if (listeners != null) {
            listeners.remove(listener);

            if (listeners.size() == 0 && !isMarshmallowOrEarlier()){

                listenersByMethod.remove(target);
                if (delegate != null && !interceptorsByMethod.containsKey(target)){
                    delegate.unhook(target);
                }
            }
        }
    }

    public static synchronized void removeListener(Method target, MethodInterceptor listener) {
        if(!isActive()) return;
        removeListenerLocked(target, listener);
    }

    /**
     * The inactive check comes first, so an inactive manager returns quietly even for a method
     * with more than seven parameters; when active such a method is rejected and otherwise the
     * real parameter count is passed.
     */
    public static synchronized void addListenerChecked(Method method, MethodInterceptor listener) {
        if(!isActive()) return;

        Class<?> paramTypes[] = method.getParameterTypes();
        if (paramTypes.length > 7) {
            throw new IllegalArgumentException(STRINGS[73]);
        }

        register(method, listener, paramTypes.length, false);
    }

    /**
     * Checks only whether the method has an entry, not which listeners it holds; a method with any
     * listener, or an empty list kept on API 23 and earlier, is skipped.
     */
    public static synchronized void addListenerIfAbsent(Method method, MethodInterceptor listener) {
        if (!listenersByMethod.containsKey(method)){
            addListener(method, listener);
        }
    }

    public static synchronized void addListenerCheckedIfAbsent(Method method, MethodInterceptor listener) {
        if (!listenersByMethod.containsKey(method)) {
            addListenerChecked(method, listener);
        }
    }

    /**
     * Returns true whenever the method was found, even if the manager was inactive and nothing was
     * added; an IllegalArgumentException for too many parameters is not caught here.
     */
    public static boolean hookMethod(
            final MethodInterceptor listener, final Class<?> targetClass,
            final String methodName, final Class<?>... parameters
    ) {
        try {
            addListenerChecked(MethodLookup.find(targetClass, methodName, parameters), listener);
            return true;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Walks the superclass chain until getSuperclass returns null. getDeclaredMethods covers
     * private methods and every overload with that name, and an override and the method it
     * overrides are distinct Method objects, so both get a listener.
     */
    public static void hookAllNamed(
            final Class<?> targetClass, final String methodName, final MethodInterceptor listener
    ) {
        if (targetClass == null) return;

        final Method[] targetClassMethods = targetClass.getDeclaredMethods();
        for (final Method aMethod : targetClassMethods) {
            if (aMethod.getName().equals(methodName)) {
                addListenerIfAbsent(aMethod, listener);
            }
        }

        final Class<?> superClass = targetClass.getSuperclass();
        hookAllNamed(superClass, methodName, listener);
    }

    /**
     * Not gated on isActive. A new hook with parameter count 0 is requested only when the method
     * is unseen in both maps; an existing interceptor is replaced.
     */
    static synchronized void setResultInterceptor(Method target, ResultInterceptor listener){
        if (delegate != null && !interceptorsByMethod.containsKey(target) && !listenersByMethod.containsKey(target)) {
            delegate.hook(target, 0, false);
        }
        interceptorsByMethod.put(target, listener);
    }

    /**
     * The count is taken before the View shortcut, so skipped calls still register for
     * runCompatTest. The exit in finally keeps the reentry depth balanced even when the guarded
     * call throws.
     */
    public static Object onHookedCall(
            final Object thiz, Method substitutedMethod, Object returnValue, Object... args
    ) {
        callCount.incrementAndGet();

        if (hooksActive && thiz instanceof View){
            return returnValue;
        }

        try {
            reentryGuard.enter();
            return ThreadUtils.runGuarded(STRINGS[116], returnValue, new InvocationCall(substitutedMethod, thiz, args, returnValue), false);
        } finally {
            reentryGuard.exit();
        }

    }

    /**
     * Both lookups are taken together under the class lock, then the callbacks run after the lock
     * is released, so listener code never runs while other threads wait on HookManager.
     */
    static Object dispatch(
            final Object invokedOn, final Method substitutedMethod, final Object returnValue,
            final Object[] args
    ) {
        if(Tracing.tracer != null) {
            Tracing.tracer.begin(substitutedMethod, args.length);
        }

        try {
            final ResultInterceptor resultInterceptor;
            final CopyOnWriteArrayList<MethodInterceptor> listeners;
            synchronized (HookManager.class) {
                resultInterceptor = interceptorsByMethod.get(substitutedMethod);
                listeners = listenersByMethod.get(substitutedMethod);
            }

            // An interceptor takes over completely: its return value replaces the result and the
            // listeners for that method are not called.
            if (resultInterceptor != null) {
                return resultInterceptor.intercept(substitutedMethod, invokedOn, returnValue);
            }

            if (listeners != null) {
                for (final MethodInterceptor listener : listeners) {
                    listener.interceptWithResult(substitutedMethod, invokedOn, args, returnValue);
                }
            }

            // Listeners only observe; the original return value is handed back unchanged whatever
            // they do.
            return returnValue;

        } finally {
            // Paired with the begin above so every traced call is closed, even when an interceptor
            // or listener throws.
            if(Tracing.tracer != null) {
                Tracing.tracer.end();
            }
        }
    }

    static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Checks run in order and the first match decides. From API 23 a static int field of
     * Build.VERSION is read reflectively; a nonzero value blocks, and so does any reflection
     * failure. A listed 64-bit device is blocked only when the runtime is incompatible, and
     * otherwise returns false without reaching the manufacturer checks.
     */
    static boolean isDeviceBlocked(ConfigProvider config) {
        if(isAfterAndroid10()){
            return reportBlocked(config, true, STRINGS[94]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                if (Build.VERSION.class.getField(STRINGS[90]).getInt(null) != 0){
                    return reportBlocked(config, true, STRINGS[92]);
                }
            }
            catch (Exception e){
                return reportBlocked(config, true, STRINGS[86]);
            }
        }

        if (isListed64BitDevice()) {
            final boolean incompatible = !DeviceChecks.hasCompatibleRuntime();
            final boolean loadFailed = reportBlocked(config, incompatible, STRINGS[87]);
            if (!loadFailed) {
                Logger.info(STRINGS[84], STRINGS[88]);
            }
            return loadFailed;
        }

        if (Build.MANUFACTURER.toLowerCase().startsWith(STRINGS[93])) {
            return reportBlocked(config, true, STRINGS[91]);
        }

        if (isNougat()) {
            // These two manufacturer prefixes are blocked only on API 24 and 25.
            if (Build.MANUFACTURER.toLowerCase().startsWith(STRINGS[85]))
                return reportBlocked(config, true, STRINGS[91]);
            if (Build.MANUFACTURER.toLowerCase().startsWith(STRINGS[89]))
                return reportBlocked(config, true, STRINGS[91]);

            return false;
        }

        return false;
    }

    /**
     * Returns its flag unchanged so callers can return it directly; the log and the LOAD_BLOCKED
     * event happen only when the flag is true.
     */
    private static boolean reportBlocked(ConfigProvider config, boolean loadFailed, String reason) {

        if (loadFailed) {
            Logger.info(STRINGS[114], STRINGS[115] + reason);
            config.getReporter().post(EventCode.LOAD_BLOCKED, new ErrorEvent(reason));
        }

        return loadFailed;
    }

    /**
     * Only two manufacturers are considered; for them the lowercase model is looked up by
     * substring search within a single list string.
     */
    public static boolean isListed64BitDevice() {
        final String manufacturer = Build.MANUFACTURER.toLowerCase();

        if (manufacturer.equals(STRINGS[77]) || manufacturer.equals(STRINGS[75])) {
            final String model = Build.MODEL.toLowerCase();
            return STRINGS[76].indexOf("" + model + "") >= 0;
        }

        return false;
    }

    /**
     * Covers API 21 and 22.
     */
    static boolean isLollipop() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        return false;
    }

    static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * True for API 23 and every earlier level.
     */
    static boolean isMarshmallowOrEarlier() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return true;
        }

        return false;
    }

    /**
     * Covers API 24 and 25.
     */
    static boolean isNougat() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return true;
        }

        return false;
    }

    static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    /**
     * Covers API 26 and 27.
     */
    static boolean isOreo() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return true;
        }

        return false;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isPieOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * Strictly greater than API 29, so Android 10 itself is not included.
     */
    static boolean isAfterAndroid10() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }


    /**
     * Decodes the dex bytes, stores them as one entry of a jar in the cache directory named after
     * persistentPrefGroup, then builds a class loader reflectively and loads one named class from
     * it. Every checked failure gives null. On API 26 and later a permissive thread policy is
     * applied for the work and the previous one is restored in finally.
     */
    private static Class<?> loadHookClass(Context context, String dexEncoded, String persistentPrefGroup) {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(PolicyFactory.permissive());
        }

        try {
            final byte[] dexCode = Base64Codec.decode(dexEncoded);

            final File cacheJar = new File(
                    context.getCacheDir(),
                    STRINGS[61] + persistentPrefGroup + STRINGS[57]
            );
            // An existing cache jar is reused without rewriting, so different dex bytes under the
            // same group name are not picked up until that file is removed.
            if (!cacheJar.exists()) {
                // Writing to a temp file and renaming it means a partly written jar never sits
                // under the final name.
                final File tempJar =
                        File.createTempFile(STRINGS[56], STRINGS[54], context.getCacheDir());

                try (JarOutputStream zipOut =
                        new JarOutputStream(new FileOutputStream(tempJar))) {
                    zipOut.putNextEntry(new JarEntry(STRINGS[60]));
                    zipOut.write(dexCode);
                    zipOut.closeEntry();
                }

                tempJar.renameTo(cacheJar);
            }

            // The loader gets the jar path, the cache directory path, null as the third string and
            // this class's loader as parent, so the loaded class can see this package's classes.
            final Object dexClassLoader =
                    Class.forName(STRINGS[58])
                            .getConstructor(String.class, String.class, String.class,
                                    ClassLoader.class)
                            .newInstance(
                                    cacheJar.getPath(), context.getCacheDir().getAbsolutePath(), null,
                                    HookManager.class.getClassLoader());

            final Object loadedClassRaw = dexClassLoader.getClass()
                    .getMethod(STRINGS[55], String.class)
                    .invoke(dexClassLoader, STRINGS[59]);

            return (Class<?>) loadedClassRaw;
        } catch (final ClassNotFoundException e) {
            return null;
        } catch (final InvocationTargetException e) {
            return null;
        } catch (final InstantiationException e) {
            return null;
        } catch (final NoSuchMethodException e) {
            return null;
        } catch (final IllegalAccessException e) {
            return null;
        } catch (final IOException e) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    static String getUnsupportedDescription() {
        return STRINGS[74];
    }

    /**
     * False whenever no delegate was built, for example below API 21.
     */
    public static boolean isDelegateReady() {
        return delegate != null ? delegate.isReady() : false;
    }

    /**
     * Releases the delegate when one exists and does nothing otherwise.
     */
    public static void flushDelegate() {
        if (delegate != null){
            delegate.release();
        }
    }
}
