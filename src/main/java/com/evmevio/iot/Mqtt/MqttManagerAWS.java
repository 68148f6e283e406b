/*
 * Builds an in-memory key store from the device's PEM certificate and private key, and opens one
 * MQTT connection with it. It then publishes JSON or text to subtopics under rootTopic/deviceId/.
 * Each send method is a single publish, and a failed publish reaches the caller as an exception.
 */
package com.evmevio.iot.Mqtt;

import com.amazonaws.services.iot.client.AWSIotException;
import com.amazonaws.services.iot.client.AWSIotMqttClient;
import com.evmevio.iot.Config.LogRegister;
import com.evmevio.iot.EventsObjects.DataToSend;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * AWS IoT client over mutual TLS (port 8883), authenticated with the device's certificate.pem.crt
 * and private.pem.key (PKCS#8) from the storage directory.
 */
public class MqttManagerAWS {

    /**
     * Protects the key entry in the in-memory store and is passed to the client so it can read the
     * entry back.
     */
    private static final String KEY_PASSWORD = "device";
    private static final long CONNECT_TIMEOUT_MS = 10000;

    public AWSIotMqttClient mqttClient;
    private final String topicPrefix;

    public MqttManagerAWS(String clientEndpoint, String clientId, String storageDirectory, String rootTopic, String deviceId) throws Exception {
        // Built once: root gespline and device testDevice give gespline/testDevice/, so command
        // results go to gespline/testDevice/command/result.
        topicPrefix = rootTopic + "/" + deviceId + "/";
        Certificate certificate;
        try (InputStream in = Files.newInputStream(Paths.get(storageDirectory, "certificate.pem.crt"))) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String keyPem = new String(Files.readAllBytes(Paths.get(storageDirectory, "private.pem.key")));
        // Removes the PEM BEGIN and END lines, and the MIME decoder skips the remaining line
        // breaks. The bytes left must be PKCS#8 for the next step.
        byte[] keyBytes = Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""));
        // The key algorithm is taken from the certificate's public key, so RSA and EC pairs both
        // load.
        PrivateKey privateKey = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before use; null creates it empty instead of reading a file.
        keyStore.load(null);
        keyStore.setKeyEntry("device", privateKey, KEY_PASSWORD.toCharArray(), new Certificate[]{certificate});
        mqttClient = new AWSIotMqttClient(clientEndpoint, clientId, keyStore, KEY_PASSWORD);
        // The program connects only here: the client retries for as long as it runs, and a failed
        // send throws (no SDK queue) so that the record is stored offline.
        mqttClient.setMaxConnectionRetries(Integer.MAX_VALUE);
        mqttClient.setMaxOfflineQueueSize(0);
        try {
            // A failed first attempt is logged with code 30, and the constructor still returns.
            mqttClient.connect(CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LogRegister.save(30, "Not connected to " + clientEndpoint + " yet, retrying in the background: " + e, MqttManagerAWS.class);
        }
    }

    public void sendRealTimeMessage(String json) throws AWSIotException, MqttException {
        mqttClient.publish(topicPrefix + "realtime", json);
    }

    public void sendDataMessage(String json, DataToSend data) throws AWSIotException, MqttException {
        mqttClient.publish(topicPrefix + "data", json);
    }

    public void sendHistoricDataMessage(String json, DataToSend data) throws AWSIotException, MqttException {
        mqttClient.publish(topicPrefix + "historical", json);
    }

    public void sendCommandResultMessage(String message) throws AWSIotException, MqttException {
        mqttClient.publish(topicPrefix + "command/result", message);
    }
}
