/*
 * Drives GesplineIotClientMain's static state directly. Each test sets its lists, clocks and store
 * fields, calls its methods by name through TestSupport.call, and then checks the results, the
 * files written and the messages collected from a local broker. The broker, listener and MQTT
 * client are set up once, and storage is fresh for every test.
 */
package com.evmevio.iot;

import static com.evmevio.iot.TestSupport.await;
import static com.evmevio.iot.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmevio.iot.EventsObjects.ArduinoPulses;
import com.evmevio.iot.EventsObjects.DataToSend;
import com.evmevio.iot.EventsObjects.EventTypeEnum;
import com.evmevio.iot.EventsObjects.StatusEnum;
import com.evmevio.iot.FunctionalObjects.StopDetector;
import com.evmevio.iot.FunctionalObjects.Utils;
import com.evmevio.iot.Mqtt.MqttManagerAWS;
import com.evmevio.iot.OfflineStore.OfflineStore;
import com.evmevio.iot.Report.ReportManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's own 5-minute merge, offline store, resend, cleanup and restore, called in place. */
public class MergeAndStoreTest {

    static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");
    static final StringBuffer published = new StringBuffer();
    static Path storage;

    /**
     * The client reads certificate.pem.crt and private.pem.key from storage, so the broker setup
     * comes first; root gespline and device mergeTest give the topics gespline/mergeTest/...
     */
    @BeforeClass
    public static void connect() throws Exception {
        storage = Files.createTempDirectory("store");
        TestSupport.startBroker(storage);
        TestSupport.listen(storage, "mergeListener", "mergeTest", published);
        GesplineIotClientMain.mqttaws = new MqttManagerAWS("localhost", "mergeTest", storage + "/", "gespline", "mergeTest");
    }

    /**
     * A new directory and store for each test keep earlier file counts and report lines out; the
     * five-minute marker list is emptied too.
     */
    @Before
    public void emptyStorage() throws Exception {
        GesplineIotClientMain._localStorageDirectory = Files.createTempDirectory("storage") + "/";
        GesplineIotClientMain.offlinestore = new OfflineStore(GesplineIotClientMain._localStorageDirectory);
        GesplineIotClientMain.report = new ReportManager();
        GesplineIotClientMain.timeEventsLog.clear();
    }

    static void pulses(long second, int pulse1) {
        ArduinoPulses diff = new ArduinoPulses(T0.plusSeconds(second));
        diff.Pulse1 = pulse1;
        GesplineIotClientMain.pulsesList.add(diff);
    }

    /**
     * The marker's own status is ignored, because merged records take the status of the last stop
     * event.
     */
    static DataToSend marker(long second) {
        return new DataToSend(T0.plusSeconds(second), StatusEnum.UNKNOWN, EventTypeEnum.EVENTTIME);
    }

    @SuppressWarnings("unchecked")
    static List<DataToSend> merge(long second) throws Exception {
        return (List<DataToSend>) call("sortAndMergeEvents", T0.plusSeconds(second));
    }

    @Test
    public void mergedRecordsArePublishedReportedAndTheirTotalsSaved() throws Exception {
        // Events sorted as 0, 60 and 300 pair into [0,60) and [60,300). The diff at 5 gives 3 and
        // total 103 in UNKNOWN, since no stop event precedes it. The diff at 65 gives 4 and total
        // 107 under run-1, and the 9 at 300 sits on the exclusive end.
        GesplineIotClientMain._lastFramTime = T0;
        GesplineIotClientMain.timeEventsLog.add(marker(0));
        GesplineIotClientMain.timeEventsLog.add(marker(300));
        GesplineIotClientMain._stopsEventsList.add(new DataToSend(T0.plusSeconds(60), StatusEnum.RUNNING, EventTypeEnum.STOPEVENT, "run-1"));
        pulses(5, 3);
        pulses(65, 4);
        pulses(300, 9);
        Utils._timeEventsLogAccumulatePulse1 = 100;
        assertTrue(merge(299).isEmpty());
        List<DataToSend> merged = merge(300);
        assertEquals(2, merged.size());
        assertEquals(T0.plusSeconds(60), merged.get(0).endDateTime);
        assertEquals(StatusEnum.UNKNOWN, merged.get(0).status);
        assertEquals(3, merged.get(0).pulse1);
        assertEquals(103, merged.get(0).accumPulse1);
        assertEquals("run-1", merged.get(1).actualStatusUID);
        assertEquals(4, merged.get(1).pulse1);
        assertEquals(107, merged.get(1).accumPulse1);

        // As the three checks after it show, sending publishes each record to the data topic,
        // appends its report line, and saves the last total to accPulsesFiveMin.ctn.
        call("sendDataToMqttBroker", merged, Instant.now());
        await(published, "mergeTest/data \\{.*\"uID\":\"" + merged.get(1).uID, 0, 10);
        Path report = Path.of(GesplineIotClientMain._localStorageDirectory, "report", "2026-01-01.csv");
        assertEquals(2, Files.readAllLines(report).size());
        assertEquals(107, Utils.GetAccumPulsesFromFile(GesplineIotClientMain._localStorageDirectory, "accPulsesFiveMin.ctn")[0]);

        // The marker left from the last merge opens the next record, in the status of the last stop event.
        GesplineIotClientMain.timeEventsLog.add(marker(600));
        // The diff at 300, left out before, falls in [300,600): 107 plus 9 gives 116.
        merged = merge(600);
        assertEquals(1, merged.size());
        assertEquals(StatusEnum.RUNNING, merged.get(0).status);
        assertEquals("run-1", merged.get(0).actualStatusUID);
        assertEquals(9, merged.get(0).pulse1);
        assertEquals(116, merged.get(0).accumPulse1);
    }

