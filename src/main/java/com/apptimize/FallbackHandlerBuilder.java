package com.apptimize;

// SKELETON, owner H: to be written
class FallbackHandlerBuilder {
}
