/*
 * Tests FileHistoryStorage on a CSV file in a not-yet-existing subdirectory. It checks that
 * entries round-trip through the file, including quoting and sub-second time, and that popping
 * matches by order. It also checks that an unknown order fails without touching the file, that a
 * leftover backup file blocks loading, and that malformed CSV reports the failing line.
 */
package de.syrotor.jmigrate.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syrotor.jmigrate.HistoryEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHistoryStorageTest {

    @TempDir
    Path directory;

    /**
     * Carries milliseconds, so the round trip must keep sub-second precision.
     */
    private final LocalDateTime appliedAt = LocalDateTime.of(2026, 12, 17, 8, 30, 15, 123000000);
    /**
     * A quote, a comma and a CRLF in the description force CSV quoting and escaping.
     */
    private final HistoryEntry first = new HistoryEntry(0, "a", appliedAt, "ann", "says \"hi\", then\r\nleaves", "1.0");
    private final HistoryEntry second = new HistoryEntry(1, "b", appliedAt, "", "", "1.0");
    private final HistoryEntry third = new HistoryEntry(2, "c", appliedAt, "bob", "plain", "1.1");

    private Path file() {
        // The sub directory does not exist when a test starts.
        return directory.resolve("sub/history.csv");
    }

    @Test
    void pushLoadAndPopKeepTheHistoryInTheFile() {
        FileHistoryStorage storage = new FileHistoryStorage(file());
        assertEquals(List.of(), storage.loadHistory());
        // Loading an absent history creates the file and its directory.
        assertTrue(Files.exists(file()));

        storage.pushHistory(List.of(first));
        storage.pushHistory(List.of(second, third));
        // A fresh storage reads what the first one wrote.
        assertEquals(describe(List.of(first, second, third)), describe(new FileHistoryStorage(file()).loadHistory()));

        // Only the order matches second, yet second is removed, so popping goes by order.
        storage.popHistory(List.of(new HistoryEntry(1, "other", appliedAt, "", "", "")));
        assertEquals(describe(List.of(first, third)), describe(storage.loadHistory()));
    }

    @Test
    void anUnknownOrderFailsLeavingTheHistoryAndALeftoverBackupBlocks() throws IOException {
        FileHistoryStorage storage = new FileHistoryStorage(file());
        storage.pushHistory(List.of(first));

        // Order 1 is not in the file, so the pop fails and the history stays as it was.
        assertThrows(FileHistoryException.class, () -> storage.popHistory(List.of(second)));
        assertEquals(describe(List.of(first)), describe(storage.loadHistory()));

        // A stray backup file next to the history makes loading fail.
        Files.copy(file(), directory.resolve("sub/history.csv.bkp"));
        assertThrows(FileHistoryException.class, storage::loadHistory);
    }

    @Test
    void malformedCsvFailsNamingTheLine() throws IOException {
        assertLoadFails("0,a,2026-12-17T08:30,x,y,1.0\n1,\"b,2026-12-17T08:30,x,y,1.0\n", "[line: 2,");
        assertLoadFails("0,a,2026-12-17T08:30,x,y,1.0\n1,b\n", "[line: 2,");
    }

    private void assertLoadFails(String csv, String expected) throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), csv);
        String message = assertThrows(FileHistoryException.class, new FileHistoryStorage(file())::loadHistory)
                .getMessage();
        assertTrue(message.contains(expected), message);
    }

    private static List<String> describe(List<HistoryEntry> entries) {
        return entries.stream().map(HistoryEntry::toString).collect(Collectors.toList());
    }

}
