/*
 * Writes one comma-separated line of thirteen columns per record, with no header: start, end,
 * type, status, four pulses, four totals and uID.
 */
package com.evmevio.iot.Report;

import com.evmevio.iot.EventsObjects.DataToSend;
import com.evmevio.iot.GesplineIotClientMain;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;

/** Appends each merged record as a CSV line to report/<yyyy-MM-dd>.csv (UTC day) in the storage directory. */
public class ReportManager {

    public void saveData(DataToSend data) throws IOException {
        Path directory = Files.createDirectories(Paths.get(GesplineIotClientMain._localStorageDirectory, "report"));
        // A null time or status prints as the text null.
        String line = String.join(",", String.valueOf(data.eventDateTime), String.valueOf(data.endDateTime), String.valueOf(data.eventType),
                String.valueOf(data.status), data.pulse1 + "", data.pulse2 + "", data.pulse3 + "", data.pulse4 + "",
                data.accumPulse1 + "", data.accumPulse2 + "", data.accumPulse3 + "", data.accumPulse4 + "", data.uID) + System.lineSeparator();
        // The day comes from the start time, so a record that spans midnight lands in its start
        // day's file.
        Path file = directory.resolve(data.eventDateTime.atZone(ZoneOffset.UTC).toLocalDate() + ".csv");
        Files.write(file, line.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
