/*
 * Keeps the migration history in a UTF-8 CSV file and guards each rewrite with a backup copy
 * beside it. Every operation first loads the file, creating an empty one if it is absent, and
 * refuses to run while a backup exists. Push and pop copy the file to the backup, rewrite the
 * whole file with the new entry list, and delete the backup only after the write succeeds. A
 * failed write therefore leaves the backup behind and blocks later calls until it is removed by
 * hand.
 */
package de.syrotor.jmigrate.file;

import de.syrotor.jmigrate.HistoryEntry;
import de.syrotor.jmigrate.HistoryStorage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * File representation of the migration history.
 */
public class FileHistoryStorage implements HistoryStorage {

    private static final Charset charset = StandardCharsets.UTF_8;

    private final FileHistoryConverter historyConverter = new FileHistoryConverter();

    private Path path;
    private Path backupPath;

    public FileHistoryStorage(Path filePath) {
        this.path = filePath.toAbsolutePath();
        // The backup is a sibling named after the file plus .bkp, so history.csv is backed up as
        // history.csv.bkp. It is resolved from the path as given, not from the absolute one.
        this.backupPath = filePath.resolveSibling(filePath.getFileName() + ".bkp");
    }

    public List<HistoryEntry> loadHistory() {
        verifyNoBackupExists();

        // A missing file counts as an empty history and is created with its parent directories, so
        // a later backup copy has a source.
        if (Files.notExists(path)) {
            try {
                Path parentPath = path.getParent();
                if (Files.notExists(parentPath)) {
                    Files.createDirectories(parentPath);
                }
                Files.createFile(path);
            } catch (IOException e) {
                throw new FileHistoryException("Could not create history file", e);
            }
            return new ArrayList<>();
        }

        try {
            byte[] bytes = Files.readAllBytes(path);
            String csv = new String(bytes, charset);
            return historyConverter.fromCsvFormat(csv);
        } catch (IOException e) {
            throw new FileHistoryException("Could not read history from file " + path, e);
        }
    }

    public void pushHistory(List<HistoryEntry> moreHistory) {
        List<HistoryEntry> oldHistory = loadHistory();
        verifyNoBackupExists();
        // Files.copy without options fails if the target exists, so a backup is never overwritten.
        createBackup();

        // New entries follow the stored ones in the order given.
        List<HistoryEntry> history = new ArrayList<>(oldHistory.size() + moreHistory.size());
        history.addAll(oldHistory);
        history.addAll(moreHistory);

        writeHistoryToFile(history);
        deleteBackup();
    }

    public void popHistory(List<HistoryEntry> lessHistory) {
        List<HistoryEntry> oldHistory = loadHistory();
        verifyNoBackupExists();

        // Keeps the file order for rewriting. These checks run before the backup is made, so a
        // duplicate or unknown order number leaves the file and no backup behind.
        Map<Integer, HistoryEntry> historyMap = new LinkedHashMap<>();
        oldHistory.forEach(entry -> {
            int order = entry.getOrder();
            if (historyMap.containsKey(order)) {
                throw new FileHistoryException("Found duplicate order number in history: " + order);
            }
            historyMap.put(order, entry);
        });

        // Entries are matched by order number alone. Naming the same order twice fails on the
        // second, since it was already removed.
        lessHistory.forEach(entry -> {
            int order = entry.getOrder();
            if (!historyMap.containsKey(order)) {
                throw new FileHistoryException("Could not find order number in history: " + order);
            }
            historyMap.remove(order);
        });
        // The map's values view keeps insertion order, so the remaining entries are written in
        // their original file order.
        Collection<HistoryEntry> newHistory = historyMap.values();

        createBackup();
        writeHistoryToFile(newHistory);
        deleteBackup();
    }

    private void writeHistoryToFile(Collection<HistoryEntry> history) {
        // The writer creates or truncates the file, so the whole history is rewritten rather than
        // appended.
        try (BufferedWriter writer = Files.newBufferedWriter(path, charset)) {
            String csv = historyConverter.toCsvFormat(history);
            writer.write(csv);
        } catch (IOException e) {
            throw new FileHistoryException("Could not append history to file " + path, e);
        }
    }

    private void verifyNoBackupExists() {
        if (existsBackup()) {
            throw new FileHistoryException("Please remove backup file to continue: " + backupPath);
        }
    }

    private boolean existsBackup() {
        return Files.exists(backupPath);
    }

    private void createBackup() {
        try {
            Files.copy(path, backupPath);
        } catch (IOException e) {
            throw new FileHistoryException("Could not create backup " + backupPath, e);
        }
    }

    private void deleteBackup() {
        try {
            Files.delete(backupPath);
        } catch (IOException e) {
            throw new FileHistoryException("Could not remove backup " + backupPath, e);
        }
    }

}
