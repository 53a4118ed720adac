package com.apptimize;

// The owner of a LooperThread (LooperThread2 is the looper thread in use; nothing owns a LooperThread).
interface LooperHost {
}
