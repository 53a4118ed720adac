package com.apptimize;

// The owner of a LooperThread (MessengerThread is the looper thread in use; nothing owns a LooperThread).
interface LooperHost {
}
