/*
 * Reads four pulse counters every few seconds, from an I2C device at address 0x20 or from
 * generated data in debug mode, and turns each reading into the change since the previous accepted
 * reading. Each change goes to a stop detector and a realtime MQTT message, and is kept in
 * pulsesList. Once the send window has passed, the kept changes are merged with time-frame markers
 * and stop events, then published or written to the offline store. Every 90 seconds, up to five
 * stored files are replayed. All state is static and shared by the loop, so ConfigInitSettings
 * must run before any other method.
 */
package com.evmevio.iot;

import com.amazonaws.services.iot.client.AWSIotConnectionStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;
import com.evmevio.iot.Config.ConfigurationManager;
import com.evmevio.iot.Config.LogRegister;
import com.evmevio.iot.EventsObjects.AccumulatePulses;
import com.evmevio.iot.EventsObjects.ArduinoPulses;
import com.evmevio.iot.EventsObjects.DataEventEntry;
import com.evmevio.iot.EventsObjects.DataRealTime;
import com.evmevio.iot.EventsObjects.DataToSend;
import com.evmevio.iot.EventsObjects.EventTypeEnum;
import com.evmevio.iot.EventsObjects.StatusEnum;
import com.evmevio.iot.FunctionalObjects.StopDetector;
import com.evmevio.iot.FunctionalObjects.Utils;
import com.evmevio.iot.FunctionalObjects.checkStreamingUniqueModule;
import com.evmevio.iot.FunctionalObjects.fakeDataDebugGenerator;
import com.evmevio.iot.Mqtt.MqttManagerAWS;
import com.evmevio.iot.OfflineStore.OfflineStore;
import com.evmevio.iot.Report.ReportManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Has no instance state; every method reads and writes these static fields, so the order of calls
 * inside the loop decides what each step sees.
 */
public class GesplineIotClientMain {

    public static String DeviceID = "myMachine01";
    /**
     * Holds the time of the current iteration: the wall clock normally, or the debug generator's
     * next value.
     */
    public static Instant CountCurrentLoopDateTime = Instant.MIN;
    public final static byte ARDUINO_ADDR = 0x20;
    /**
     * Holds the time of the last reading that passed its CRC check; a failed check leaves it
     * unchanged, so the next difference spans the longer gap.
     */
    public static Instant CountLastLoopDateTime = Instant.MIN;
    /**
     * Holds the raw counter baseline that the next reading is diffed against; it is replaced only
     * by a reading that passes its CRC check.
     */
    public static ArduinoPulses lastLoopPulses = null;
    public static boolean firstLoob = true;
    /**
     * Stays null in debug mode, where Utils.SetPulses is called with the debug flag instead of
     * real hardware.
     */
    public static I2CDevice device = null;

    public static boolean debugModeFalg = false;

    //timestamp and pulses registers
    public static List<ArduinoPulses> pulsesList = new ArrayList<ArduinoPulses>();
    /**
     * Holds state-change events from the stop detector until the next merge, which moves them into
     * timeEventsLog and clears this list.
     */
    public static List<DataToSend> _stopsEventsList = new ArrayList<DataToSend>();
    /**
     * Holds the frame markers and merged-in stop events; after each merge it is trimmed by
     * Utils.LeftTheLastOne, and its first remaining entry becomes the cut point for pulsesList.
     */
    public static List<DataToSend> timeEventsLog = new ArrayList<DataToSend>();
    /**
     * Filled by timeEventLoggerHour with its own frame markers, separately from timeEventsLog.
     */
    public static List<DataToSend> timeEventsLogHour = new ArrayList<DataToSend>();
    /**
     * Holds the result of the latest sortAndMergeEvents call, which is an empty list on every
     * iteration where the send window has not yet passed.
     */
    public static List<DataToSend> _mergeDataReady = new ArrayList<DataToSend>();
    public static List<DataToSend> _mergeDataReadyHour = new ArrayList<DataToSend>();
    /**
     * Built once at startup by GetInterfacesInfo and passed unchanged into every merge; it stays
     * empty if that scan fails.
     */
    public static String _interfacesInfo = "";

