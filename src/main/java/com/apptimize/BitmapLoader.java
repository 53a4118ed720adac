/*
 * Turns the image properties of experiment items into loaded drawables. resolveUris runs each
 * property value through a converter chosen by property name, and every converter writes into one
 * shared uriRecorder. scheduleLoad then starts a numbered request and marks each URI that has no
 * drawable yet as pending. It sends each pending URI to the listener or the downloader according
 * to its scheme. Results come back through onBitmapLoaded or handleBitmapJson, which cache the
 * drawable and clear the pending entry. notifyIfLatest posts a BatchRunTask once the newest
 * request has nothing pending. The shared maps are touched inside synchronized methods.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapLoader implements ResourcePreloader, Lifecycle {
    /**
     * The request number under which each URI was sent to the listener; handleBitmapJson reads it
     * so a reply is counted against that request.
     */
    private Map<URI, Integer> requestIdByUri;
    final ImageDownloader loader;
    private UriRecordingSettings uriRecorder;
    final ImageCache diskCache;
    /**
     * Holds the drawables built by cacheBitmap; a URI found here is skipped by scheduleLoad and
     * counts as loaded in isCached.
     */
    Map<URI, Drawable> drawablesByUri;
    private final Dispatcher dispatcher;
    /**
     * Goes up by one on each scheduleLoad call; notifyIfLatest ignores every request number except
     * the current value.
     */
    private int requestCounter;
    private static final String[] strings;
    public static boolean abortFlag;
    /**
     * URIs of the current request still waiting for a bitmap; the request counts as complete once
     * this set is empty.
     */
    private Set<URI> pendingUris;
    static final String logTag;
    final ConfigProvider config;
    private final Context appContext;
    EventHandler fallbackLoader;
    /**
     * Reverse lookup from drawable to URI; the WeakHashMap drops an entry once its drawable is
     * otherwise unreachable.
     */
    Map<Drawable, URI> uriByDrawable;
    private Map<String, CompositeConverter> handlersByName;
    EventHandler memoryLoader;
    Map<Integer, List<Task>> callbacksById;
    private static final Set<String> imagePropertyNames;
    ShotManager listener;

    public static boolean isImageProperty(String name) {
        return BitmapLoader.imagePropertyNames.contains(name);
    }

    /**
     * Parses the string and touches that URI's entry in the disk cache; an unparsable string is
     * logged and nothing else happens.
     */
    private void evict(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warnException(BitmapLoader.logTag, BitmapLoader.strings[4], e);
        }

        if (uri == null) {
            return;
        }

        this.diskCache.touch(uri);
    }

    /**
     * Runs the watchdog check first, then schedules a one-URI load with a FetchNoOpTask as its
     * callback; an unparsable string is logged and nothing is scheduled.
     */
    private void fetchUri(String uriString) {
        this.config.getWatchdog().check();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warnException(BitmapLoader.logTag, BitmapLoader.strings[11], e);
        }

        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);
            this.scheduleLoad(uris, new FetchNoOpTask(this));
        }
    }

    @Override
    public long checksum() {
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void upload() {
    }

    public BitmapLoader(Context context, Dispatcher dispatcher, ExecutorService executor, NetworkStatus networkStatus, ConfigProvider config) {
        super();
        boolean abort = BitmapLoader.abortFlag;
        this.drawablesByUri = new HashMap<>();
        this.uriByDrawable = new WeakHashMap<>();
        this.pendingUris = new HashSet<>();
        this.requestIdByUri = new HashMap<>();
        this.callbacksById = new ConcurrentHashMap<>();
        this.diskCache = new ImageCache(this, null);
        this.requestCounter = 0;
        this.appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.config = config;
        try {
            // The handler methods are looked up by reflection; if the lookup throws, it is logged
            // as critical and both loaders stay null.
            this.memoryLoader = new HandlerBuilder(this).addHandler(BitmapLoader.strings[1], BitmapLoader.class.getDeclaredMethod("", String.class)).build(config.getWatchdog());
            this.fallbackLoader = new HandlerBuilder(this).addHandler(BitmapLoader.strings[2], BitmapLoader.class.getDeclaredMethod("", String.class)).build(config.getWatchdog());
        } catch (NoSuchMethodException e) {
            Logger.critical(BitmapLoader.logTag, BitmapLoader.strings[3], e);
        }

        // The downloader gets the same ImageCache as this class, so downloaded images and data-URI
        // replies land in one cache.
        this.loader = new ImageDownloader(new DownloadCallback(this, null), context, executor, networkStatus, this.diskCache);
        this.uriRecorder = new UriRecordingSettings(this);
        this.handlersByName = new HashMap<>();
        // Gives each image property name its own CompositeConverter, all built on the same
        // uriRecorder, so any of them can add to the list that resolveUris returns.
        for (String name : BitmapLoader.imagePropertyNames) {
            this.handlersByName.put(name, CompositeConverter.create(this.uriRecorder));
            if (abort) {
                break;
            }
        }

        if (Task.mode != 0) {
            BitmapLoader.abortFlag = !abort;
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setListener(ShotManager listener) {
        this.listener = listener;
    }

    /**
     * Passes the value to toViewValue only when it is an instance of the converter's source type;
     * any other value throws JSONException, which resolveUris uses to try a type-specific
     * converter.
     */
    private static <S, T> void dispatchObject(ValueConverter<S, T> converter, Object value) throws JSONException {
        Logger.verbose(BitmapLoader.logTag, BitmapLoader.strings[20] + converter + BitmapLoader.strings[21] + value);
        if (converter.getSourceType().isInstance(value)) {
            converter.toViewValue(converter.getSourceType().cast(value));
            if (!BitmapLoader.abortFlag) {
                return;
            }
        }

        throw new JSONException(BitmapLoader.strings[19] + value);
    }

    private synchronized List<URI> resolveUris(List<EventItem> items) {
        boolean abort = BitmapLoader.abortFlag;
        List descriptors = EventItem.collectDescriptors(items);
        // Clearing the recorder first means the returned list holds only URIs found in this call.
        this.uriRecorder.reset();
        try {
            Iterator iterator = descriptors.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }

                Descriptor descriptor = (Descriptor) iterator.next();
                if (descriptor instanceof PropertyDescriptor) {
                    PropertyDescriptor property = (PropertyDescriptor) descriptor;
                    // Descriptors that are not properties, or whose name has no registered
                    // converter, add no URI.
                    if (this.handlersByName.containsKey(property.getName())) {
                        CompositeConverter handler = this.handlersByName.get(property.getName());
                        try {
                            BitmapLoader.dispatchObject(handler, property.getValue());
                        } catch (JSONException e) {
                            // retry with the converter registered for the property's type
                            ValueConverter fallback = handler.forType(property.getTypeName());
                            if (fallback != null) {
                                BitmapLoader.dispatchObject(fallback, property.getValue());
                                if (!abort) {
                                    continue;
                                }
                            }

                            Logger.warnException(BitmapLoader.logTag, BitmapLoader.strings[8], e);
                        }
                    }
                }
            } while (!abort);
        } catch (JSONException e) {
            Logger.warnException(BitmapLoader.logTag, BitmapLoader.strings[10], e);
        } catch (PropertyException e) {
            Logger.warnException(BitmapLoader.logTag, BitmapLoader.strings[10], e);
        }

        Logger.verbose(BitmapLoader.logTag, BitmapLoader.strings[9] + this.uriRecorder.getUris());
        return this.uriRecorder.getUris();
    }

    public void resolveAndLoad(List<EventItem> items, Task callback) {
        List<URI> uris = this.resolveUris(items);
        // With nothing to load, the callback runs at once and no request number is used.
        if (uris.isEmpty()) {
            callback.run();
            if (!BitmapLoader.abortFlag) {
                return;
            }
        }

        this.scheduleLoad(uris, callback);
    }

    /**
     * Example: as request 3, with A already in drawablesByUri, B under a download scheme and C
     * under the listener scheme, A is skipped. B and C become pending, and the callback fires only
     * after both arrive.
     */
    private synchronized void scheduleLoad(List<URI> uris, Task callback) {
        boolean abort = BitmapLoader.abortFlag;
        ++this.requestCounter;
        // Clearing these sets drops the previous request's state; a late result for it is still
        // cached, but notifyIfLatest ignores its old number.
        this.pendingUris.clear();
        this.callbacksById.clear();
        for (URI uri : uris) {
            if (this.drawablesByUri.containsKey(uri) && !abort) {
                continue;
            }

            Logger.info(BitmapLoader.logTag, BitmapLoader.strings[24] + uri);
            this.pendingUris.add(uri);
            String scheme = uri.getScheme();
            // pick the source for the image by its URI scheme
            handled: {
                // With no listener set, the URI stays pending and no request is sent for it.
                if (scheme.equals(BitmapLoader.strings[23])) {
                    if (this.listener == null) {
                        break handled;
                    }
                    this.requestIdByUri.put(uri, this.requestCounter);
                    this.listener.requestImage(uri);
                    if (!abort) {
                        break handled;
                    }
                }

                if (scheme.equals(BitmapLoader.strings[25]) || scheme.equals(BitmapLoader.strings[27])) {
                    this.loader.download(uri, this.requestCounter);
                    if (!abort) {
                        break handled;
                    }
                }

                // URIs with this scheme are taken off the pending set at once and nothing is
                // fetched.
                if (scheme.equals(BitmapLoader.strings[22])) {
                    this.pendingUris.remove(uri);
                    if (!abort) {
                        break handled;
                    }
                }

                // A URI with any other scheme is logged and stays in the pending set.
                Logger.warn(BitmapLoader.logTag, BitmapLoader.strings[26] + uri);
            }

            if (abort) {
                break;
            }
        }

        // The callback is stored under the new number, and the immediate check completes a request
        // that has nothing pending, for example one whose URIs are all cached.
        this.callbacksById.put(this.requestCounter, new ArrayList<>());
        this.callbacksById.get(this.requestCounter).add(callback);
        this.notifyIfLatest(this.requestCounter);
    }

    /**
     * Results for an older request number are ignored; for the current one, an empty pending set
     * posts the batch task and then prunes the disk cache.
     */
    private synchronized void notifyIfLatest(int requestId) {
        if (requestId != this.requestCounter) {
            return;
        }

        if (this.pendingUris.isEmpty()) {
            this.dispatcher.post(new BatchRunTask(this, requestId));
            ImageCache.pruneUnused(this.diskCache);
        }
    }

    /**
     * Builds the drawable with the application's resources, records it in both maps and clears the
     * pending entry; it does not notify, so callers call notifyIfLatest themselves.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.diskCache.touch(uri);
        this.drawablesByUri.put(uri, drawable);
        this.uriByDrawable.put(drawable, uri);
        this.pendingUris.remove(uri);
    }

    /**
     * The requestId is the number the URI was requested under, so notifyIfLatest can ignore
     * results that belong to an older request.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        Logger.debug(BitmapLoader.logTag, BitmapLoader.strings[0] + uri);
        this.cacheBitmap(uri, bitmap);
        this.notifyIfLatest(requestId);
    }

    /**
     * Input without the expected prefix throws IOException; otherwise the characters after the
     * prefix length from strings[5] are Base64-decoded.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (!dataUri.startsWith(BitmapLoader.strings[7])) {
            throw new IOException(BitmapLoader.strings[6] + dataUri);
        }

        return Base64Codec.decode(dataUri.substring(BitmapLoader.strings[5].length()));
    }

    /**
     * Reads the image bytes and the URI from the reply and stores the bytes in the disk cache
     * first. Only a URI found in requestIdByUri goes on to onBitmapLoaded with its stored request
     * number; any other URI is only logged. Any JSON, decoding or URI error is logged and stops
     * the processing.
     */
    public void handleBitmapJson(JSONObject json) {
        try {
            byte[] bytes = this.decodeDataUri(json.getString(BitmapLoader.strings[15]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            URI uri = new URI(json.getString(BitmapLoader.strings[14]));
            this.diskCache.put(uri, bytes);
            if (this.requestIdByUri.containsKey(uri)) {
                this.onBitmapLoaded(uri, bitmap, this.requestIdByUri.get(uri).intValue());
                if (!BitmapLoader.abortFlag) {
                    return;
                }
            }

            Logger.debug(BitmapLoader.logTag, BitmapLoader.strings[16] + uri);
        } catch (JSONException e) {
            Logger.error(BitmapLoader.logTag, BitmapLoader.strings[13], e);
        } catch (IOException e) {
            Logger.error(BitmapLoader.logTag, BitmapLoader.strings[17], e);
        } catch (URISyntaxException e) {
            Logger.error(BitmapLoader.logTag, BitmapLoader.strings[12], e);
        }
    }

    @Override
    public void preload(ExperimentNode node, Task callback) {
        this.resolveAndLoad(node.getItems(), callback);
    }

    /**
     * Works synchronously from the downloader's cache with no request number. URIs with no cached
     * bitmap are logged and skipped, and the callback then runs.
     */
    @Override
    public void preloadFromCache(ExperimentNode node, Task callback) {
        boolean abort = BitmapLoader.abortFlag;
        for (URI uri : this.resolveUris(node.getItems())) {
            Bitmap bitmap = this.loader.getCachedBitmap(uri);
            if (bitmap == null) {
                Logger.warn(BitmapLoader.logTag, String.format(BitmapLoader.strings[18], uri));
                if (!abort) {
                    continue;
                }
            }

            this.cacheBitmap(uri, bitmap);
            if (abort) {
                break;
            }
        }

        callback.run();
    }

    public ViewSettings createViewSettings() {
        return new BitmapViewSettings(this, null);
    }

    /**
     * Returns false at the first resolved URI that has no drawable; an empty URI list gives true.
     */
    public synchronized boolean isCached(List<EventItem> items) {
        boolean abort = BitmapLoader.abortFlag;
        for (URI uri : this.resolveUris(items)) {
            if (!this.drawablesByUri.containsKey(uri)) {
                return false;
            }

            if (abort) {
                break;
            }
        }

        return true;
    }

    static {
        // string table, each entry XOR-decoded with a five-value key
        String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key repeats every five characters, for example position 7 gives 7 % 5 = 2
                // and key 127.
                switch (pos % 5) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded entries share a single String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = BitmapLoader.class.getSimpleName();
        // The set is read-only, so isImagePropertyName and the converter map share one fixed list
        // of names.
        imagePropertyNames = Collections.unmodifiableSet(new ImagePropertyNames());
    }
}
