package com.apptimize;

// A node of a condition expression, as ExpressionNodeFilter visits it: the whole condition.
interface ConditionNode {
}
