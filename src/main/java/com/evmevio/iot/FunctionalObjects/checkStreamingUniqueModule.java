/*
 * Holds only a number of seconds, set at construction.
 */
package com.evmevio.iot.FunctionalObjects;

public class checkStreamingUniqueModule {

    public int seconds;

    public checkStreamingUniqueModule(int seconds) {
        this.seconds = seconds;
    }
}
