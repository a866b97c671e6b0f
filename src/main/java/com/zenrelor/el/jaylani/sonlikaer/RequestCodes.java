package com.zenrelor.el.jaylani.sonlikaer;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents: each call gives a new one, so no intent replaces another.
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so calls from different threads still get distinct codes; the first code is 1.
        return last.incrementAndGet();
    }
}
