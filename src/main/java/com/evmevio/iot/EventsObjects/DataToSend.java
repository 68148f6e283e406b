/*
 * One outgoing record, either a status change or a time interval. It carries its span, status,
 * per-interval pulses, running totals and device details, and toString prints it as Gson JSON.
 */
package com.evmevio.iot.EventsObjects;

import com.google.gson.Gson;
import java.time.Instant;
import java.util.UUID;

public class DataToSend {

    public Instant eventDateTime;
    public Instant endDateTime;
    public Instant timeSaved;
    public StatusEnum status;
    public EventTypeEnum eventType;
    public String actualStatusUID;
    /**
     * Each instance gets a new random uID, which also names its offline file and ends its report
     * line.
     */
    public String uID = UUID.randomUUID().toString();
    public String deviceUID;
    public String interfacesInfo;
    public int pulse1;
    public int pulse2;
    public int pulse3;
    public int pulse4;
    public long accumPulse1;
    public long accumPulse2;
    public long accumPulse3;
    public long accumPulse4;

    public DataToSend() {
    }

    public DataToSend(Instant eventDateTime, StatusEnum status, EventTypeEnum eventType) {
        this.eventDateTime = eventDateTime;
        this.status = status;
        this.eventType = eventType;
    }

    /**
     * Used for stop events, whose status identifier the merge then copies to later records.
     */
    public DataToSend(Instant eventDateTime, StatusEnum status, EventTypeEnum eventType, String actualStatusUID) {
        this(eventDateTime, status, eventType);
        this.actualStatusUID = actualStatusUID;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
