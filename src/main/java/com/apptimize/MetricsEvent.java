/*
 * Passes "metrics" to the Builder base. setMetrics puts the list under the key "metrics" and
 * returns the builder typed as MetricsEvent, so calls can be chained.
 */
package com.apptimize;

import java.util.List;

// The library's own metrics (such as timings).
final class MetricsEvent extends Builder<MetricsEvent, Counters> {
    private MetricsEvent() {
        super("metrics");
    }

    static MetricsEvent create() {
        return new MetricsEvent();
    }

    MetricsEvent setMetrics(List<Metric> metrics) {
        return put("metrics", metrics);
    }
}
