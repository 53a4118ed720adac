package com.apptimize;

// Metadata from the editor could not be parsed.
class ParseFailException extends RuntimeException {
}
