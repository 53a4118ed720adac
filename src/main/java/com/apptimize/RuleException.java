/*
 * Unchecked, so rule parsing can throw it through callers that declare no exceptions.
 */
package com.apptimize;

// A targeting rule or condition that cannot be read or resolved.
class RuleException extends RuntimeException {
    RuleException(String message) {
        super(message);
    }
}
