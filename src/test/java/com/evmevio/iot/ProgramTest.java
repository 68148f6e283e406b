/*
 * Runs the whole program as a separate process in a temporary directory, with its own broker, a
 * config for device testDevice, preset five-minute totals and an old sent file. It then checks the
 * console output, the log, the stored files and the published messages. All tests share that one
 * run.
 */
package com.evmevio.iot;

import static com.evmevio.iot.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmevio.iot.Mqtt.MqttManagerAWS;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program started as the README's stand-in start does it, with -pub:reset. */
public class ProgramTest {

    static Path directory;
    static Path storage;
    static final StringBuffer output = new StringBuffer();
    static final StringBuffer published = new StringBuffer();
    static MqttManagerAWS listener;
    static Process program;

    @BeforeClass
    public static void startProgram() throws Exception {
        directory = Files.createTempDirectory("program");
        storage = directory.resolve("localstorage");
        // The config and files written next must exist before the process starts and reads them.
        TestSupport.startBroker(storage);
        writeConfig(directory, 4);
        Files.write(storage.resolve("accPulsesFiveMin.ctn"),
                "{\"accumulatePulse1\":1000,\"accumulatePulse2\":2000,\"accumulatePulse3\":3000,\"accumulatePulse4\":4000}".getBytes());
        Files.createDirectories(storage.resolve("sended"));
        Files.write(storage.resolve("sended/old.json"), "{}".getBytes());
        // The listener subscribes before the program starts, so the restart acknowledgement, sent
        // early, is not missed.
        listener = TestSupport.listen(storage, "testListener", "testDevice", published);
        program = TestSupport.start(directory, output, "-pub:reset");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        program.destroy();
        listener.mqttClient.disconnect();
    }

    /** The shipped config.json for device testDevice, sensor 2 counting double, with the first sensors entries. */
    static void writeConfig(Path directory, int sensors) throws Exception {
        // Starts from the project's config.json in the test's working directory, so every other
        // setting stays as it is there.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("config.json")))).getAsJsonObject();
        config.getAsJsonObject("DeviceId").addProperty("value", "testDevice");
        JsonArray sensorList = config.getAsJsonArray("sensors");
        sensorList.get(1).getAsJsonObject().addProperty("multiplierFactorSensor", "2");
        // Removing index sensors again and again trims the tail: with five entries and 3, index 3
        // is removed twice.
        while (sensorList.size() > sensors) {
            sensorList.remove(sensors);
        }
        Files.write(directory.resolve("config.json"), config.toString().getBytes());
    }

    /**
     * The program under test takes its counter values from this file in storage.
     */
    static void counters(String numbers) throws Exception {
        Files.write(storage.resolve("arduino-counters.txt"), numbers.getBytes());
    }

    @Test
    public void startLogsAndPrintsTheConfig() throws Exception {
        // Pretty printing writes the value with a space after the colon, and the second await
        // starts after the init line, so the config must be printed after it.
        await(output, "\"value\": \"testDevice\"", await(output, "Software init\\.", 0, 20), 20);
        String log = new String(Files.readAllBytes(directory.resolve("log/log.txt")));
        assertTrue(log, log.contains("[0] com.evmevio.iot.GesplineIotClientMain: Software init."));
    }

    @Test
    public void restartIsAcknowledged() throws Exception {
        await(published, "gespline/testDevice/command/result Successfully restarted MQQT AWS", 0, 30);
    }

    @Test
    public void totalsAreRestoredFromTheFiveMinuteFileWhenNoOtherIsThere() throws Exception {
        // No accPulses.ctn exists, so the totals come from the five-minute file written at setup.
        await(output, "accum 1: 1000\naccum 2: 2000\naccum 3: 3000\naccum 4: 4000", 0, 30);
    }

    @Test
    public void sentFilesAreDeletedAtTheFirstStart() throws Exception {
        // latestCleaning.txt is absent at start, so the epoch is read back and the old sent file
        // is deleted at once.
        await(output, "accum 1", 0, 30);
        assertFalse(Files.exists(storage.resolve("sended/old.json")));
        assertTrue(Files.exists(storage.resolve("latestCleaning.txt")));
    }

    @Test
    public void countersArePolledPublishedInRealTimeAndStopsDetected() throws Exception {
        int seen = await(output, "First loop Arduino Pulses", 0, 30);
        int sent = published.length();
        // Sensor 2 counts double, so counters 10 20 30 40 give diffs 10, 40, 30 and 40, and totals
        // 1010, 2040, 3030 and 4040.
        counters("10 20 30 40");
        seen = await(output, "Log Counter Data: .*\"Pulse1\":10,\"Pulse2\":40,\"Pulse3\":30,\"Pulse4\":40", seen, 20);
        await(output, "stops Event List Size:1\n", seen, 5);
        sent = await(published, "realtime .*\"pulse1\":10,\"pulse2\":40,\"pulse3\":30,\"accumPulse1\":1010,\"accumPulse2\":2040,"
                + "\"accumPulse3\":3030,\"accumPulse4\":4040,\"status\":\"RUNNING\"", sent, 10);
        // The fifth number makes the frame check fail, and the reading is logged and skipped.
        counters("11 20 30 40 7");
        seen = await(output, "Error CRC, pulses are not Setting !!!", seen, 20);
        counters("15 20 30 40");
        // The rejected frame does not become the base: 15 minus 10 gives 5, for a total of 1015.
        sent = await(published, "realtime .*\"pulse1\":5,\"pulse2\":0,\"pulse3\":0,\"accumPulse1\":1015,", sent, 20);
        // With no pulses after that, a second stop event follows and the real-time status turns
        // STOPPED.
        await(output, "stops Event List Size:2\n", seen, 30);
        await(published, "realtime .*\"accumPulse1\":1015,.*\"status\":\"STOPPED\"", sent, 10);
        String totals = new String(Files.readAllBytes(storage.resolve("accPulses.ctn")));
        assertTrue(totals, totals.contains("\"accumulatePulse1\":1015"));
    }

    @Test
    public void configWithThreeSensorsIsLoggedAndEndsTheProgram() throws Exception {
        Path shortConfig = Files.createTempDirectory("threeSensors");
        writeConfig(shortConfig, 3);
        // waitFor returns true only if the process ends on its own within 30 seconds; with three
        // sensors it fails, and the log shows the exception.
        assertTrue(TestSupport.start(shortConfig, new StringBuffer()).waitFor(30, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(shortConfig.resolve("log/log.txt")));
        assertTrue(log, log.contains("[0] com.evmevio.iot.GesplineIotClientMain: java.lang.IndexOutOfBoundsException"));
    }
}