    //finite state machine init configuration
    public static int _timeSecondsWindowDetectStop = 10;
    /**
     * This default and the two beside it are replaced from the first sensor's configuration before
     * the detector is rebuilt.
     */
    public static int _timeSecondsWindowDetectRunning = 10;
    public static int _minimunPulsesToDetectRunning = 5;
    /**
     * Sets the spacing of frame markers: 300 seconds gives one marker per five minutes.
     */
    public static int _secondsWindowEventTime = 300;
    public static int _secondsWindowEventTimeHour = 300;
    /**
     * Sets the minimum time between two merge-and-publish cycles; ConfigInitSettings sets it to
     * 300 regardless of configuration.
     */
    public static int _secondsBeforeSend = 300;
    public static int _secondsBeforeSendHour = 300;
    private static int _daysToDeleteHistoricalData;

    /**
     * Built from the defaults at class load; ConfigInitSettings replaces it with one built from
     * the configured values.
     */
    private static StopDetector _stopDetector = new StopDetector(_timeSecondsWindowDetectStop, _timeSecondsWindowDetectRunning, _minimunPulsesToDetectRunning);

    public static boolean firstTimeEvnetLoggerLoop = true;
    /**
     * Built from the 300-second default at class load, before any configuration is read.
     */
    public static checkStreamingUniqueModule _eventLoggerTimeFrameCheck = new checkStreamingUniqueModule(_secondsWindowEventTime);
    /**
     * Holds the window boundary of the last marker, not the loop time at which that marker was
     * added.
     */
    public static Instant _lastFramTimeToLog = null;
    public static boolean firstTimeEvnetLoggerLoopHour = true;
    public static Instant _lastFramTimeToLogHour = null;
    public static String _typeEntry = "";
    /**
     * These four factors are parsed from sensor entries 0 to 3, so the configuration must list at
     * least four sensors.
     */
    public static int _multiplierFactorSensor1 = 1;
    public static int _multiplierFactorSensor2 = 1;
    public static int _multiplierFactorSensor3 = 1;
    public static int _multiplierFactorSensor4 = 1;
    /**
     * These running totals are restored from file at startup, grow by each reading's difference in
     * sendDataToRealTime, and are saved back to file after every reading.
     */
    public static long _realTimeAccumulatePulse1 = 0;
    public static long _realTimeAccumulatePulse2 = 0;
    public static long _realTimeAccumulatePulse3 = 0;
    public static long _realTimeAccumulatePulse4 = 0;
    /**
     * Replaced by the configured storage directory at startup.
     */
    public static String _localStorageDirectory = "localstorage/";
    /**
     * The MQTT manager, offline store and report manager are created in ConfigInitSettings and are
     * null until it finishes.
     */
    public static MqttManagerAWS mqttaws = null;
    public static OfflineStore offlinestore = null;
    public static ReportManager report = null;

    public static void main(String[] args) {
        try {
            System.out.println("-----EJECUTO----");
            // An exception during setup reaches the outer catch, is logged with code 0, and main
            // returns without ever entering the loop.
            ConfigInitSettings(args);
            // Runs forever; an exception inside one iteration is logged with code 1, and the loop
            // moves on to the next iteration.
            while (true) {
                try {
                    if (debugModeFalg) {
                        CountCurrentLoopDateTime = fakeDataDebugGenerator.getNextDateTime();
                    } else {
                        CountCurrentLoopDateTime = Instant.now();
                    }
                    // Only the first iteration takes this branch; it reads the counters once to
                    // set the baseline that later differences start from.
                    if (firstLoob) {
                        CountLastLoopDateTime = CountCurrentLoopDateTime;
                        lastLoopPulses = new ArduinoPulses(CountLastLoopDateTime);
                        lastLoopPulses = Utils.SetPulses(lastLoopPulses, device, debugModeFalg);
                        firstLoob = false;
                        System.out.println("First loop Arduino Pulses: " + lastLoopPulses.toString());
                        // the first reading only sets the baseline, go straight to the next one
                        continue;
                    } else {
                        // Returns null when less than one whole second has passed or the CRC check
                        // fails; the markers below are still produced on such iterations.
                        _actualLoopDiffPulses = logCounters();
                        // Markers are added before the merge, so a boundary reached on this
                        // iteration is part of the same merge.
                        timeEventLogger();
                        timeEventLoggerHour();

                        if (_actualLoopDiffPulses != null) {
                            // The detector gets only sensor 1's difference and its timestamp; a
                            // true result means a state change, which is queued as a STOPEVENT
                            // carrying the new status UID.
                            if (_stopDetector.StreamingDetection(_actualLoopDiffPulses.pulsesTimestamp, _actualLoopDiffPulses.Pulse1)) {
                                DataEventEntry result = _stopDetector.getResult();
                                _stopsEventsList.add(new DataToSend(result.EvenDateTime, result.STATUS, EventTypeEnum.STOPEVENT,result.actualStatusUID.toString()));
                                System.out.println("stops Event List Size:" + _stopsEventsList.size());
                                // Realtime data goes out in both branches, stamped with the wall
                                // clock rather than the loop time, so debug-mode messages carry
                                // real time.
                                sendDataToRealTime(_actualLoopDiffPulses, Instant.now(), result.STATUS, result.actualStatusUID);
                            } else {
                                DataEventEntry result = _stopDetector.getResult();
                                System.out.println("events Events:" + result);
                                sendDataToRealTime(_actualLoopDiffPulses, Instant.now(), result.STATUS, result.actualStatusUID);
                            }

                        }
                        // Gets an empty list until the send window has passed, and
                        // sendDataToMqttBroker returns at once on an empty list.
                        _mergeDataReady = sortAndMergeEvents(CountCurrentLoopDateTime);
                        sendDataToMqttBroker(_mergeDataReady, CountCurrentLoopDateTime);
                        // Throttles itself to one pass per 90 seconds of loop time.
                        sendHitoricalDataFiles();

                    }
                    if (debugModeFalg) {
                        // Debug mode uses a 100 ms sleep instead of 5 s, so many more debug
                        // iterations run per real second.
                        Thread.sleep(100);
                    } else {
                        Thread.sleep(5000);
                    }
                } catch (Exception ex) {
                    LogRegister.save(1, ex, GesplineIotClientMain.class);
                }
            }
        } catch (Exception ex) {
            LogRegister.save(0, ex, GesplineIotClientMain.class);
        }

    }

