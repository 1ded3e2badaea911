/*
 * Hands out increasing request codes from 1000, one per call, from any thread.
 */
package com.mivorio.dev127586.app1066667;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two of them replace each other. */
public final class RequestCodes {
    // Starts clear of the fixed codes the screens use for their own requests.
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never get the same code unless the int
        // wraps.
        return NEXT.getAndIncrement();
    }
}
