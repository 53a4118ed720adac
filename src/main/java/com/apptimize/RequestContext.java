package com.apptimize;

// The context a request builder (BaseRequestBuilder) is made in.
class RequestContext {
}
