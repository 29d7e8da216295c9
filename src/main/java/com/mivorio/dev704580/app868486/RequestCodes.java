package com.mivorio.dev704580.app868486;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, one new code per call, so that two pending intents of the app
 * never replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);
    
    private RequestCodes()
    {
    }
    
    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
