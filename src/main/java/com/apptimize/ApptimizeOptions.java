/*
 * A fluent options holder: each setter returns this so calls chain, and Apptimize.setup reads the
 * getters. It also answers SamplingPolicy's two rollout questions from the values that
 * setRolloutPolicy stores, and isBlocked turns the log level into a filter.
 */
package com.apptimize;

// What the app may set when it starts the library (Apptimize.setup): the device name shown in the
// editor and the editor's address, the log level, whether settings are persisted, whether changes go to
// explicitly enabled activities only, the rollout policy, and a callback for the library's own events.
public class ApptimizeOptions implements SamplingPolicy {
    // The levels of the library's log lines, least severe first.
    public enum LogLevel {
        /**
         * isBlocked compares by declaration order, so reordering these constants changes which
         * lines are filtered.
         */
        Verbose, Debug, Info, Warn, Error
    }

    private String deviceName;
    /**
     * Info by default, so Verbose and Debug lines are blocked unless the app lowers the level.
     */
    private LogLevel logLevel = LogLevel.Info;
    /**
     * Persistence stays on unless the app turns it off.
     */
    private boolean persistenceEnabled = true;
    private boolean explicitEnablingRequired;
    /**
     * Both rollout flags are false until setRolloutPolicy is called.
     */
    private boolean fixedRolloutValue;
    private boolean timeIntervalRollout;
    private EventTracking.EventReportingCallback eventReportingCallback;
    private String editorUrl;

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setPersistenceEnabled(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
        return this;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    // Apply changes only in activities annotated with ApptimizeExplicitlyEnabled.
    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
        return this;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public ApptimizeOptions setEventReportingCallback(EventTracking.EventReportingCallback callback) {
        this.eventReportingCallback = callback;
        return this;
    }

    public EventTracking.EventReportingCallback getEventReportingCallback() {
        return eventReportingCallback;
    }

    // The visual editor's websocket address (ws:// or wss://); without it the library opens no editor connection.
    public ApptimizeOptions setEditorUrl(String editorUrl) {
        this.editorUrl = editorUrl;
        return this;
    }

    public String getEditorUrl() {
        return editorUrl;
    }

    // Whether a line of the given level is below the minimum level and so not logged (Apptimize.appOptions).
    boolean isBlocked(LogLevel level, LogLevel minimum, String tag) {
        // Example: Debug against a minimum of Info gives Debug.compareTo(Info) = -1, so the line
        // is blocked; Warn against Info gives 1, so it is logged. A null minimum blocks nothing,
        // and the tag plays no part.
        return minimum != null && level.compareTo(minimum) < 0;
    }

    // How this device's rollout stage is chosen when none is stored (Rollout): taken fixed, without a sample,
    // and rolled out over time.
    public ApptimizeOptions setRolloutPolicy(boolean fixedValue, boolean timeInterval) {
        this.fixedRolloutValue = fixedValue;
        this.timeIntervalRollout = timeInterval;
        return this;
    }

    @Override
    public boolean useFixedRolloutValue() {
        return fixedRolloutValue;
    }

    @Override
    public boolean useTimeIntervalRollout() {
        return timeIntervalRollout;
    }
}
