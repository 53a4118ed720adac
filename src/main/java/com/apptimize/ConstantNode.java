package com.apptimize;

// A node of a condition expression: a constant.
interface ConstantNode {
}
