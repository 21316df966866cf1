/*
 * Hands out increasing request codes from an atomic counter starting at 1001, with no repeats
 * across threads.
 */
package com.jalvomex.nadadering.mobilelegends;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one.
 */
public final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger(1000);

  private IdGenerator() {
  }

  public static int next() {
    return lastId.incrementAndGet();
  }
}