    /**
     * Sets up hardware, configuration, storage, MQTT and the restored totals, in an order where
     * each later step relies on fields set by earlier ones.
     */
    private static void ConfigInitSettings(String[] args) throws Exception {
        // Because the flag is forced false here, the I2C branch below runs on every start.
        debugModeFalg = false;
        _daysToDeleteHistoricalData = 30;
        GetInterfacesInfo();
        LogRegister.save(0, "Software init.", GesplineIotClientMain.class);
        //Initialization and load of Hardware Interface this is for no sim application ...
        if (!debugModeFalg) {
            // Opens I2C bus 1 and the device at ARDUINO_ADDR (0x20).
            final I2CBus i2c = I2CFactory.getInstance(I2CBus.BUS_1);
            device = i2c.getDevice(ARDUINO_ADDR);
        }
        //Initialization  of Config File Settings
        ConfigurationManager config = new ConfigurationManager();
        String mqttBroker = config.fields.BrokerServer.value;
        System.out.println(config);
        DeviceID = config.fields.DeviceId.value;
        //Local Strage Initializing
        MqttClient.generateClientId();
        _localStorageDirectory = config.fields.storageDirectory.value;

        // Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts setup
        // and so skips the main loop.
        _timeSecondsWindowDetectStop = Integer.parseInt(config.fields.sensors.get(0).timeEnterStop);
        _timeSecondsWindowDetectRunning = Integer.parseInt(config.fields.sensors.get(0).timeOutStop);
        _minimunPulsesToDetectRunning = Integer.parseInt(config.fields.sensors.get(0).pulsesToDetectRunning);
        System.out.print("pulsesToDetectRunning: "+_minimunPulsesToDetectRunning);
        // These window values are fixed at 300 seconds and are not read from the configuration.
        _secondsWindowEventTime = 300;
        _secondsBeforeSend = 300;
        _typeEntry = config.fields.sensors.get(0).typeEntry;
        _multiplierFactorSensor1 = Integer.parseInt(config.fields.sensors.get(0).multiplierFactorSensor);
        _multiplierFactorSensor2 = Integer.parseInt(config.fields.sensors.get(1).multiplierFactorSensor);
        _multiplierFactorSensor3 = Integer.parseInt(config.fields.sensors.get(2).multiplierFactorSensor);
        _multiplierFactorSensor4 = Integer.parseInt(config.fields.sensors.get(3).multiplierFactorSensor);
        String RootTopic = config.fields.RootTopic.value;
        // Rebuilt now because the instance created at class load used the default windows.
        _stopDetector = new StopDetector(_timeSecondsWindowDetectStop, _timeSecondsWindowDetectRunning, _minimunPulsesToDetectRunning);
        // Must be created before DeleteHistoricalFilesSended, which reads the last cleaning time
        // from it.
        offlinestore = new OfflineStore(_localStorageDirectory);
        DeleteHistoricalFilesSended(Instant.now(), _daysToDeleteHistoricalData);
        mqttaws = new MqttManagerAWS(mqttBroker, DeviceID, _localStorageDirectory, RootTopic, DeviceID);
        report = new ReportManager();
        //check if running command is -pub:reset   
        if (args != null) {
            if (args.length >= 1) {
                // When started with "-pub:reset" as the first argument and already connected, a
                // confirmation message is published.
                if (args[0].equals("-pub:reset")) {
                    if (mqttaws.mqttClient.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED) {
                        mqttaws.sendCommandResultMessage("Successfully restarted MQQT AWS");
                    }
                }
            }
        }
        // Restores the running totals so that counts continue across restarts instead of starting
        // again from zero.
        SetAccumulatePulsesValue();
        System.out.println("accum 1: " + _realTimeAccumulatePulse1);
        System.out.println("accum 2: " + _realTimeAccumulatePulse2);
        System.out.println("accum 3: " + _realTimeAccumulatePulse3);
        System.out.println("accum 4: " + _realTimeAccumulatePulse4);
    }
    /**
     * Holds the loop time of the last historical replay; it is null until the first call sets it.
     */
    public static Instant _lastTimeHistorical=null;
    /**
     * The first call only records the time. Later calls run once at least 90 seconds of loop time
     * have passed; at 5 s per iteration this is about every 18 iterations.
     */
    private static void sendHitoricalDataFiles() throws MqttException, Exception {
        try {
            if(_lastTimeHistorical==null){
                _lastTimeHistorical = CountCurrentLoopDateTime;
            }
            
            Duration difference = Duration.between(_lastTimeHistorical, CountCurrentLoopDateTime);
            if(difference.getSeconds()<90) {
                return;
            }
            // The reference time is updated before sending, so a failed batch still waits a full
            // 90 seconds before the next try.
            _lastTimeHistorical = CountCurrentLoopDateTime;
            long countHistory = offlinestore.CountHistoricalFile();
            // Caps the batch at five files: 12 stored files give a batch of 5, and 3 stored files
            // give a batch of 3.
            long totaltoSend = countHistory>=5?5:countHistory;
            List<String> historicalFiles = offlinestore.getListOfOldestFiles(totaltoSend);
            if (historicalFiles == null) {
                return;
            }
            for (int i = 0; i < historicalFiles.size(); i++) {
                File fileToRead = new File(historicalFiles.get(i));
                // Missing paths and directories are skipped without stopping the batch.
                if (!fileToRead.exists() || fileToRead.isDirectory()) {
                    continue;
                }
                byte[] historicalFileBuff = Files.readAllBytes(fileToRead.toPath());
                String _historicalDataToSend = new String(historicalFileBuff);
                if (historicalFiles.get(i)==null || historicalFiles.get(i)=="") {
                    break;
                }                
                // A dropped connection ends the batch; the files not yet sent stay in place and
                // are tried again in a later cycle.
                if (mqttaws.mqttClient.getConnectionStatus() != AWSIotConnectionStatus.CONNECTED) {
                    break;
                }              
                System.out.println("Sending historicalMessage: " + _historicalDataToSend);
                // Sends the raw JSON text together with the parsed DataToSend; malformed JSON
                // throws here and ends the batch through the generic catch.
                DataToSend data = new Gson().fromJson(_historicalDataToSend, DataToSend.class);
                mqttaws.sendHistoricDataMessage(_historicalDataToSend, data);
                // Moves the file only after the send returned without an exception, so a failed
                // send leaves it for a later cycle.
                offlinestore.MoveFilesSended(historicalFiles.get(i));
            }
        } catch (MqttException e) {
            // A lost connection is logged apart from other MQTT failures.
            if (e.getReasonCode() == MqttException.REASON_CODE_CONNECTION_LOST) {
                LogRegister.save(21, "Connection was lost while sendind historical message. " + e.getMessage(), GesplineIotClientMain.class);
            } else {
                LogRegister.save(22, e, GesplineIotClientMain.class);
            }
            e.printStackTrace();
        } catch (Exception e) {
            // Failures other than MQTT errors, such as file reads or JSON parsing, are logged with
            // code 20.
            LogRegister.save(20, e, GesplineIotClientMain.class);
            e.printStackTrace();
        }

    }

