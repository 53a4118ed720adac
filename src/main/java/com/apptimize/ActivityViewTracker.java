/*
 * Builds and caches one RootNode and one path-component list for each tracked activity, popup and
 * attached object, and drives snapshots of them. The constructor wires listeners into the event
 * bus, the optional event sink, the tracking session and, under an active rollout, the view
 * tracker's observer; it also fills the PropertyRegistry with property handlers. Lifecycle
 * callbacks either post tasks to the Dispatcher (resume, object attach, popup show and remove) or
 * hand an already cached path list back to the reporter (stop, detach, remove). Remote updates and
 * style lists go through the BitmapLoader before a callback task applies them, and the ShotManager
 * is updated after view or update changes.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewTracker implements StyleSink {
  public static boolean debugMode = false;

  static final String logTag = ActivityViewTracker.class.getSimpleName();

  static final String[] strings;

  final TrackingSession reporter;
  private ListenerHub eventBus;

  private PropertyRegistry components;

  final ViewTracker dataManager;
  private final SessionForwarder lifecycleHandler;
  final ShotManager snapshotSession;
  final Dispatcher eventQueue;

  /**
   * Maps each object to the shouldTrack result of its activity at the time putActivityState ran;
   * weak keys let an entry vanish once the object is otherwise unreachable.
   */
  final Map<Object, Boolean> activityStates = new WeakHashMap<>();

  /**
   * Each cache holds both the RootNode and the path list for its key type: activities here,
   * arbitrary attached objects in objectCache, Popup wrappers in viewCache.
   */
  private final NodeCache<Activity> activityCache = new NodeCache<Activity>(true);
  final NodeCache<Object> objectCache = new NodeCache<Object>(true);
  NodeCache<Popup> viewCache = new NodeCache<Popup>(false);
  BitmapLoader bitmapLoader;
  /**
   * When true, shouldTrack accepts only activities that DeviceInfoUtils reports as explicitly
   * enabled; when false every activity is tracked.
   */
  final boolean filterEnabled;

  // Decodes the obfuscated string table.
  static {
    String[] encoded = {"", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    // Each character is XORed with one of five masks picked by its position modulo 5; for example
    // position 7 gives 7 % 5 = 2 and so takes the third mask.
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      // The guard keeps the do-while from touching index 0 of a zero-length array.
      if (chars.length > 0) do {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 53;
            break;
          case 1:
            mask = 82;
            break;
          case 2:
            mask = 120;
            break;
          case 3:
            mask = 17;
            break;
          default:
            mask = 99;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      } while (pos < chars.length);
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  /**
   * The Resources from the loader are shared by the resource-backed handlers; all handlers go into
   * the same registry the constructor has already attached to the tracker.
   */
  private static void registerComponents(PropertyRegistry reg,
                                         BitmapLoader bitmapLoader) {
    Resources resources = bitmapLoader.getResources();

    LogTags.register(reg, resources);
    ResourceBackedProperties.register(reg, resources, bitmapLoader);
    CoreViewProperties.register(reg);
    TextViewProperties.register(reg);
    ImageViewProperties.register(reg);
    ButtonProperties.register(reg);
    LayoutProperties.register(reg);
    ProgressBarProperties.register(reg);
    SwitchProperties.register(reg);
    SeekBarProperties.register(reg);
    NumberPickerProperties.register(reg);
    DrawableProperties.register(reg, bitmapLoader);
  }

  public ActivityViewTracker(
      ClassLoader classLoader,
      final EventSink eventSink,
      EventReporter reporter,
      ConfigProvider config,
      TrackingSession trackingSession,
      Dispatcher eventQueue,
      BitmapLoader bitmapLoader,
      boolean filterEnabled) {
    // Read once so the counter at the end follows the flag's value at entry.
    boolean debug = debugMode;
    this.eventQueue = eventQueue;

    this.reporter = trackingSession;
    this.bitmapLoader = bitmapLoader;
    eventBus = new ListenerHub(eventQueue,
        config);

    eventBus.addListener(new BusListener(this, null));
    components = new PropertyRegistry();
    lifecycleHandler = new SessionForwarder(this);
    dataManager = new ViewTracker(classLoader,components,eventQueue,
        lifecycleHandler,
        config);
    this.filterEnabled = filterEnabled;

    // The registry is given the tracker before any property handler is registered into it.
    components.attachTracker(dataManager);
    registerComponents(components, bitmapLoader);
    snapshotSession = new ShotManager(this, reporter,
        config.getShotConfig(), eventQueue);
    // The event sink and reporter may be null and are skipped; trackingSession, config,
    // bitmapLoader and eventQueue are dereferenced unconditionally and must not be null.
    if (eventSink != null) {
      eventSink.addListener(new SinkListener(this, null));
    }
    if (reporter != null) {
      reporter.setEventHandler(getEventSource());
    }
    bitmapLoader.setListener(snapshotSession);
    // If the session already has a config, a non-flushing snapshot is scheduled now instead of
    // waiting for the session listener added below.
    if (trackingSession.getCurrentConfig() != null) {
      scheduleSnapshot(false);
    }
    trackingSession.addListener(new SessionStateListener(this, null));
    if (Rollout.isActive()) {
      if (eventSink != null) {
        eventSink.addListener(new ActiveSinkListener(this, null));
      }
      dataManager.getObserver().addListener(new TrackerListener(this, null));
    }
    if (debug) {
      DebugStats.count++;
    }
  }

  /**
   * The snapshot runs later on the dispatcher; flush is true only when called from flush().
   */
  void scheduleSnapshot(boolean flush) {
    eventQueue.runDeferred(new SnapshotTask(this, flush));
  }

  /**
   * Must run with the dispatcher's activity and thread checks passing; an untracked activity
   * yields an empty array, otherwise the activity's root comes first, followed by the popup roots.
   */
  public JSONArray collectViewJson(Activity activity) {
    boolean z = debugMode;
    eventQueue.checkActivity(activity);
    eventQueue.checkThread();
    JSONArray jSONArray = new JSONArray();
    if (shouldTrack(activity)) {
      jSONArray.put(getOrCreateActivityView(activity).toJson());
      Iterator iterator;
      for (iterator = this.viewCache.getNodes().iterator(); iterator.hasNext(); ) {
        RootNode node = (RootNode) iterator.next();
        jSONArray.put(node.toJson());
        if (z) {
          break;
        }
      }
    }
    return jSONArray;
  }

  /**
   * Created lazily on first request, then the same node is returned for that activity on every
   * later call.
   */
  final RootNode getOrCreateActivityView(Activity activity) {
    eventQueue.checkActivity(activity);
    eventQueue.checkThread();
    RootNode node = activityCache.getNode(activity);
    if (node != null) {
      return node;
    }

    node = RootNode.forActivity(activity,
        sessionInfo,
        dataManager);
    activityCache.putNode(activity, node);
    return node;
  }

  /**
   * Unlike the activity variant, only the thread is checked, since the popup rather than the
   * activity is the cache key.
   */
  final RootNode getOrCreatePopupView(Activity activity, Popup view,
                                   View rootView)
  {
    eventQueue.checkThread();
    RootNode node = viewCache.getNode(view);
    if (node != null) {
      return node;
    }

    node = RootNode.forView(view, activity, rootView,
        sessionInfo,
        dataManager);

    viewCache.putNode(view, node);
    return node;
  }

  final RootNode getOrCreateObjectView(Object object,
                                       View view, Integer position)
  {
    eventQueue.checkThread();
    RootNode node = objectCache.getNode(object);
    if (node != null) {
      return node;
    }

    node = RootNode.forObject(object, view, position,
        sessionInfo,
        dataManager);
    objectCache.putNode(object, node);
    return node;
  }

  /**
   * The path list is built from the activity class with no parent class and cached, so later calls
   * return that same list.
   */
  final List<MapWrapper> getActivityPaths(Activity activity) {
    eventQueue.checkActivity(activity);
    eventQueue.checkThread();
    List<MapWrapper> key = activityCache.getComponents(activity);
    if (key != null) {
      return key;
    }

    MapWrapper mv = PathComponents.describe(strings[5],
        activity.getClass(), null);

    ComponentList list = new ComponentList(this, mv);
    activityCache.putComponents(activity, list);
    return list;
  }

  final List<MapWrapper> getPopupPaths(Activity activity, Popup view) {
    eventQueue.checkThread();
    List<MapWrapper> key = viewCache.getComponents(view);
    if (key != null) {
      return key;
    }

    // A popup's path combines its target's class with the hosting activity's class.
    MapWrapper mv = PathComponents.describe(strings[4],
        view.getTarget().getClass(),
        activity.getClass());

    ComponentList list = new ComponentList(this, mv);
    viewCache.putComponents(view, list);
    return list;
  }

  /**
   * The position is used only when the list is first built; once cached, later calls return the
   * old list whatever position they pass.
   */
  private List<MapWrapper> getObjectPaths(Object object,
                                          Integer position)
  {
    eventQueue.checkThread();
    List<MapWrapper> key = objectCache.getComponents(object);
    if (key != null) {
      return key;
    }

    MapWrapper mv = PathComponents.describeIndexed(strings[3],
        object.getClass(), null, position);

    ComponentList list = new ComponentList(this, mv);

    objectCache.putComponents(object, list);
    return list;
  }

  /**
   * Returns the targets wrapped by the cached Popup keys, not the Popup objects themselves.
   */
  public List<Object> getViewObjects() {
    boolean z = debugMode;
    List arrayList = new ArrayList();
    for (Popup target : viewCache.getKeys()) {
      arrayList.add(target.getTarget());
      if (z) {
        break;
      }
    }
    return arrayList;
  }


  /**
   * The result lists activity roots first, then popup roots, then object roots.
   */
  final List<RootNode> getAllViews() {
    List arrayList = new ArrayList();
    arrayList.addAll(activityCache.getNodes());
    arrayList.addAll(viewCache.getNodes());
    arrayList.addAll(objectCache.getNodes());
    return arrayList;
  }

  /**
   * The queue is drained before the flushing snapshot is scheduled, so the snapshot follows any
   * pending work.
   */
  final void flush() {
    eventQueue.flush();
    scheduleSnapshot(true);
  }

  final void reset() {
    eventQueue.runLater(new TrackerFlushTask(this));
  }

  /**
   * The update id is set before parsing; a JSONException from the items array is logged, and
   * snapshotSession.update() runs in either case.
   */
  private void applyRemoteUpdate(Activity activity, JSONObject jSONObject) {
    eventQueue.checkActivity(activity);
    eventQueue.checkThread();
    snapshotSession.setUpdateId(jSONObject.optString(strings[0]));
    try {
      final List items = EventItem.fromJson(jSONObject.getJSONArray(strings[2]));
      // The preview generation is read now and handed to the callback together with the items,
      // because image loading finishes later.
      final Integer previewGeneration = sessionInfo.getPreviewGeneration();
      bitmapLoader.resolveAndLoad(items, new RemoteUpdateCallback(this, previewGeneration, items));
    } catch (JSONException e) {
      Logger.error(logTag, strings[1], e);
    }
    snapshotSession.update();
  }


  private void applySnapshot(JSONObject jSONObject)
  {
    snapshotSession.apply(jSONObject);
  }

  /**
   * Each call adds a new layout and scroll listener pair to the view's tree observer; a null
   * observer skips that step and a null node skips restyling.
   */
  final void setCurrentView(RootNode node, View view) {
    eventQueue.checkThread();
    ViewTreeObserver observer = view.getViewTreeObserver();
    if (observer != null) {
      observer.addOnGlobalLayoutListener(new LayoutListener(this));
      observer.addOnScrollChangedListener(new ScrollListener(this));
    }
    if (node != null) {
      node.applyStyles(sessionInfo);
    }
    snapshotSession.update();
  }

  final void endSession() {
    snapshotSession.update();
  }

  final void onActivityResumed(Activity activity) {
    eventQueue.activityResumed(activity);
    eventQueue.run(new ScreenTrackCallback(this));
  }

  /**
   * Only releases paths that were already built; nothing is created for an activity that never had
   * a path list.
   */
  final void onActivityStopped(Activity activity) {
    List key = activityCache.getComponents(activity);
    if (key != null) {
      reporter.release(key);
    }
  }

  void onActivityCreated(Activity activity) {
    eventQueue.activityCreated(activity);
  }

  void putActivityState(Object object, Activity activity)
  {
    activityStates.put(object, shouldTrack(activity));
  }

  /**
   * Removal discards the cached paths, while detach (onObjectDetached) only releases them.
   */
  void onObjectRemoved(Object object)
  {
    List key = objectCache.getComponents(object);
    if (key != null) {
      reporter.discard(key);
    }
  }

  /**
   * Deferred with runLater; the task later builds the object's root and reports its paths through
   * the static helpers below.
   */
  void onObjectAttached(Object object, View view, Integer position)
  {
    eventQueue.runLater(new FragmentRunTask(this, object, view, position));
  }

  void onObjectDetached(Object object) {
    List key = objectCache.getComponents(object);
    if (key != null) {
      reporter.release(key);
    }
  }

  void onViewAttached(Popup view,
                              View rootView) {
    eventQueue.run(new PopupShowCallback(this, view, rootView));
  }

  /**
   * Cached paths are released before the removal callback is queued.
   */
  void onViewDetached(Popup view) {
    List key = viewCache.getComponents(view);
    if (key != null) {
      reporter.release(key);
    }
    eventQueue.run(new PopupRemoveCallback(this, view));
  }

  boolean shouldTrack(Activity activity)
  {
    if (this.filterEnabled) {
      return DeviceInfoUtils.isExplicitlyEnabled(activity);
    }
    return true;
  }

  /**
   * Although declared here, this initializer runs before the constructor body, so sessionInfo is
   * set before any method above uses it.
   */
  ViewState sessionInfo = ViewState.create();

  private SessionListener cachedEventSource = null;

  /**
   * Created on first call and reused, so the reporter and any later caller share one
   * SessionListener.
   */
  public SessionCallbacks getEventSource() {
    if (cachedEventSource == null) {
      cachedEventSource = new SessionListener(this);
    }
    return this.cachedEventSource;
  }

  // the steps FragmentRunTask and MessageTask call
  static void updateRoot(ActivityViewTracker tracker, RootNode node, View view) {
    tracker.setCurrentView(node, view);
  }

  /**
   * Reaches the private getObjectPaths for task classes and forwards the list to the reporter.
   */
  static void reportObjectPaths(ActivityViewTracker tracker, Object object, Integer position) {
    tracker.reporter.reportPaths(tracker.getObjectPaths(object, position));
  }

  static void handleMessage(ActivityViewTracker tracker, JSONObject message) {
    tracker.applySnapshot(message);
  }

  // applies the editor's WYSIWYG data (WysiwygDataCallback) as a remote update
  final void applyWysiwygData(Activity activity, JSONObject wysiwygData) {
    applyRemoteUpdate(activity, wysiwygData);
  }

  // the styles of the user's enrollments (the session's StyleSink): once their images are loaded, the
  // latest of them apply to every root
  public void accept(List<EventItem> styles) {
    // The style version is taken at call time and travels with the styles to StylesTask, which
    // runs once the loader has resolved their images.
    bitmapLoader.resolveAndLoad(styles, new StylesTask(this, sessionInfo.nextStyleVersion(), styles));
  }
}
