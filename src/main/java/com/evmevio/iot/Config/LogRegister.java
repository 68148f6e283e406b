/*
 * Prints each log line to standard output and appends it to log/log.txt under the working
 * directory, creating the folder when needed; a line holds the time, the numeric code and the
 * caller's class name.
 */
package com.evmevio.iot.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public class LogRegister {

    public static Path logFile = Paths.get("log", "log.txt");

    public static void save(int code, String message, Class<?> source) {
        String line = Instant.now() + " [" + code + "] " + source.getName() + ": " + message;
        System.out.println(line);
        try {
            Files.createDirectories(logFile.getParent());
            Files.write(logFile, (line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write is printed instead of thrown, so the caller carries on.
            System.out.println("Log file not written: " + e);
        }
    }

    public static void save(int code, Exception ex, Class<?> source) {
        save(code, ex.toString(), source);
    }
}
