/*
 * Four running pulse totals, stored as JSON in the totals files.
 */
package com.evmevio.iot.EventsObjects;

public class AccumulatePulses {

    public long accumulatePulse1;
    public long accumulatePulse2;
    public long accumulatePulse3;
    public long accumulatePulse4;
}
