package com.apptimize;

// A node of a condition expression: a value tested against a list.
interface ListNode {
}
