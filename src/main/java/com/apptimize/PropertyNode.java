package com.apptimize;

// A node of a condition expression: a property test (null, exists).
interface PropertyNode {
}