    @Test
    public void fiveMinuteAndHourlyLoggersEachAddTheirWindowMarkers() throws Exception {
        // Loop times at seconds 1 and 301 cross the 300 boundary, after which both logs hold a
        // marker at 300 as their second entry.
        for (long second : new long[] {1, 301}) {
            GesplineIotClientMain.CountCurrentLoopDateTime = T0.plusSeconds(second);
            call("timeEventLogger");
            call("timeEventLoggerHour");
        }
        assertEquals(T0.plusSeconds(300), GesplineIotClientMain.timeEventsLog.get(1).eventDateTime);
        assertEquals(2, GesplineIotClientMain.timeEventsLogHour.size());
        assertEquals(T0.plusSeconds(300), GesplineIotClientMain.timeEventsLogHour.get(1).eventDateTime);
    }

    @Test
    public void recordsUnsentWhileDisconnectedAreStoredThenResentFiveAPass() throws Exception {
        List<DataToSend> records = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            records.add(marker(i));
        }
        // With the client disconnected each publish fails, so every record lands in historical/;
        // the records share one save time and their files differ only by uID.
        GesplineIotClientMain.mqttaws.mqttClient.disconnect();
        call("sendDataToMqttBroker", records, Instant.now());
        OfflineStore store = GesplineIotClientMain.offlinestore;
        assertEquals(6, store.CountHistoricalFile());

        GesplineIotClientMain.mqttaws.mqttClient.connect();
        GesplineIotClientMain.CountCurrentLoopDateTime = Instant.now();
        // With the last historical pass set 90 seconds back, one call resends the five oldest
        // files and moves them to sended/, leaving the sixth in place.
        GesplineIotClientMain._lastTimeHistorical = GesplineIotClientMain.CountCurrentLoopDateTime.minusSeconds(90);
        int seen = published.length();
        call("sendHitoricalDataFiles");
        assertEquals(1, store.CountHistoricalFile());
        assertEquals(5, Path.of(GesplineIotClientMain._localStorageDirectory, "sended").toFile().list().length);
        // Each await starts where the last one matched, so five separate historical messages must
        // arrive.
        for (int i = 0; i < 5; i++) {
            seen = await(published, "mergeTest/historical \\{", seen, 10);
        }
    }

    @Test
    public void sentFilesStayUntilThirtyDaysHavePassed() throws Exception {
        OfflineStore store = GesplineIotClientMain.offlinestore;
        Path sent = Path.of(GesplineIotClientMain._localStorageDirectory, "sended", "sent.json");
        Files.write(sent, "{}".getBytes());
        Instant now = Instant.now();
        // Twenty-nine days since the last cleaning leave the sent file in place. Exactly thirty
        // delete it and record now as the new cleaning time, so the limit includes the thirtieth
        // day.
        store.WriteLatestCleaning(now.minus(Duration.ofDays(29)));
        call("DeleteHistoricalFilesSended", now, 30);
        assertTrue(Files.exists(sent));
        store.WriteLatestCleaning(now.minus(Duration.ofDays(30)));
        call("DeleteHistoricalFilesSended", now, 30);
        assertFalse(Files.exists(sent));
        assertEquals(now, store.ReadLatestCleaning());
    }

    @Test
    public void realTimeTotalsComeFirstAtRestore() throws Exception {
        String directory = GesplineIotClientMain._localStorageDirectory;
        // accPulses.ctn holds 5 and accPulsesFiveMin.ctn holds 9; the restore takes 5 for both the
        // real-time total and the merge total.
        Files.write(Path.of(directory, "accPulses.ctn"), "{\"accumulatePulse1\":5}".getBytes());
        Files.write(Path.of(directory, "accPulsesFiveMin.ctn"), "{\"accumulatePulse1\":9}".getBytes());
        call("SetAccumulatePulsesValue");
        assertEquals(5, GesplineIotClientMain._realTimeAccumulatePulse1);
        assertEquals(5, Utils._timeEventsLogAccumulatePulse1);
    }

    @Test
    public void stopDetectorTurnsRunningOnTheWindowsPulsesAndStoppedAfterQuietSeconds() {
        // Window 10 s, minimum 5, stop after 10 quiet seconds. Sums run 2, 4, then 4 again once
        // second 0 drops out, then 5 at second 15, which gives RUNNING. At 20 only 5 quiet seconds
        // have passed. At 25 the sum is 0 after 10 quiet seconds, which gives STOPPED, stamped 25
        // with a new identifier.
        StopDetector detector = new StopDetector(10, 10, 5);
        assertFalse(detector.StreamingDetection(T0, 2));
        assertFalse(detector.StreamingDetection(T0.plusSeconds(5), 2));
        assertFalse(detector.StreamingDetection(T0.plusSeconds(10), 2));
        assertTrue(detector.StreamingDetection(T0.plusSeconds(15), 3));
        assertEquals(StatusEnum.RUNNING, detector.getResult().STATUS);
        String running = detector.getResult().actualStatusUID.toString();
        assertFalse(detector.StreamingDetection(T0.plusSeconds(20), 0));
        assertTrue(detector.StreamingDetection(T0.plusSeconds(25), 0));
        assertEquals(StatusEnum.STOPPED, detector.getResult().STATUS);
        assertEquals(T0.plusSeconds(25), detector.getResult().EvenDateTime);
        assertFalse(running.equals(detector.getResult().actualStatusUID.toString()));
    }

    @Test
    public void frameCheckIsCrc8Smbus() {
        // The ASCII digits 1 to 9 are the usual check input, and 0xF4 is the expected CRC-8/SMBus
        // result.
        assertEquals(0xF4, Utils.crc8("123456789".getBytes(), 9));
    }
}
