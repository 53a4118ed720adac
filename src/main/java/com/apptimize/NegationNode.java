package com.apptimize;

// A node of a condition expression: the negation of its child.
interface NegationNode {
}
