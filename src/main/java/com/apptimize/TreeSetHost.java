package com.apptimize;

// The owner a HostedTreeSet keeps a reference to (nothing else is used of it).
interface TreeSetHost {
}
