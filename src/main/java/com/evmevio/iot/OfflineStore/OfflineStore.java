/*
 * Keeps one JSON file per unsent record in historical/ and hands back the oldest paths for
 * resending. Sent files are moved to sended/, which is emptied on request, and latestCleaning.txt
 * keeps the time of the last emptying.
 */
package com.evmevio.iot.OfflineStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Records not sent yet wait in historical/, sent ones in sended/ until the next cleaning. */
public class OfflineStore {

    private final Path historical;
    private final Path sended;
    private final Path latestCleaning;

    /**
     * Creates both folders if they are missing; existing ones are kept.
     */
    public OfflineStore(String storageDirectory) throws IOException {
        historical = Files.createDirectories(Paths.get(storageDirectory, "historical"));
        sended = Files.createDirectories(Paths.get(storageDirectory, "sended"));
        latestCleaning = Paths.get(storageDirectory, "latestCleaning.txt");
    }

    /**
     * Millis 42 give 000000000000042_<uID>.json, and a second save with the same time and uID
     * overwrites the first.
     */
    public void saveDataInFile(String json, Instant timeSaved, String uID) throws IOException {
        // Zero-padded epoch millis first, so that name order is save order.
        Files.write(historical.resolve(String.format("%015d_%s.json", timeSaved.toEpochMilli(), uID)), json.getBytes());
    }

    public long CountHistoricalFile() throws IOException {
        try (Stream<Path> files = Files.list(historical)) {
            return files.count();
        }
    }

    /**
     * Paths sort as strings and all share the folder prefix, so the order follows the padded time.
     * The first count files are the oldest, and a count of 0 gives an empty list.
     */
    public List<String> getListOfOldestFiles(long count) throws IOException {
        try (Stream<Path> files = Files.list(historical)) {
            return files.map(Path::toString).sorted().limit(count).collect(Collectors.toList());
        }
    }

    /**
     * A file of the same name already in sended/ is replaced.
     */
    public void MoveFilesSended(String file) throws IOException {
        Path path = Paths.get(file);
        Files.move(path, sended.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    public void DeleteHistoricalFileSended() throws IOException {
        try (Stream<Path> files = Files.list(sended)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
    }

    /**
     * With no file the epoch comes back, so the first cleaning check finds all days elapsed.
     */
    public Instant ReadLatestCleaning() throws IOException {
        if (!Files.exists(latestCleaning)) {
            return Instant.EPOCH;
        }
        // Expects ISO-8601 text as written by WriteLatestCleaning.
        return Instant.parse(new String(Files.readAllBytes(latestCleaning)).trim());
    }

    public void WriteLatestCleaning(Instant time) throws IOException {
        Files.write(latestCleaning, time.toString().getBytes());
    }
}