    /**
     * Saves the last record's totals to accPulsesFiveMin.ctn, stamps the whole batch with
     * timeSaved, then for each record saves it to the report and either publishes it or stores it
     * offline.
     */
    private static void sendDataToMqttBroker(List<DataToSend> data, Instant timeSaved) {

        if (data == null) {
            return;
        }
        if (data.size() <= 0) {
            return;
        }
        try {
            AccumulatePulses accumPulsesObjetc=new AccumulatePulses();
            // The last merged record supplies the totals kept as the fallback that
            // SetAccumulatePulsesValue reads at startup.
            DataToSend lastRegister = data.get(data.size() - 1);
            accumPulsesObjetc.accumulatePulse1=lastRegister.accumPulse1;
            accumPulsesObjetc.accumulatePulse2=lastRegister.accumPulse2;
            accumPulsesObjetc.accumulatePulse3=lastRegister.accumPulse3;
            accumPulsesObjetc.accumulatePulse4=lastRegister.accumPulse4;
            Utils.SaveAccumPulsesInFile(_localStorageDirectory, accumPulsesObjetc, "accPulsesFiveMin.ctn");
            data = Utils.setTimeSaved(data, timeSaved);
            for (DataToSend singleReg : data) {
                Gson gson = new Gson();
                String stringjson = gson.toJson(singleReg);

                    // Each record has its own try block, so one failed record is written to the
                    // offline store without stopping the rest of the batch.
                    try {
                        report.saveData(singleReg);
                        // The connection is checked for each record, so a batch split by a
                        // disconnect is part published and part stored offline.
                        if (mqttaws.mqttClient.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED) {
                            mqttaws.sendDataMessage(stringjson, singleReg);
                            System.out.println("Sending message to Data AWS : " + stringjson);
                        } else {
                            offlinestore.saveDataInFile(stringjson, timeSaved, singleReg.uID);
                            if(debugModeFalg){
                                String debugstring = singleReg.toString() + "\r\n";
                                // The debug log path is fixed relative to the working directory
                                // and does not follow _localStorageDirectory.
                                Path path2 = Paths.get("./localstorage/BulkDataDebug.txt");
                                Files.write(path2, debugstring.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            }

                        }
                    } catch (Exception e) {
                        offlinestore.saveDataInFile(stringjson, timeSaved, singleReg.uID);
                        LogRegister.save(10, e, GesplineIotClientMain.class);
                        e.printStackTrace();
                    }

            }

        } catch (Exception e) {
            // Catches failures from saving totals or stamping times; in that case no record of the
            // batch is sent or stored.
            LogRegister.save(10, e, GesplineIotClientMain.class);
            e.printStackTrace();
        }
    }
    /**
     * Built with the default 300-second window at class load.
     */
    public static checkStreamingUniqueModule _shortAndMergeTimeFrameCheck = new checkStreamingUniqueModule(_secondsBeforeSend);
    /**
     * Holds the loop time of the last merge; it is null until the first call sets it.
     */
    public static Instant _lastFramTime = null;

    /**
     * The first call only sets the reference, so the first merge comes one full window later: from
     * a start at 10:00:03 with a 300 s window, it runs on the first iteration at or after
     * 10:05:03.
     */
    private static List<DataToSend> sortAndMergeEvents(Instant actualTime) {
        if (_lastFramTime == null) {
            _lastFramTime = actualTime;
        }
        List<DataToSend> DataReadyToSend = new ArrayList<DataToSend>();
        Duration difference = Duration.between(_lastFramTime, actualTime);
        if (difference.getSeconds() >= _secondsBeforeSend) {
            // Stop events are moved into the marker log and sorted by eventDateTime, so the merge
            // sees one time-ordered list.
            timeEventsLog.addAll(_stopsEventsList);
            _stopsEventsList.clear();//reset the array avoiding re sending data

            timeEventsLog.sort((a, b) -> a.eventDateTime.compareTo(b.eventDateTime));

            System.out.println(" ***  Sort and merge Process Init  *** ");
            System.out.println(" ***  Sort and merge. time Events Log data Size: " + timeEventsLog.size() + " *** ");
            System.out.println(" ***  Sort and merge. Pulses List data Size: " + pulsesList.size() + " *** ");
            Gson gson = new Gson();
            String stringjson = gson.toJson(timeEventsLog);
            System.out.println("Data TimeEventLog: " + stringjson);
            System.out.println("LastFramEvent: " + _lastFramTime + " actualTime: " + actualTime);
            // The merge receives the current running totals, so merged records can carry totals
            // that match the realtime messages.
            List<DataToSend> mergedData = Utils.MergeEventsAndPulses(timeEventsLog, pulsesList, DeviceID, _interfacesInfo,_realTimeAccumulatePulse1,_realTimeAccumulatePulse2,_realTimeAccumulatePulse3,_realTimeAccumulatePulse4);
            System.out.println(" ***  Sort and merge. merge data before cut: " + mergedData.size() + " *** ");
            stringjson = gson.toJson(mergedData);
            System.out.println(" **** Data mergedData: " + stringjson);
            stringjson = gson.toJson(pulsesList);
            System.out.println(" **** Data PulseList: " + stringjson);
            //CUT
            Utils.LeftTheLastOne(timeEventsLog, a -> a.eventDateTime);
            Instant pointToCut=timeEventsLog.get(0).eventDateTime;
            Utils.CutToBack(pointToCut, pulsesList, a -> a.pulsesTimestamp);
            DataReadyToSend=mergedData;
            // The reference moves to the actual loop time, not to an aligned boundary, so merge
            // times follow the loop's own timing.
            _lastFramTime = actualTime;//update the event frame 
            System.out.println(" ***  Sort and merge. merge data after cut: " + mergedData.size() + " *** ");
            System.out.println(" ***  Sort and merge. Pulses List data Size after cut: " + pulsesList.size() + " *** ");
            System.out.println(" ***  Sort and merge Process finished " + DataReadyToSend.size() + " *** ");

            return DataReadyToSend;
        }
        return DataReadyToSend;
    }

    /**
     * The first call adds a marker at the exact current time and sets the reference to the
     * boundary from Utils.getLastDivisibleInstant. Later calls add a marker stamped at the
     * boundary once a full window has passed since the last one.
     */
    private static DataToSend timeEventLogger() {
        DataToSend data = null;
        try {
            if (firstTimeEvnetLoggerLoop) {
                _lastFramTimeToLog = Utils.getLastDivisibleInstant(CountCurrentLoopDateTime, _secondsWindowEventTime);//minutes for logging
                data = new DataToSend(CountCurrentLoopDateTime, StatusEnum.UNKNOWN, EventTypeEnum.EVENTTIME);
                timeEventsLog.add(data);
                firstTimeEvnetLoggerLoop = false;
                System.out.print(data + "\n");
                return data;
            }

            Duration difference = Duration.between(_lastFramTimeToLog, CountCurrentLoopDateTime);
            if (difference.getSeconds() >= _secondsWindowEventTime) {
                Instant eventdatetime = Utils.getLastDivisibleInstant(CountCurrentLoopDateTime, _secondsWindowEventTime);//5 minutes for logging
                data = new DataToSend(eventdatetime, StatusEnum.UNKNOWN, EventTypeEnum.EVENTTIME);
                timeEventsLog.add(data);
                // Advancing to the boundary rather than the loop time keeps the following markers
                // aligned: if the helper returns 10:05:00 for a loop time of 10:05:02, the next
                // marker waits until 10:10:00.
                _lastFramTimeToLog = eventdatetime;
            }
        } catch (Exception ex) {
            // On failure the error is logged with code 21 and null is returned, so no marker is
            // added on that iteration.
            LogRegister.save(21, ex, GesplineIotClientMain.class);
        }
        return data;
    }

    /**
     * Follows the same steps as timeEventLogger, but uses its own flag, its own reference time,
     * its own window field and timeEventsLogHour.
     */
    private static DataToSend timeEventLoggerHour() {
        DataToSend data = null;
        try {
            if (firstTimeEvnetLoggerLoopHour) {
                _lastFramTimeToLogHour = Utils.getLastDivisibleInstant(CountCurrentLoopDateTime, _secondsWindowEventTimeHour);//minutes for logging
                data = new DataToSend(CountCurrentLoopDateTime, StatusEnum.UNKNOWN, EventTypeEnum.EVENTTIME);
                timeEventsLogHour.add(data);
                firstTimeEvnetLoggerLoopHour = false;
                System.out.print(data + "\n");
                return data;
            }

            Duration difference = Duration.between(_lastFramTimeToLogHour, CountCurrentLoopDateTime);
            if (difference.getSeconds() >= _secondsWindowEventTimeHour) {
                Instant eventdatetime = Utils.getLastDivisibleInstant(CountCurrentLoopDateTime, _secondsWindowEventTimeHour);//5 minutes for logging
                data = new DataToSend(eventdatetime, StatusEnum.UNKNOWN, EventTypeEnum.EVENTTIME);
                timeEventsLogHour.add(data);
                _lastFramTimeToLogHour = eventdatetime;
            }
        } catch (Exception ex) {
            LogRegister.save(21, ex, GesplineIotClientMain.class);
        }
        return data;
    }
    /**
     * Shared between logCounters, which sets it, and the main loop, which reads it right after the
     * call.
     */
    private static ArduinoPulses _actualLoopDiffPulses=null;
    /**
     * The result is cleared first so that an iteration with no new reading never passes on the
     * previous difference.
     */
    public static ArduinoPulses logCounters() throws IOException, I2CFactory.UnsupportedBusNumberException {
        _actualLoopDiffPulses = null;
        Duration timediff = Duration.between(CountLastLoopDateTime, CountCurrentLoopDateTime);

        // getSeconds truncates, so a gap of 0.9 s counts as 0 and no reading is taken; a gap from
        // 10:00:00.4 to 10:00:05.6 gives 5, and the reading is stamped 10:00:05.
        if (timediff.getSeconds() >= 1) {
            ArduinoPulses ActualPulses = new ArduinoPulses(CountCurrentLoopDateTime.truncatedTo(ChronoUnit.SECONDS));
            ActualPulses = Utils.SetPulses(ActualPulses, device, debugModeFalg);
            // On a CRC failure the baseline and its time are kept, so the next good reading's
            // difference covers both intervals.
            if (ActualPulses.CRCVerificationOk) {
                _actualLoopDiffPulses = Utils.pulsesDiff(lastLoopPulses, ActualPulses);
                System.out.print("Log Counter Data: " + _actualLoopDiffPulses.toString() + "\n");
                pulsesList.add(_actualLoopDiffPulses);
                CountLastLoopDateTime = CountCurrentLoopDateTime;
                lastLoopPulses = ActualPulses;

            } else {
                System.out.println("Error CRC, pulses are not Setting !!!");
            }
        }
        return _actualLoopDiffPulses;
    }

    /**
     * Does nothing for null pulses. Otherwise it adds the difference to the running totals, saves
     * them to accPulses.ctn, and publishes only when connected; a message that is not sent is not
     * queued.
     */
    private static void sendDataToRealTime(ArduinoPulses actualpulses, Instant timeSaved, StatusEnum state, UUID actualStatusUID) {
        //This send the message to the RealTime Cloud service
        if (actualpulses != null) {
            try {
                DataRealTime registertosend = new DataRealTime();
                registertosend.deviceUID = DeviceID;
                registertosend.count1 = actualpulses.Pulse1;
                registertosend.count2 = actualpulses.Pulse2;
                registertosend.count3 = actualpulses.Pulse3;
                registertosend.pulse1 = actualpulses.Pulse1;
                registertosend.pulse2 = actualpulses.Pulse2;
                registertosend.pulse3 = actualpulses.Pulse3;
                registertosend.eventDateTime = timeSaved;
                registertosend.status = state;
                registertosend.actualStatusUID = actualStatusUID.toString();
                // The totals grow even while disconnected: a total of 1000 plus a Pulse1
                // difference of 7 gives 1007 whether or not the message is sent.
                _realTimeAccumulatePulse1=_realTimeAccumulatePulse1+actualpulses.Pulse1;
                _realTimeAccumulatePulse2=_realTimeAccumulatePulse2+actualpulses.Pulse2;
                _realTimeAccumulatePulse3=_realTimeAccumulatePulse3+actualpulses.Pulse3;
                _realTimeAccumulatePulse4=_realTimeAccumulatePulse4+actualpulses.Pulse4;
                registertosend.accumPulse1=_realTimeAccumulatePulse1;
                registertosend.accumPulse2=_realTimeAccumulatePulse2;
                registertosend.accumPulse3=_realTimeAccumulatePulse3;
                registertosend.accumPulse4=_realTimeAccumulatePulse4;
                AccumulatePulses accumPulsesObjetc=new AccumulatePulses();
                accumPulsesObjetc.accumulatePulse1=registertosend.accumPulse1;
                accumPulsesObjetc.accumulatePulse2=registertosend.accumPulse2;
                accumPulsesObjetc.accumulatePulse3=registertosend.accumPulse3;
                accumPulsesObjetc.accumulatePulse4=registertosend.accumPulse4;
                // ZoneOffset.toString gives "Z" for UTC and forms such as "+02:00" otherwise.
                registertosend.GTM = ZonedDateTime.now().getOffset().toString();
                Utils.SaveAccumPulsesInFile(_localStorageDirectory, accumPulsesObjetc, "accPulses.ctn");
                Gson gson = new Gson();
                String stringjson = gson.toJson(registertosend);
                if (mqttaws.mqttClient.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED) {
                    System.out.println("Sending message to RealTime AWS : " + stringjson);
                    mqttaws.sendRealTimeMessage(stringjson);

                }
            } catch (MqttException e) {
                // Only a lost connection is logged, with code 11; other MQTT errors are printed
                // but not logged.
                if (e.getReasonCode() == MqttException.REASON_CODE_CONNECTION_LOST) {
                    LogRegister.save(11, "Connection was lost while sendind a message.", GesplineIotClientMain.class);
                }
                e.printStackTrace();
            } catch (Exception e) {
                LogRegister.save(10, e, GesplineIotClientMain.class);
                e.printStackTrace();
            }
        }
    }

    private static void GetInterfacesInfo() throws UnknownHostException {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            String dataInterfaces = "";
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface network = networkInterfaces.nextElement();
                dataInterfaces = dataInterfaces + network.getDisplayName();
                byte[] mac = network.getHardwareAddress();
                Enumeration<InetAddress> inetAddress = network.getInetAddresses();
                InetAddress currentAddress = inetAddress.hasMoreElements() ? inetAddress.nextElement() : null;
                // The first address is used unless it is IPv6, in which case the next one, if
                // any, is taken. An interface with no address gets "noIP".
                if (currentAddress == null) {
                    dataInterfaces = dataInterfaces + "noIP:";
                } else if (!(currentAddress instanceof Inet6Address)) {
                    dataInterfaces = dataInterfaces + currentAddress.toString() + ":";
                } else {
                    currentAddress = inetAddress.hasMoreElements() ? inetAddress.nextElement() : currentAddress;
                    dataInterfaces = dataInterfaces + currentAddress.toString() + ":";
                }
                if (mac == null) {
                    dataInterfaces = dataInterfaces + "noMAC";
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // Formatting a negative byte with %02X gives its two unsigned hex digits,
                        // so -1 prints as "FF".
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                    }
                    dataInterfaces = dataInterfaces + sb.toString() + "# ";
                }

            }
            _interfacesInfo = dataInterfaces;
        } catch (Exception e) {
            // On failure the error is logged with code 21, and _interfacesInfo keeps its previous
            // value.
            LogRegister.save(21, e, GesplineIotClientMain.class);
        }

    }

    /**
     * Called only at startup; it deletes sent files once the stored last-cleaning time is the
     * given number of days old, then records the current time.
     */
    private static void DeleteHistoricalFilesSended(Instant currentTime, int daysToDeleteHistoricalData) throws URISyntaxException, IOException {
        Instant lastCleaningDateTime = offlinestore.ReadLatestCleaning();
        Duration res = Duration.between(lastCleaningDateTime, currentTime);
        // toDays truncates, so 29 days and 23 hours counts as 29, and no cleaning happens under a
        // 30-day limit.
        if (res.toDays() >= daysToDeleteHistoricalData) {
            offlinestore.DeleteHistoricalFileSended();
            offlinestore.WriteLatestCleaning(currentTime);
        }
    }
    
    /**
     * Prefers accPulses.ctn, written after every reading, falls back to accPulsesFiveMin.ctn,
     * written at each publish, and starts from zeros when neither can be read.
     */
    private static void SetAccumulatePulsesValue() throws JsonSyntaxException, IOException{
        long [] accumPulsesArray = Utils.GetAccumPulsesFromFile(_localStorageDirectory,"accPulses.ctn");
        if(accumPulsesArray==null){
            accumPulsesArray = Utils.GetAccumPulsesFromFile(_localStorageDirectory,"accPulsesFiveMin.ctn");
        }
        if(accumPulsesArray==null){
           // A missing file gives four zero totals; any array that is returned must have at least
           // four elements.
           accumPulsesArray = new long[4];
        }        
        _realTimeAccumulatePulse1=accumPulsesArray[0];
        _realTimeAccumulatePulse2=accumPulsesArray[1];
        _realTimeAccumulatePulse3=accumPulsesArray[2];
        _realTimeAccumulatePulse4=accumPulsesArray[3];
        // The same totals are copied into Utils so that merged records continue from the restored
        // values.
        Utils._timeEventsLogAccumulatePulse1=_realTimeAccumulatePulse1;
        Utils._timeEventsLogAccumulatePulse2=_realTimeAccumulatePulse2;
        Utils._timeEventsLogAccumulatePulse3=_realTimeAccumulatePulse3;
        Utils._timeEventsLogAccumulatePulse4=_realTimeAccumulatePulse4;
    }

}
