/*
 * Reads counter frames, turns readings into scaled differences, and merges those differences into
 * interval records between consecutive events. Running totals and the current status stay in
 * static fields from one call to the next. Smaller helpers trim lists by time and save or restore
 * totals as JSON files.
 */
package com.evmevio.iot.FunctionalObjects;

import com.evmevio.iot.EventsObjects.AccumulatePulses;
import com.evmevio.iot.EventsObjects.ArduinoPulses;
import com.evmevio.iot.EventsObjects.DataToSend;
import com.evmevio.iot.EventsObjects.EventTypeEnum;
import com.evmevio.iot.EventsObjects.StatusEnum;
import com.evmevio.iot.GesplineIotClientMain;
import com.google.gson.Gson;
import com.pi4j.io.i2c.I2CDevice;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class Utils {

    // Arduino frame: four unsigned 32-bit little-endian counters, then a CRC-8/SMBus of those 16 bytes.
    public static final int FRAME_SIZE = 17;

    // Running totals of the merged records, restored at start by GesplineIotClientMain.
    public static long _timeEventsLogAccumulatePulse1 = 0;
    public static long _timeEventsLogAccumulatePulse2 = 0;
    public static long _timeEventsLogAccumulatePulse3 = 0;
    public static long _timeEventsLogAccumulatePulse4 = 0;
    // Status in force for EVENTTIME intervals: that of the latest STOPEVENT merged, kept across merges.
    private static StatusEnum _timeEventsLogStatus = StatusEnum.UNKNOWN;
    private static String _timeEventsLogStatusUID = null;

    /**
     * Debug mode skips the device: all four counters take the next fake value, and the frame
     * counts as checked.
     */
    public static ArduinoPulses SetPulses(ArduinoPulses pulses, I2CDevice device, boolean debug) throws IOException {
        if (debug) {
            pulses.Pulse1 = pulses.Pulse2 = pulses.Pulse3 = pulses.Pulse4 = fakeDataDebugGenerator.getNextCounter();
            pulses.CRCVerificationOk = true;
            return pulses;
        }
        byte[] frame = new byte[FRAME_SIZE];
        // A short read leaves the tail of the buffer zero, and the counters are filled regardless,
        // so callers must drop readings whose flag is false.
        int read = device.read(frame, 0, FRAME_SIZE);
        ByteBuffer counters = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        pulses.Pulse1 = counters.getInt(0);
        pulses.Pulse2 = counters.getInt(4);
        pulses.Pulse3 = counters.getInt(8);
        pulses.Pulse4 = counters.getInt(12);
        // Byte 16 is masked to 0–255 before comparing, since Java bytes are signed.
        pulses.CRCVerificationOk = read == FRAME_SIZE && crc8(frame, FRAME_SIZE - 1) == (frame[FRAME_SIZE - 1] & 0xFF);
        return pulses;
    }

    // CRC-8/SMBus: polynomial 0x07, initial value 0, no reflection.
    public static int crc8(byte[] data, int length) {
        // Each byte is XORed in, then each of eight shifts feeds back the polynomial when the top
        // bit was set; the single byte 0x01 gives 0x07.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /**
     * Each counter difference is multiplied by its sensor's factor, so a change from 10 to 30 with
     * factor 2 gives 40. int subtraction wraps, so a counter going from -1 to 0 gives 1.
     */
    public static ArduinoPulses pulsesDiff(ArduinoPulses last, ArduinoPulses actual) {
        ArduinoPulses diff = new ArduinoPulses(actual.pulsesTimestamp);
        diff.Pulse1 = (actual.Pulse1 - last.Pulse1) * GesplineIotClientMain._multiplierFactorSensor1;
        diff.Pulse2 = (actual.Pulse2 - last.Pulse2) * GesplineIotClientMain._multiplierFactorSensor2;
        diff.Pulse3 = (actual.Pulse3 - last.Pulse3) * GesplineIotClientMain._multiplierFactorSensor3;
        diff.Pulse4 = (actual.Pulse4 - last.Pulse4) * GesplineIotClientMain._multiplierFactorSensor4;
        diff.CRCVerificationOk = true;
        return diff;
    }

    /**
     * Creates the directory if needed and overwrites the file.
     */
    public static void SaveAccumPulsesInFile(String directory, AccumulatePulses accumulatePulses, String fileName) throws IOException {
        Files.createDirectories(Paths.get(directory));
        Files.write(Paths.get(directory, fileName), new Gson().toJson(accumulatePulses).getBytes());
    }

    /**
     * Returns null when the file is missing or empty; totals absent from the JSON read as 0.
     */
    public static long[] GetAccumPulsesFromFile(String directory, String fileName) throws IOException {
        Path file = Paths.get(directory, fileName);
        if (!Files.exists(file)) {
            return null;
        }
        AccumulatePulses accum = new Gson().fromJson(new String(Files.readAllBytes(file)), AccumulatePulses.class);
        if (accum == null) {
            return null;
        }
        return new long[]{accum.accumulatePulse1, accum.accumulatePulse2, accum.accumulatePulse3, accum.accumulatePulse4};
    }

    /**
     * Rounds down to a multiple of seconds since the epoch: 451 with 300 gives 300. A seconds
     * value of 0 throws ArithmeticException.
     */
    public static Instant getLastDivisibleInstant(Instant time, int seconds) {
        return Instant.ofEpochSecond(Math.floorDiv(time.getEpochSecond(), seconds) * seconds);
    }

    /**
     * One record per pair of consecutive events; the last event waits for the next merge. A record
     * sums the pulse diffs stamped within [event, next event) and carries the running totals.
     */
    public static List<DataToSend> MergeEventsAndPulses(List<DataToSend> events, List<ArduinoPulses> pulses, String deviceUID, String interfacesInfo,
            long accumPulse1, long accumPulse2, long accumPulse3, long accumPulse4) {
        List<DataToSend> merged = new ArrayList<DataToSend>();
        // With events at 0, at 60 (a STOPEVENT, RUNNING) and at 300, diffs 3 at 5, 4 at 65 and 9
        // at 300, and a total of 100, this gives [0,60) with 3 and total 103, then [60,300) with 4
        // and total 107 in RUNNING. The 9 waits for the record that starts at 300.
        for (int i = 0; i + 1 < events.size(); i++) {
            DataToSend event = events.get(i);
            // A stop event sets the status that this record and every later one carry, both here
            // and in later calls.
            if (event.eventType == EventTypeEnum.STOPEVENT) {
                _timeEventsLogStatus = event.status;
                _timeEventsLogStatusUID = event.actualStatusUID;
            }
            DataToSend register = new DataToSend(event.eventDateTime, _timeEventsLogStatus, event.eventType, _timeEventsLogStatusUID);
            register.endDateTime = events.get(i + 1).eventDateTime;
            for (ArduinoPulses p : pulses) {
                // The end is exclusive, so a pulse stamped at the next event counts in the next
                // record.
                if (!p.pulsesTimestamp.isBefore(register.eventDateTime) && p.pulsesTimestamp.isBefore(register.endDateTime)) {
                    register.pulse1 += p.Pulse1;
                    register.pulse2 += p.Pulse2;
                    register.pulse3 += p.Pulse3;
                    register.pulse4 += p.Pulse4;
                }
            }
            // The compound assignment advances the static total and stores the new value in the
            // record.
            register.accumPulse1 = _timeEventsLogAccumulatePulse1 += register.pulse1;
            register.accumPulse2 = _timeEventsLogAccumulatePulse2 += register.pulse2;
            register.accumPulse3 = _timeEventsLogAccumulatePulse3 += register.pulse3;
            register.accumPulse4 = _timeEventsLogAccumulatePulse4 += register.pulse4;
            register.deviceUID = deviceUID;
            register.interfacesInfo = interfacesInfo;
            merged.add(register);
        }
        return merged;
    }

    /**
     * Keeps only the latest element by the given time; on an empty list Collections.max throws
     * NoSuchElementException.
     */
    public static <T> void LeftTheLastOne(List<T> list, Function<T, Instant> time) {
        T last = Collections.max(list, Comparator.comparing(time));
        list.clear();
        list.add(last);
    }

    /**
     * Removes elements strictly before point; one stamped exactly at point stays.
     */
    public static <T> void CutToBack(Instant point, List<T> list, Function<T, Instant> time) {
        list.removeIf(a -> time.apply(a).isBefore(point));
    }

    /**
     * Stamps every record in place and returns the same list.
     */
    public static List<DataToSend> setTimeSaved(List<DataToSend> registers, Instant timeSaved) {
        for (DataToSend register : registers) {
            register.timeSaved = timeSaved;
        }
        return registers;
    }
}
