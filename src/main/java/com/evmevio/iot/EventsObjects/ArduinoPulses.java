/*
 * One reading of four pulse counters, or the difference between two readings, with its time and a
 * frame-check flag; toString gives Gson JSON.
 */
package com.evmevio.iot.EventsObjects;

import com.google.gson.Gson;
import java.time.Instant;

public class ArduinoPulses {

    public Instant pulsesTimestamp;
    public int Pulse1;
    public int Pulse2;
    public int Pulse3;
    public int Pulse4;
    public boolean CRCVerificationOk;

    public ArduinoPulses(Instant pulsesTimestamp) {
        this.pulsesTimestamp = pulsesTimestamp;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
