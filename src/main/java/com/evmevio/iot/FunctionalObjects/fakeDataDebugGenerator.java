package com.evmevio.iot.FunctionalObjects;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** Debug mode only: a simulated clock stepping one second a call, and counters growing by one a read. */
public class fakeDataDebugGenerator {

    private static Instant clock = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private static int counter = 0;

    public static Instant getNextDateTime() {
        clock = clock.plusSeconds(1);
        return clock;
    }

    public static int getNextCounter() {
        return ++counter;
    }
}
