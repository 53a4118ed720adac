package com.apptimize;

// A node of a condition expression: an and/or of child nodes.
interface LogicalNode {
}
