/*
 * Machine states; UNKNOWN until a first change is detected.
 */
package com.evmevio.iot.EventsObjects;

public enum StatusEnum {
    UNKNOWN, RUNNING, STOPPED
}
