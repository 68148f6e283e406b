/*
 * Reads config.json from the working directory into public fields with Gson in the constructor,
 * and prints them back as indented JSON. Every setting is held as a string, sensor numbers
 * included, so readers must parse them.
 */
package com.evmevio.iot.Config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ConfigurationManager {

    public ConfigFields fields;

    public ConfigurationManager() throws IOException {
        // A missing file throws IOException out of the constructor; keys absent from the JSON
        // leave their fields null.
        fields = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("config.json"))), ConfigFields.class);
    }

    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(fields);
    }

    public static class ConfigValue {
        public String value;
    }

    public static class SensorConfig {
        public String typeEntry;
        public String timeEnterStop;
        public String timeOutStop;
        public String pulsesToDetectRunning;
        public String multiplierFactorSensor;
    }

    public static class ConfigFields {
        public ConfigValue BrokerServer;
        public ConfigValue DeviceId;
        public ConfigValue storageDirectory;
        public ConfigValue RootTopic;
        public List<SensorConfig> sensors;
    }
}
