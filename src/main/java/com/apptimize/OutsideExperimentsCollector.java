/*
 * Fills three collections owned by the caller during a visitor walk: variables by name, the group
 * id of each variable, and event items for targeting rules. Both setGroupTransform and
 * setContextVisitor must be called before the walk starts, because every accepts method reads them
 * without a null check. The variable and rule visits always return true, so the walk goes on
 * whether or not anything was recorded.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The walk over what is set outside experiments: the variables of each variable group the context does not
// exclude (such as an ended experiment's winner), by name with the group's id, and the visual changes of the
// targeting rules the context does not exclude. It does not go into enrollments.
class OutsideExperimentsCollector extends AcceptAllVisitor {
    private final Map<String, Variant> variables;
    private final Map<String, Long> groupIds;
    private final List<EventItem> items;
    private final ConfigProvider configProvider;
    private CurrentGroupTransform groupTransform;
    private ContextVisitor contextVisitor;

    OutsideExperimentsCollector(Map<String, Variant> variables, Map<String, Long> groupIds, List<EventItem> items,
                  ConfigProvider configProvider) {
        this.variables = variables;
        this.groupIds = groupIds;
        this.items = items;
        this.configProvider = configProvider;
    }

    void setGroupTransform(CurrentGroupTransform groupTransform) {
        this.groupTransform = groupTransform;
    }

    void setContextVisitor(ContextVisitor contextVisitor) {
        this.contextVisitor = contextVisitor;
    }

    @Override
    public boolean accepts(TreeVariable bv) {
        // The group is taken from the transform only when the context is not excluding; otherwise
        // null skips the variable, and so does a TreeVariable that is not a Variant.
        final VariableGroup group = contextVisitor.isExcluding() ? null : groupTransform.getResult();
        if (group != null && bv instanceof Variant) {
            final Variant variable = (Variant) bv;
            // Map.put returns the variable already held under that name, so a second group setting
            // it is logged and reported as DUPLICATE_NAME, and the later variable replaces the
            // earlier one.
            if (variables.put(variable.getName(), variable) != null) {
                Logger.warn(StateManager.TAG, "Variable set by more than one group: " + TreeVariable.describe(variable.getName()));
                configProvider.getErrorReporter().report(ErrorCode.DUPLICATE_NAME);
            }
            // The group id is overwritten as well, so variables and groupIds stay paired on the
            // last group seen for each name.
            groupIds.put(variable.getName(), group.getId());
        }
        return true;
    }

    @Override
    public boolean accepts(TargetingRule rule) {
        if (!contextVisitor.isExcluding()) {
            // Rules seen under an excluding context add no item, but the walk still continues into
            // them.
            items.add(rule.toEventItem());
        }
        return true;
    }

    @Override
    public boolean accepts(Enrollment g) {
        return false;
    }
}
