package com.apptimize;

// A node of a condition expression: a value read from the evaluation context.
interface ValueNode {
}
