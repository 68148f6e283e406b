/*
 * Record kinds: a status change, or a fixed time-window marker.
 */
package com.evmevio.iot.EventsObjects;

public enum EventTypeEnum {
    STOPEVENT, EVENTTIME
}
