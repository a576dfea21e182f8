package nl.talrimex.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each one new, so that no pending intent replaces another.
 */
public class RequestCode {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The first code is 1. The atomic increment keeps codes from different threads apart until
        // the int wraps.
        return last.incrementAndGet();
    }
}
