// Small replacement for ihsanbal's LoggingInterceptor (not served by Maven Central): how much of
// each call LoggingInterceptor logs.
package com.ihsanbal.logging;

/**
 * Lacks the library's BODY level.
 */
public enum Level {
    /** Nothing. */
    NONE,
    /** Method, URL, response code and time taken. */
    BASIC,
    /** BASIC plus the request and response headers. */
    HEADERS
}
