package com.apptimize;

// A node of a condition expression: a value compared with an operand.
interface ComparisonNode {
}
