package com.apptimize;

// SKELETON, owner C2: to be written
class ComparisonNode {
}
