/*
 * Gives StyleCollector the collector's own list, so whatever it gathers lands directly in the
 * Collector.
 */
package com.apptimize;

// Collects the styles under the selected enrollments of the walk into a Collector.
class CollectorVisitor extends StyleCollector {
    private NodeVisitor nodeVisitor;

    CollectorVisitor(Collector collector) {
        super(null, collector.styles);
    }

    void setNodeVisitor(NodeVisitor nodeVisitor) {
        this.nodeVisitor = nodeVisitor;
    }

    /**
     * setNodeVisitor must be called before the walk; while the node visitor's value is false,
     * every variable passes without StyleCollector's check.
     */
    @Override
    public boolean accepts(TreeVariable variable) {
        return !nodeVisitor.getValue() || super.accepts(variable);
    }

    @Override
    public boolean accepts(StyleOverride style) {
        return !nodeVisitor.getValue() || super.accepts(style);
    }
}
