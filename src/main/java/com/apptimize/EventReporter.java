/*
 * Connects an app session to a socket client, gating the connection and relaying messages both
 * ways. The constructor builds the socket client with a callback that receives this reporter, and
 * registers a change listener on the session. start and the flag setters funnel into tryStart or
 * stopSender, which start or stop the socket according to four flags. Incoming messages reach
 * handleMessage, which dispatches on an action field to a session refresh, the optional handler, a
 * dispatcher shutdown or an outbound reply. Log entries pass through queueOrSend and wait in a
 * buffer until an upload action sets the uploading flag and flushes them.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
	/**
	 * Assigned at the end of the static block, after the string table is built.
	 */
	static final String logTag;

	/**
	 * Every message text and JSON key below is looked up by position in this table, so reordering
	 * entries changes what each call sends or logs.
	 */
	private static final String[] strings;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				""
		};
		/* The string table is stored XOR-masked with a repeating five-value pattern. */
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask repeats every five characters, so position 5 reuses the first mask; XOR
				// with the same mask sequence again gives back the input.
				switch (pos % 5) {
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 119;
						break;
					case 3:
						mask = 1;
						break;
					default:
						mask = 54;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning makes equal entries share one instance.
			encoded[index] = new String(chars).intern();
		}
		strings = encoded;
		logTag = EventReporter.class.getSimpleName();
	}

	final String appKey;
	final String configName;

	final String sessionKey;

	final SocketClient socketClient;
	private final String apiUrl;
	/**
	 * Holds log entries queued while uploading is false; flushPending sends them out once
	 * uploading starts.
	 */
	private final MessageBuffer<JSONObject> pendingEvents;
	private final ApptimizeSession session;
	/**
	 * In the shown code this only ever becomes true, through the upload action in handleMessage,
	 * and is never reset.
	 */
	private boolean uploading;
	private final Dispatcher dispatcher;
	private boolean networkEnabled;
	private boolean disabled;
	private boolean stopped;
	private boolean verboseLogging;
	private boolean flushOnFail;

	/**
	 * Set once the first start attempt has logged its setup messages.
	 */
	private boolean initialized;
	/**
	 * Every dispatch branch that uses it checks for null first and logs a warning or returns.
	 */
	SessionCallbacks eventHandler; /* nullable */

	ConfigProvider sdkInfo;

	public EventReporter(String appKey, String sessionKey, String configName,
			String apiUrl, RequestFactory requestFactory,
			ApptimizeSession session, Dispatcher dispatcher,
			ConfigProvider sdkInfo, boolean disabled, boolean verboseLogging,
			boolean flushOnFail) {

		pendingEvents = new MessageBuffer<JSONObject>(10);
		uploading = false;
		networkEnabled = true;
		stopped = false;
		initialized = false;

		this.appKey = appKey;
		this.sessionKey = sessionKey;
		this.configName = configName;
		this.apiUrl = apiUrl;

		this.socketClient = new SocketClient(apiUrl, requestFactory,
				new EditorMessageCallback(this, null),
				sdkInfo);
		this.session = session;
		this.dispatcher = dispatcher;
		this.sdkInfo = sdkInfo;

		this.disabled = disabled;
		this.verboseLogging = verboseLogging;
		this.flushOnFail = flushOnFail;
		// Registered last, after every field is assigned.
		session.addListener(new ReporterChangeListener(this, null));
	}

	public synchronized void start() {
		tryStart();
	}

	private synchronized void setUploading(boolean uploading) {
		this.uploading = uploading;
	}

	private synchronized boolean isUploading() {
		return uploading;
	}

	public void listenTo(EventSource source) {
		source.addListener(new SourceListener(this, null));
	}

	public void setEventHandler(SessionCallbacks handler) {
		this.eventHandler = handler;
	}

	/**
	 * Turning the network off stops the socket at once; turning it on reruns every gate in
	 * tryStart rather than starting unconditionally.
	 */
	synchronized void setNetworkEnabled(boolean networkEnabled) {
		this.networkEnabled = networkEnabled;

		if (!networkEnabled) {
			stopSender();
		} else {
			tryStart();
		}
	}

	/**
	 * Does nothing when the value is unchanged, so repeated calls do not restart or stop the
	 * socket.
	 */
	public synchronized void setDisabled(boolean disabled) {
		if (this.disabled!=disabled) {
			this.disabled = disabled;

			if (disabled) {
				stopSender();
			} else {
				tryStart();
			}
		}
	}

	public synchronized void setVerboseLogging(boolean verboseLogging) {
		if (this.verboseLogging != verboseLogging) {
			this.verboseLogging = verboseLogging;

			if (verboseLogging) {
				tryStart();
			} else {
				stopSender();
			}
		}
	}

	/**
	 * Nothing shown clears stopped, so after this call tryStart always returns early and the
	 * socket cannot be started again.
	 */
	public synchronized void stop() {
		this.stopped = true;
		stopSender();
	}

	private void stopSender() {
		socketClient.stop();
	}

	/**
	 * All four gates must pass: not stopped, not disabled, network enabled and verbose logging on.
	 * For example, with the network off and verbose logging on, it returns before reaching
	 * socketClient.start.
	 */
	private synchronized void tryStart() {
		if (this.stopped) {
			return;
		}
		if (this.disabled) {
			return;
		}
		if (!this.networkEnabled) {
			return;
		}
		if (!verboseLogging) {
			return;
		}
		// The setup logs run only on the first start that passes the gates. The optional log entry
		// goes through queueOrSend, so before any upload action it lands in the pending buffer.
		if (!initialized) {
			Logger.info(logTag, String.format(strings[50], configName));
			if (flushOnFail) {
				logMessage(strings[48]);
			}
			Logger.verbose(logTag, strings[49] + apiUrl);
			initialized = true;
		}
		socketClient.start();
	}

	/**
	 * Dispatches an incoming message according to its action field.
	 */
	public void handleMessage(JSONObject msg, ConfigProvider sdkInfo) {
		String accountAction = msg.optString(strings[34]);

		if (accountAction == null) {
			Logger.error(logTag, strings[30]);
			socketClient.reset();
			return;
		}

		// The chain compares against table entries in order and the first match wins; an action
		// that matches no entry falls through to the final branch, which resets the socket.
		if (accountAction.equals(strings[13])) {
			refresh();

			if (eventHandler == null) {
				return;
			}
			eventHandler.notifyChanged();
		} else if (accountAction.equals(strings[36])) {
			logInfo(msg);
		} else if (accountAction.equals(strings[31])) {
			notSupported(msg);
		} else if (accountAction.equals(strings[41])) {
			refresh();
		} else if (accountAction.equals(strings[35])) {
			return;
		} else if (accountAction.equals(strings[17])) {
			dispatcher.shutdown();
		} else if (accountAction.equals(strings[18])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[12]);
				return;
			}
			eventHandler.onRequest(msg);
		} else if (accountAction.equals(strings[32])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[23]);
				return;
			}
			eventHandler.onAction(msg);
		} else if (accountAction.equals(strings[43])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[19]);
				return;
			}
			eventHandler.onUpdate(msg);
		} else if (accountAction.equals(strings[33])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[26]);
				return;
			}
			eventHandler.onNotice(msg);
		} else if (accountAction.equals(strings[11])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[27]);
				return;
			}
			eventHandler.applyMessage(msg);
			eventHandler.notifyChanged();
		} else if (accountAction.equals(strings[38])) {
			// The flag is set before flushing, so queueOrSend calls made after this point send
			// directly instead of adding to the buffer.
			setUploading(true);
			UploadTracker.markStarted();
			flushPending();
		} else if (accountAction.equals(strings[22])) {
			if (eventHandler == null) {
				Logger.warn(logTag, strings[42]);
				return;
			}
			eventHandler.onCommand(msg);
		} else if (accountAction.equals(strings[37])) {
			try {
				// Parses the branch, installs it in the session, then builds the evaluation
				// context from the session's current values and reports the branch's
				// participations. A parse or JSON failure is logged and nothing is sent.
				ExperimentBranch config = ExperimentBranch.parse(msg.getJSONObject(strings[20]),sdkInfo);
				session.setConfig(config);

				EvaluationContext evalContext = new EvaluationContext(session.getUserId(),
						session.getCustomerUserId(), session.getAttributes(),
						session.getTargetingId(), this.session.getGroups(),
						session.getProperties(), Platform.getInfo(), -1);

				sendBatch(config.getParticipations(), evalContext);
			} catch (ParseFailException e) {
				Logger.error(logTag, strings[25], e);
			} catch (JSONException e) {
				Logger.error(logTag, strings[14], e);
			}
		} else if (accountAction.equals(strings[15])) {
			sendVariableNames();
		} else if (accountAction.equals(strings[24])) {
			// A code of 8 stops the reporter for good and logs a critical message, which includes
			// the socket's key when it differs from the registration key. Any other code is logged
			// and the socket is reset.
			if (msg.optInt(strings[21]) == 8) {
				stop();

				String kind = "";
				if (!RegistrationKey.get().equals(socketClient.getKey())) {
					kind = strings[28] + socketClient.getKey();
				}
				Logger.critical(logTag, strings[29] + kind + strings[40]);
			} else {
				Logger.debug(logTag, strings[16] + msg);
				socketClient.reset();
			}
		} else {
			Logger.debug(logTag, strings[39] + msg);
			socketClient.reset();
		}
	}

	public boolean isActive() {
		return socketClient.isActive();
	}

	/**
	 * Builds an envelope holding the payload and sends it through the socket; a JSON failure is
	 * logged, not thrown.
	 */
	public void sendWrapped(JSONObject bundle) {
		/* Wrap the payload in an envelope message.
		 */
		final JSONObject message = new JSONObject();

		try {
			message.put(strings[55], strings[56]);
			message.put(strings[57], bundle);
			socketClient.send(message);
		} catch (JSONException e) {
			Logger.notice(logTag, strings[58], e);
		}
	}

	public void queueOrSend(JSONObject userInfoJson) {
		if (isUploading()) {
			sendWrapped(userInfoJson);
		} else {
			pendingEvents.add(userInfoJson);
		}
	}

	/**
	 * Sends each buffered entry wrapped, in the order the buffer returns them.
	 */
	private void flushPending(){
		for (JSONObject o : pendingEvents.items()) {
			sendWrapped(o);
		}
	}

	public void logInfo(JSONObject userInfoJson) {
		try {
			String userName = userInfoJson.getString(strings[6]);
			Logger.notice(logTag, strings[5] + userName);
		} catch (JSONException e) {
			Logger.notice(logTag, strings[4], e);
		}
	}

	/**
	 * Always throws, so the exception propagates out of handleMessage to whoever called it.
	 */
	private void notSupported(JSONObject msg) {
		throw new UnsupportedOperationException(strings[59]);
	}

	private void refresh() {
		session.refresh();
	}

	/**
	 * The info map becomes a nested JSON object, and the event is sent immediately, bypassing the
	 * pending buffer that logMessage uses.
	 */
	public void sendCustomEvent(String eventNameString, EventType eventType, Map<String, Object> info) {
		try{
			JSONObject event = new JSONObject();
			event.put(strings[69], strings[67]);
			event.put(strings[68], eventNameString);
			event.put(strings[65], eventType.getKey());
			event.put(strings[66], new JSONObject(info));

			sendWrapped(event);
		} catch(JSONException e){
			Logger.error(logTag, strings[70]);
		}


	}

	public void logMessage(String reason) {
		try {
			JSONObject logInfo = new JSONObject();
			logInfo.put(strings[2], strings[1]);
			logInfo.put(strings[3], reason);

			queueOrSend(logInfo);
		} catch (JSONException e) {
			Logger.error(logTag, strings[0]);
		}
	}

	/**
	 * The timestamp entry is queued first and the diagnostic log written after; if building the
	 * JSON fails, neither happens and only an error is logged.
	 */
	public void logTimestamp(long uploadingTime) {
		try{
			JSONObject logInfo = new JSONObject();
			logInfo.put(strings[64], strings[62]);
			logInfo.put(strings[61], uploadingTime);
			queueOrSend(logInfo);
			DiagnosticLog.logMessage(strings[60]);
		} catch(JSONException e){
			Logger.error(logTag, strings[63]);
		}
	}

	/**
	 * Sends the participations that carry a metadata id as one message.
	 */
	public void sendBatch(List<Enrollment> batch, EvaluationContext evalContext) {
		try {
			final JSONObject message = new JSONObject();

			message.put(strings[46], strings[47]);
			JSONArray participations = new JSONArray();
			// Enrollments with no metadata id are skipped: three enrollments with one null id give
			// an array of two. An empty batch still sends a message with an empty array.
			for(Enrollment participation : batch) {
				Long serverMetadataId = participation.getMetadataId();
				if (serverMetadataId == null) {
					continue;
				}
				participations.put(new VariantPayload(this, serverMetadataId, participation, evalContext));
			}
			message.put(strings[44], participations);
			sendWrapped(message);
		} catch (JSONException e) {
			Logger.error(logTag, strings[45]);
		}
	}

	/**
	 * Sends the names of all trackable variables.
	 */
	public void sendVariableNames(){

		try{
			JSONObject outbound_apptimize_info = new JSONObject();
			outbound_apptimize_info.put(strings[8], strings[10]);

			JSONArray allVarNames = new JSONArray();
			// Collects only the names of the session's variables that pass the TrackableVars
			// filter, and sends them to the socket unwrapped.
			for (String name : session.getVariables(TrackableVars.get()).keySet()) {
				allVarNames.put(name);
			}
			outbound_apptimize_info.put(strings[7], allVarNames);

			socketClient.send(outbound_apptimize_info);
		} catch (JSONException e) {
			Logger.error(logTag, strings[9]);
		}
	}

	public void sendVariables(){
		try{
			JSONObject outbound_vars_info = new JSONObject();
			outbound_vars_info.put(strings[54], strings[52]);
			JSONArray allVarNames = new JSONArray();
			// Each registry value is a list of variables; each variable becomes one payload
			// holding its name and value, and the result is sent unwrapped like sendVariableNames.
			Iterator iterator = VarRegistry.getAll().values().iterator();
			while (iterator.hasNext()) {
				for (ApptimizeVar apptimizeVar : (List<ApptimizeVar>) iterator.next()){
					String name = VarAccessor.getName(apptimizeVar);
					Object value = VarAccessor.getValue(apptimizeVar);
					allVarNames.put(new VarPayload(this, apptimizeVar,name,value));
				}
			}


			outbound_vars_info.put(strings[53], allVarNames);
			socketClient.send(outbound_vars_info);
		} catch (JSONException e){
			Logger.error(logTag, strings[51]);
		}

	}
}
