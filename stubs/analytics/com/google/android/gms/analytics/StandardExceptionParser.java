// Stand-in for Google Analytics' com.google.android.gms.analytics.StandardExceptionParser: makes a
// one-line description of an exception.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /** The context and package names are not needed by this stand-in. */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** E.g. "IOException: closed (at Foo.java:12) {main}". */
    public String getDescription(String threadName, Throwable t) {
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
        if (t.getMessage() != null) {
            sb.append(": ").append(t.getMessage());
        }
        StackTraceElement[] trace = t.getStackTrace();
        if (trace.length > 0) {
            sb.append(" (at ").append(trace[0].getFileName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        return sb.append(" {").append(threadName).append('}').toString();
    }
}
