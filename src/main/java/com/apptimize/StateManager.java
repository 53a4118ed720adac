/*
 * Keeps the live enrollment events and the latest experiment snapshot, and re-evaluates experiment
 * branches when updates arrive. The live events reference in `state` switches between
 * `initialState`, `cachedState` and whatever `FileUtil.exchange` installs, and `hasChanged`
 * reports whether it has left `initialState`. `track` either records into `initialState` or goes
 * to `dispatch`, which skips work for an unchanged enrollment and otherwise runs the source chain
 * ending in `MetaDataApplyTask`. `applyNewMetadata` walks the branch with visitors to build
 * variables, keys and action values, then `storeState` swaps the snapshot into `cache`. Each
 * store, restore or reload posts a change on the background pool and passes the `checksum` of the
 * new snapshot to the event handler.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

public class StateManager implements Lifecycle{
  static final String TAG = StateManager.class.getSimpleName();
  /**
   * Filled once by the static initializer. Entries are used by index as log messages and as the
   * names handed to the event handler.
   */
  private static final String[] STRINGS = new String[18];

  static {
    final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  private final List<Source> sources;
  private final String appKey;
  private final String sdkKey;
  //this is a copy on write array and iterators over it will always access the snapshot.
  List<Listener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Counts `flushPending` calls made while `cachedState` is live; `sendAndStore` resets it to zero
   * so the count starts again.
   */
  private AtomicInteger pendingCount = new AtomicInteger(0);
  private final DatabaseProvider databaseProvider;
  //keeps track of the current enrollment events.
  private AtomicReference<EnrollmentEvents> state = new AtomicReference<>();
  /**
   * Backed by the cache database. It becomes the live state at construction when it already holds
   * an event.
   */
  private final EnrollmentEvents cachedState;
  /**
   * Serves as the identity marker for `hasChanged`, so it must stay the same instance for the
   * object's whole life.
   */
  private final EnrollmentEvents initialState;
  /**
   * Holds null until the first update, store or restore. Readers such as `checksum` and
   * `getActiveIds` fall back to empty sets in that case.
   */
  private AtomicReference<ExperimentSnapshot> cache = new AtomicReference<>();
  private final ApptimizeSession tracker;
  private final StyleSink eventSink;
  private final Sampler sampler;
  private String userId;

  private final ConfigProvider configProvider;
  private SyncedClock timer;

  /**
   * Dispatches named events to registered methods. Stays unassigned if building it fails in the
   * constructor.
   */
  private EventHandler eventHandler;

  public StateManager(EnrollmentEvents initialState,
                      DatabaseProvider databaseProvider,
                      DatabaseProvider cacheDatabaseProvider,
                      List<Source> sources,
                      ApptimizeSession tracker, StyleSink eventSink,
                      Sampler sampler, String appKey, String userId, String sdkKey,
                      ConfigProvider configProvider,
                      final SyncedClock timer) {
    // Starting from `initialState` makes `hasChanged` false until an exchange installs another
    // events object.
    this.state.set(initialState);
    this.initialState = initialState;
    this.databaseProvider = databaseProvider;
    this.sources = sources;
    this.tracker = tracker;
    this.eventSink = eventSink;
    this.sampler = sampler;
    this.appKey = appKey;
    this.sdkKey = sdkKey;
    this.configProvider = configProvider;
    this.timer = timer;
    setUserId(userId);
    Logger.trace(TAG, STRINGS[3]);
    cachedState = new EnrollmentEvents(cacheDatabaseProvider, configProvider, true);
    // A cached event means a previous run left state behind, so the cached events are made live
    // and the events returned by the exchange are flushed.
    if (cachedState.getMostRecentEvent() != null) {
      FileUtil.exchange(state, cachedState).flush();
    }

    try {
      // Registers reflective method targets under three names. The seven-parameter signature
      // matches `restoreState`; a failed lookup is only logged.
      this.eventHandler =
              new HandlerBuilder(this).addHandler(STRINGS[6],
              StateManager.class.getDeclaredMethod
                      ("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                      .addHandler(
                      STRINGS[5], StateManager.class.getDeclaredMethod("")).addHandler(
                      STRINGS[4],
                      StateManager.class.getDeclaredMethod("", Map.class)).build(configProvider.getOptions());
    } catch (NoSuchMethodException e) {
      Logger.error(TAG, STRINGS[7], e);
    }

    setUserId(userId);
  }

  // Unmasks an entry of the string table (XOR with a five value key).
  private static String decode(String value) {
    final char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      final int key;
      switch (index % 5) {
        case 0:
          key = 44;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 64;
          break;
        default:
          key = 13;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The lifecycle hooks do nothing here; state changes are driven by `track`, `update` and the
   * handler calls instead.
   */
  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public void upload() {
  }

  @Override
  public synchronized long checksum() {
    // Adler32 is fed the id checksum first and the name checksum second, so both the order and the
    // contents of the snapshot sets affect the result. With no snapshot, both sets are empty.
    final Adler32 checksum = new Adler32();
    Set<Long> ids = new HashSet<>();
    Set<String> keys = new HashSet<>();
    final ExperimentSnapshot cache = this.cache.get();
    if (cache != null) {
      ids = cache.getIds();
      keys = cache.getNames();
    }
    CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(ids));
    CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(keys));
    return checksum.getValue();
  }

  public synchronized void track(final ExperimentBranch current, final String userID, final String measurementName,
                                 final Update req, final Set<Long> ids, final boolean customProperty,
                                 final EvaluationContext evaluationContext, final Task afterTasks) {
    // Only while the live state is still `initialState` does a track go through `dispatch`.
    // Otherwise the event is recorded into `initialState` with a false flag, and no evaluation
    // happens.
    if(!hasChanged()) {
      // `customProperty` is passed as false, so in `dispatch` only `isDifferent` decides whether
      // to re-evaluate. The caller's flag travels on as `customProperties`.
      dispatch(current, userID, measurementName, false, req, ids, customProperty, evaluationContext, afterTasks);
    }else {
      ExperimentState stateEvent =
              new ExperimentState(sdkKey,
                      userID, measurementName,
                      configProvider.getEnvironment().getSchema(),
                      configProvider.getEnvironment().getCloud(),
                      current,
                      ids, FileUtil.now(), false);
      initialState.record(stateEvent);
      if (afterTasks != null) {
        // `afterTasks` must run on every path so the caller's continuation is not lost; null means
        // there is nothing to continue.
        afterTasks.run();
      }
    }
  }

  public ExperimentSnapshot getCache() {
    return this.cache.get();
  }

  public synchronized void update(final Update update, final Set<Long> applicableExperimentIds, final boolean customProperties, final EvaluationContext evaluationContext, final Task afterTasks) {
    // The most recent event decides the path: a branch node is re-processed through the batch
    // chain, and any other node makes the snapshot reload from the database.
    EnrollmentEvents currentState = state.get();
    ExperimentState currentExperimentState = currentState.getMostRecentEvent();
    if (currentExperimentState != null) {
      final ExperimentNode node = currentExperimentState.getNode();

        if (node instanceof ExperimentBranch) {
          runBatchChain(node, new ProcessMetaDataTask(this, currentState, node, update, currentExperimentState, applicableExperimentIds, customProperties, evaluationContext, afterTasks));
        } else {
        /* Stores a new snapshot, replacing an existing one if defined.  */
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        // `allowThreadDiskWrites` returns the previous policy, and the `finally` block restores it
        // even if the load throws.
        try {
          final ExperimentSnapshot snap = SnapshotLoader.load(this.databaseProvider.getDatabase(), configProvider);
          // `getAndSet` hands the old snapshot to `postChange`, so listeners see both the previous
          // and the new value.
          final ExperimentSnapshot oldSnap = this.cache.getAndSet(snap);
          postChange(oldSnap, snap, ChangeType.UPDATED);
        } finally {
          StrictMode.setThreadPolicy(policy);
        }
        // The chain still runs after the reload, with `CallbackTask` as its final step carrying
        // `afterTasks`.
        runBatchChain(node, new CallbackTask(this, afterTasks));
      }

    } else {
      // With no recorded event there is nothing to evaluate; only the continuation runs.
      Logger.warn(TAG, STRINGS[10]);
      if (afterTasks != null) {
        afterTasks.run();
      }
    }
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Package-visible and static so that tasks can build chains over a source list without a manager
   * instance. `PreprocessTask` and `BatchTask` both wrap the final task.
   */
  static Task createChain(ExperimentNode toRun, SourceList<Source> sourceList, final Task task) {
    return new PreprocessTask(sourceList, task, toRun);
  }
  static Task createBatchChain(ExperimentNode toRun, SourceList<Source> sourceList, final Task task) {
    return new BatchTask(sourceList, task, toRun);
  }



  private void runChain(ExperimentNode toRun, final Task task) {
    createChain(toRun, SourceList.of(sources),
            task).run();
  }
  private void runBatchChain(ExperimentNode toRun, final Task task) {
    createBatchChain(toRun, SourceList.of(sources),
            task).run();
  }


  // While the cached state is active, the first call flushes it and the second sends the current state.
  void flushPending() {
    // Nothing happens when the options are disabled or the state never left `initialState`.
    // Counting happens only while `cachedState` is the live one.
    if(!configProvider.getOptions().isEnabled() ||!hasChanged()) {
      return;
    }
    final EnrollmentEvents value = state.get();
    if (value == cachedState) {
      // For example, with the cached state live, the first call gives 1 and flushes the cached
      // events, the second gives 2 and runs `sendCurrent`, and a third or later call does nothing
      // until `sendAndStore` resets the count.
      final int i = pendingCount.incrementAndGet();
      if (i == 1) {
        cachedState.flush();
      } else if (i == 2) {
        sendCurrent();
      }
    }
  }

  public void sendAndStore(ExperimentBranch branch) {
    pendingCount.set(0);
    // The cached events become live, and the events returned by the exchange are flushed and then
    // cleared.
    final EnrollmentEvents data = FileUtil.exchange(state, cachedState);

    Logger.trace(TAG, STRINGS[17]);
    data.flush();
    data.clear();
    // The enrollment is tracked with an empty user id and a null measurement name.
    this.tracker.trackEnrollment(branch, "", null, true);
    try {
      // The handler receives the checksum and the branch as a map. A JSON failure is logged and
      // reported as a storage failure, and the enrollment stays tracked.
      this.eventHandler.handle(STRINGS[15], checksum(), JsonMaps.toMap(branch.toJson())
      );
    } catch (JSONException e) {
      Logger.debug(TAG, STRINGS[16], e);
      configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, e);
    }
  }


  public void sendCurrent() {
    // The cached events are flushed before the live state moves back to `initialState`, which
    // makes `hasChanged` false again.
    cachedState.flush();

    final EnrollmentEvents data = FileUtil.exchange(state, initialState);
    ExperimentState experimentState = data.getMostRecentEvent();
    final ExperimentNode current = (experimentState!= null)?experimentState.getNode(): null;

    // Enrollment is tracked only when the returned events end on a branch, and then it uses that
    // event's own user id and measurement name.
    if (current instanceof ExperimentBranch) {
      this.tracker.trackEnrollment((ExperimentBranch) current, experimentState.getUserId(), experimentState.getMeasurementName(), true);
    }

    // Wrapping null in `Object[]` passes a single null argument rather than a null varargs array.
    this.eventHandler.handle(STRINGS[0], checksum(), new Object[]{null});
  }

  public void trackMap(final Map<Object, Object> map) {
    // A null map sends the current state instead of storing a branch.
    if(map == null) {
      sendCurrent();
      return;
    }
    ExperimentBranch experimentBranch = null;
    try {
      experimentBranch = ExperimentBranch.fromJson(JsonMaps.convert(map),
              configProvider);
    } catch (JSONException e) {
      Logger.debug(TAG, STRINGS[14], e);
      configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, e);
    }
    // A map that fails to parse has already been logged and reported, so nothing is sent or
    // stored.
    if (experimentBranch != null) {
      sendAndStore(experimentBranch);
    }
  }

  synchronized void dispatch(ExperimentBranch current, final String id, final String name, boolean customProperty, Update req,
                             Set<Long> ids, boolean customProperties, final EvaluationContext evaluationContext, final Task afterTasks) {
    final EnrollmentEvents existingState = state.get();
    // May be null when no event has been recorded; `isDifferent` treats that case as different.
    final ExperimentState previousDispatch = existingState.getMostRecentEvent();
    final ExperimentState newExperimentState = new ExperimentState(sdkKey,
            id,
            name,
            configProvider.getEnvironment().getSchema(),
            configProvider.getEnvironment().getCloud(),
            current,
            ids, FileUtil.now(), true);
    // An unchanged enrollment is recorded and the continuation runs without re-evaluating the
    // branch. A true `customProperty` always forces evaluation.
    if (!customProperty && !isDifferent(previousDispatch, newExperimentState)) {
      existingState.record(newExperimentState);
      if (afterTasks != null) {
        afterTasks.run();
      }
      return;
    }
    // The branch's event clock is captured so `MetaDataApplyTask` can tie its result to this
    // dispatch.
    final int pendingUpdateId = current.getEventClock();

    final MetaDataApplyTask postApplyTasks =
            new MetaDataApplyTask(this, existingState, pendingUpdateId, newExperimentState,
            current, req, ids, customProperties, evaluationContext, afterTasks);
    runChain(current, postApplyTasks);
  }

  private static Map<String, Map<Object, Object>> toSerializableMap(final Map<String, Variant> variantMap) {
    final Map<String, Map<Object, Object>> outMap = new HashMap<>();
    // Each variant becomes a plain map through its JSON form, and the keys are kept unchanged.
    for (Map.Entry<String, Variant> eventEntry : variantMap.entrySet()) {
      outMap.put(eventEntry.getKey(), JsonMaps.toMap(eventEntry.getValue().toJson()));
    }
    return outMap;
  }

  private Map<String, Variant> fromSerializableMap(final Map<String, Map<Object, Object>> rawMap) throws JSONException {
    final Map<String, Variant> varMap = new HashMap<>();
    for (Map.Entry<String, Map<Object, Object>> eventEntry : rawMap.entrySet()) {
      try {
        //Exceptions are caught by the caller.
        final Map<Object, Object> eventValue = eventEntry.getValue();
        final JSONObject value = JsonMaps.convert(eventValue);
        // The parsed tree must be a `Variant`. Any other type raises a `ClassCastException`, which
        // is turned into a `JSONException` so the caller's JSON handler covers it.
        final Variant variant = (Variant) TreeVariable.parse(value, configProvider);
        varMap.put(eventEntry.getKey(), variant);
      }
      catch (ClassCastException e) {
        throw new JSONException(e.getMessage());
      }
    }
    return varMap;
  }

  private synchronized void restoreState(Map<Object, Object> experimentState,
                                         Map<String, Map<Object, Object>> variables,
                                         Map<String, Map<Object, Object>> variantMap,
                                         Map<String, Long> applicableRanges,
                                         Set<Long> applicableExperiments,
                                         Set<String> keys,
                                         List<Object> actionValues) {
    try {
      // Its parameters line up with the seven values `storeState` passes to the handler after the
      // checksum. If parsing fails, the exception is thrown before `getAndSet`, so the cache stays
      // unchanged.
      final ExperimentSnapshot restored = new ExperimentSnapshot(ExperimentState.fromJson(
              JsonMaps.convert(experimentState), configProvider),
              this.fromSerializableMap(variables),
              this.fromSerializableMap(variantMap),
              applicableRanges,
              applicableExperiments, keys, EventItem.fromJson(
              JsonMaps.convert(actionValues)));
      // A successful restore is posted as `RESTORED` instead of `UPDATED`.
      postChange(this.cache.getAndSet(restored), restored, ChangeType.RESTORED);
    } catch (JSONException error) {
      Logger.debug(TAG, STRINGS[9], error);
      configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, error);
    } catch (RuleException error) {
      Logger.debug(TAG, STRINGS[8], error);
      configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, error);
    }
  }

  private synchronized void storeState(final ExperimentState experimentState,
                                       final Map<String, Variant> experimentVariables,
                                       final Map<String, Variant> applicableRanges,
                                       final Map<String, Long> applicabilityDictionary,
                                       final Set<Long> applicableExperiments,
                                       final Set<String> keys,
                                       final List<EventItem> actionValues) {
    final ExperimentSnapshot result = new ExperimentSnapshot(
            experimentState,
            experimentVariables,
            applicableRanges,
            applicabilityDictionary,
            applicableExperiments,
            keys,
            actionValues
    );

    // The cache is swapped before `postChange` and before the handler call, so the `checksum`
    // passed on is computed over the new snapshot.
    final ExperimentSnapshot prev = this.cache.getAndSet(result);

    postChange(prev, result, ChangeType.UPDATED);

    try {
      // The arguments follow the order `restoreState` expects. A serialization failure is
      // reported, but the cache already holds the new snapshot.
      this.eventHandler.handle(STRINGS[2], checksum(),       //checksum data
              JsonMaps.toMap(experimentState.toJson()), //enrollment
              toSerializableMap(experimentVariables),       //experimentVariables
              toSerializableMap(applicableRanges),
              applicabilityDictionary,
              applicableExperiments,
              keys,
              JsonMaps.convert(EventItem.toJson(actionValues))
      );
    } catch (JSONException error) {
      Logger.debug(TAG, STRINGS[1], error);
      configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, error);
    }
  }


  /**
   * Evaluates the branch against the update and stores the resulting snapshot.
   */
  synchronized void applyNewMetadata(ExperimentBranch current, Update request, ExperimentState state,
                                            Set<Long> refreshedIds, boolean customProperties,
                                            EvaluationContext escapingContext) {

    // A copy, so the unprocessed actions appended below do not change the request's own list.
    final List<EnrollmentState> records =
            new ArrayList<>(request.getRecords());
    final Map<Long, EnrollmentState> actionToUpdateRecord =
            request.getActions();

    // The sampler is updated from the branch before its sample is read into the context, so
    // evaluation uses the current sampling.
    this.sampler.update(current.getSampling(), escapingContext);

    EvaluationContext evaluationContext = escapingContext.withSample(this.sampler.getSample()).withTime(timer.now()).withEventClock(current.getEventClock());
    final Map<String, Variant> experimentVariables = new HashMap<>();
    final Map<String, Variant> applicabilityDictionary = new HashMap<>();
    final Map<String, Long> clocks = new HashMap<>();

    final Map<Long, EnrollmentState> actionToProcess = new HashMap<>();
    final Set<Long> applicableExperiments = new HashSet<>();
    new HashSet<>();
    final List<EventItem> actionValues = new ArrayList<>();
    final Collector collector = Collector.create();
    // True when the branch's own conditions are not all met. Groups can then only match through
    // their any-conditions.
    final boolean eventTimeReversed = !allMatch(current.getConditions(), evaluationContext);

    // filters are built for a full refresh or when custom properties are involved
    if(customProperties || refreshedIds.isEmpty()) {
      // Values outside experiments are collected only on a full refresh (no refreshed ids) or when
      // custom properties are involved.
      collectOutsideExperiments(current, applicabilityDictionary, clocks, actionValues, evaluationContext,
              configProvider);
    }
    final Set<String> keys = collectKeys(current, refreshedIds, evaluationContext);

    // Fills `actionToProcess`, `experimentVariables`, `applicableExperiments`, `clocks`,
    // `actionValues` and `collector` in place.
    buildRequest(current, actionToUpdateRecord, actionToProcess, experimentVariables,
            applicableExperiments, clocks, actionValues, collector, refreshedIds, evaluationContext,
            appKey, userId, configProvider);

    /*
    apply filter groups
     */
    for (Group group : current.getGroups()) {
      // A group with an empty all-list counts as all-matched, because `allMatch` returns true, so
      // its value is added whenever the branch conditions hold.
      if (anyMatches(group.getAnyConditions(), evaluationContext) || (
              allMatch(group.getAllConditions(), evaluationContext) && !eventTimeReversed)) {
        actionValues.add(group.getValue());
      }
    }
    /*
     Keep the requested actions that were not processed.
     */
    for (final Map.Entry<Long, EnrollmentState> action : actionToUpdateRecord.entrySet()) {
      // Requested actions that the visitors did not process are carried forward in the records.
      if (!actionToProcess.containsKey(action.getKey())) {
        records.add(action.getValue());
      }
    }
    // The collector output goes to the sink before the snapshot is stored and listeners are
    // notified.
    this.eventSink.accept(collector.build());
    this.storeState(state, experimentVariables, applicabilityDictionary, clocks,
            applicableExperiments, keys,
            actionValues);
    // Listeners receive the processed actions and the combined records, with -1 as the final value
    // of the update.
    this.notifyListeners(new Update(actionToProcess, records, -1L));

    Logger.debug(TAG, STRINGS[12] + keys);

    Logger.info(TAG, STRINGS[13]);
  }

  static boolean allMatch(List<Condition> conditions, EvaluationContext context) {
    // Null conditions mean there is no restriction. An evaluation that returns null counts as a
    // failed condition.
    if (conditions == null) {
      return true;
    }
    for (Condition condition : conditions) {
      Boolean val = condition.evaluate(context);
      if (val == null || !val) {
        return false;
      }
    }
    return true;
  }

  private static boolean anyMatches(List<Condition> conditions, EvaluationContext context) {
    // A null evaluation never counts as a match, and an empty list yields false.
    for (Condition condition : conditions) {
      Boolean val = condition.evaluate(context);
      if (val != null && val) {
        return true;
      }
    }
    return false;
  }

  private static Set<String> collectKeys(ExperimentBranch current, final Set<Long> ids, EvaluationContext evaluationContext) {
    final KeyCollector keyCollector = new KeyCollector();
    // The same matcher and context visitor instances serve both as filters of the group and as the
    // collector's sources, so the collector sees the same decisions the filters made.
    final EnrollmentIdSetMatcher matcher = new EnrollmentIdSetMatcher(ids);
    keyCollector.setMatcher(matcher);
    final ContextVisitor contextVisitor = new ContextVisitor(evaluationContext);
    keyCollector.setContextVisitor(contextVisitor);
    final TransformGroup keyBuilder = new TransformGroup(keyCollector);
    keyBuilder.addFilter(matcher);
    keyBuilder.addFilter(contextVisitor);
    current.accept(keyBuilder);
    return keyCollector.getKeys();
  }

  private static void buildRequest(ExperimentBranch current,
                                   Map<Long, EnrollmentState> pending,
                                   Map<Long, EnrollmentState> processed,
                                   Map<String, Variant> experimentVariables,
                                   Set<Long> applicableExperiments,
                                   Map<String, Long> clocks,
                                   List<EventItem> actionValues, Collector collector, Set<Long> ids, EvaluationContext evaluationContext, String appKey, String userId, ConfigProvider configProvider) {
    // The visitors point at each other in a cycle: group, then item, then the group again, and
    // node, then item. Every setter must run before `accept` is called.
    final TrackingVisitor tracking = new TrackingVisitor(pending, processed, applicableExperiments,
            experimentVariables, clocks, actionValues, configProvider);
    final RootVisitor root = new RootVisitor(null);
    final CollectorVisitor collectorVisitor = new CollectorVisitor(collector);

    // the root runs first, then tracking and collecting
    final ChainVisitor teeAction = new ChainVisitor(root, new ChainVisitor(tracking, collectorVisitor));

    final ContextVisitor contextVisitor = new ContextVisitor(evaluationContext);
    final ItemVisitor itemVisitor = new ItemVisitor();
    final NodeVisitor nodeVisitor = new NodeVisitor();
    final EnrollmentIdSetMatcher matcher = new EnrollmentIdSetMatcher(ids);
    final IdentityEnrollmentTransform idTransform = new IdentityEnrollmentTransform();
    // Filters are added in order: context, id matcher, item, node, then identity transform.
    // `teeAction` receives the nodes that pass.
    final GroupVisitor groupVisitor = new GroupVisitor(appKey, userId, teeAction);
    groupVisitor.addFilter(contextVisitor);
    groupVisitor.addFilter(matcher);
    groupVisitor.addFilter(itemVisitor);
    groupVisitor.addFilter(nodeVisitor);
    groupVisitor.addFilter(idTransform);

    nodeVisitor.setItemVisitor(itemVisitor);
    nodeVisitor.setContextVisitor(contextVisitor);
    nodeVisitor.setMatcher(matcher);

    itemVisitor.setGroupVisitor(groupVisitor);

    root.setContextVisitor(contextVisitor);
    root.setMatcher(matcher);
    root.setNodeVisitor(nodeVisitor);

    collectorVisitor.setNodeVisitor(nodeVisitor);
    tracking.setTransform(idTransform);
    tracking.setNodeVisitor(nodeVisitor);

    // Walking the branch fills the output maps and lists passed in by `applyNewMetadata`.
    current.accept(groupVisitor);
  }

  private static void collectOutsideExperiments(ExperimentBranch current, Map<String, Variant> applicabilityDictionary, Map<String, Long> clocks, List<EventItem> actionValues, EvaluationContext context, ConfigProvider configProvider) {
      final OutsideExperimentsCollector collector = new OutsideExperimentsCollector(applicabilityDictionary, clocks, actionValues, configProvider);
      final CurrentGroupTransform groupTransform = new CurrentGroupTransform();
      collector.setGroupTransform(groupTransform);
      final ContextVisitor contextVisitor = new ContextVisitor(context);
      collector.setContextVisitor(contextVisitor);
      // Only a context filter and the current-group transform apply here; no id matcher restricts
      // the walk.
      current.accept(new TransformGroup(collector).addFilter(contextVisitor).addFilter(groupTransform));
  }

  /*
   current enrollment does not exist, treat as different.
   EC of new state is greater than previous state, treat as different.
   existing node is not a branch, treat as different.
   user id or variant key differs from the proposed one, treat as different.
    */
  private static boolean isDifferent(final ExperimentState existing, final ExperimentState proposed) {
    // For example, an existing clock of 5 with a proposed clock of 3, the same user and the same
    // variant key gives false, so the event is only recorded. A proposed clock of 7 gives true.
    if (existing == null) {
      return true;
    } else if (proposed.getNode().getEventClock() > existing.getNode().getEventClock()) {
      return true;
    } else if (!(existing.getNode() instanceof ExperimentBranch)) {
      return true;
    } else if (!proposed.getUserId().equals(existing.getUserId())) {
      return true;
    } else if (!proposed.getVariantKey().equals(existing.getVariantKey())) {
      return true;
    }
    return false;
  }

  public synchronized void addListener(Listener listener) {
    this.listeners.add(listener);
  }

  private synchronized void notifyListeners(final Update applicableExperiments) {
    // Listeners run on the background pool, while the handler call with the checksum happens on
    // the calling thread.
    this.configProvider.getEnvironment().execute(ThreadPools.BACKGROUND,
            new NotifyListenersTask(this, applicableExperiments));
    this.eventHandler.handle(STRINGS[11], checksum());
  }

  private synchronized void postUpdate() {
    // Preloading is handed to the background pool and never runs on the calling thread.
    this.configProvider.getEnvironment().execute(ThreadPools.BACKGROUND, new PreloadPostTask(this));
  }

  private synchronized void postChange(final ExperimentSnapshot prev, final ExperimentSnapshot next,
                                       ChangeType eventSource) {
    // Change notifications run asynchronously, so listeners may see them after the cache has moved
    // on again.
    this.configProvider.getEnvironment().execute(ThreadPools.BACKGROUND, new PostChangeTask(this, prev, next, eventSource));
  }

  //whether the state is no longer the initial one.
  final boolean hasChanged() {
    // Compares references, not contents, so only the exact `initialState` instance counts as
    // unchanged.
    return this.state.get() != this.initialState;
  }

  public ExperimentState getCurrentRecord() {
    // Returns null when the live events hold no event.
    return state.get().getMostRecentEvent();
  }

  public synchronized Set<Long> getActiveIds() {
    final ExperimentSnapshot cache = this.cache.get();
    // Returns the snapshot's ids, or an empty set when no snapshot has been stored, restored or
    // loaded yet.
    if (cache != null) {
      return cache.getIds();
    }
    return Collections.emptySet();
  }

  TrackingDatabaseHelper getDatabase() {
    return databaseProvider.getDatabase();
  }
}
