/*
 * Declares one accepts overload per node type of a condition expression, so each node class can
 * call back the overload for its own type. A new node type needs a new method here and in every
 * implementation.
 */
package com.apptimize;

// A visitor over the nodes of a condition expression (FalseFilter); not the experiment-tree EventFilter.
interface ExpressionNodeFilter {
    boolean accepts(ConditionNode node);

    boolean accepts(ComparisonNode node);

    boolean accepts(LogicalNode node);

    boolean accepts(ListNode node);

    boolean accepts(ValueNode node);

    boolean accepts(PropertyNode node);

    boolean accepts(ConstantNode node);

    boolean accepts(NegationNode node);
}
