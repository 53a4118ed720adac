package com.apptimize;

// The context a request builder (BaseRequestBuilder) is made in; no first-commit file gives it members.
class RequestContext {
}
