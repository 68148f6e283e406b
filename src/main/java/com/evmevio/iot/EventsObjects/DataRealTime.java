/*
 * A live snapshot with public fields only: device, time, three counts, three per-reading pulses,
 * four running totals, status and its identifier.
 */
package com.evmevio.iot.EventsObjects;

import java.time.Instant;

public class DataRealTime {

    public String deviceUID;
    public Instant eventDateTime;
    public int count1;
    public int count2;
    public int count3;
    public int pulse1;
    public int pulse2;
    public int pulse3;
    public long accumPulse1;
    public long accumPulse2;
    public long accumPulse3;
    public long accumPulse4;
    public StatusEnum status;
    public String actualStatusUID;
    public String GTM;
}
