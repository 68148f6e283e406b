package com.evmevio.iot;

import static org.junit.Assert.fail;

import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotTopic;
import com.evmevio.iot.Mqtt.MqttManagerAWS;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-ins and the program as the README does, and waits for what they print or publish. */
class TestSupport {

    static void startBroker(Path storageDirectory) throws Exception {
        if (new ProcessBuilder("bash", "stubs/broker.sh", storageDirectory.toString()).inheritIO().start().waitFor() != 0) {
            fail("stubs/broker.sh failed");
        }
    }

    /** A client of its own that writes "topic payload" lines of everything published for the device. */
    static MqttManagerAWS listen(Path storageDirectory, String clientId, String deviceId, StringBuffer output) throws Exception {
        MqttManagerAWS client = new MqttManagerAWS("localhost", clientId, storageDirectory + "/", "gespline", deviceId);
        client.mqttClient.subscribe(new AWSIotTopic("gespline/" + deviceId + "/#") {
            @Override
            public void onMessage(AWSIotMessage message) {
                output.append(message.getTopic()).append(' ').append(message.getStringPayload()).append('\n');
            }
        }, 5000);
        return client;
    }

    /** The stand-in start: the program behind the Arduino stand-in, in the given working directory. */
    static Process start(Path workingDirectory, StringBuffer output, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.time=ALL-UNNAMED", "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), "ArduinoStandIn"));
        command.addAll(Arrays.asList(args));
        Process program = new ProcessBuilder(command).directory(workingDirectory.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(program.getInputStream())).lines()
                .forEach(line -> output.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        return program;
    }

    /** Waits until the output holds a match of the pattern after position from; returns the match's end. */
    static int await(StringBuffer output, String regex, int from, int seconds) throws InterruptedException {
        Matcher matcher = Pattern.compile(regex).matcher("");
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (matcher.reset(output).find(from)) {
                return matcher.end();
            }
        }
        fail("Not seen within " + seconds + " s: " + regex + "\n" + output.substring(from));
        return -1;
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : GesplineIotClientMain.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
