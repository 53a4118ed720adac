/*
 * Copies the builder's context reference at construction, so later assignments to the builder's
 * field are not seen.
 */
package com.apptimize;

// What a BaseRequestBuilder builds: a request made in the builder's context.
class RequestSpec {
    final RequestContext context;

    RequestSpec(BaseRequestBuilder<?> builder) {
        this.context = builder.context;
    }
}
