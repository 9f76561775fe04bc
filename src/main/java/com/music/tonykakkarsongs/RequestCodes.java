package com.music.tonykakkarsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, e.g. for PendingIntents, that differ on every call.
 */
public final class RequestCodes {
    // Starts above the small fixed codes the screens use.
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
