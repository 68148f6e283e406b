/*
 * A status change: when it happened, the new status and an identifier for that status period;
 * toString gives Gson JSON.
 */
package com.evmevio.iot.EventsObjects;

import com.google.gson.Gson;
import java.time.Instant;
import java.util.UUID;

public class DataEventEntry {

    public Instant EvenDateTime;
    public StatusEnum STATUS;
    public UUID actualStatusUID;

    public DataEventEntry(Instant EvenDateTime, StatusEnum STATUS, UUID actualStatusUID) {
        this.EvenDateTime = EvenDateTime;
        this.STATUS = STATUS;
        this.actualStatusUID = actualStatusUID;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
