/*
 * Converts history entries to CSV rows and back, with one row per entry and six columns in a fixed
 * order: order number, migration name, applied time, author, description and jmigrate version.
 * Writing maps each entry to strings and hands them to CsvFormatter. Reading parses with CsvParser
 * and rebuilds each entry from the same column positions.
 */
package de.syrotor.jmigrate.file;

import de.syrotor.jmigrate.HistoryEntry;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Model to CSV and back converter.
 */
class FileHistoryConverter {

    /**
     * Applied times are written and read with the same ISO local date-time format, so they
     * round-trip without a zone.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final CsvFormatter csvFormatter = new CsvFormatter();
    private final CsvParser csvParser = new CsvParser();

    public String toCsvFormat(Collection<HistoryEntry> history) {
        List<List<String>> values = history.stream()
                .map(this::createRawValuesFromHistoryEntry)
                .collect(Collectors.toList());
        return csvFormatter.formatCsv(values);
    }

    private List<String> createRawValuesFromHistoryEntry(HistoryEntry entry) {
        String order = entry.getOrder() + "";
        String appliedAt = entry.getAppliedAt().format(dateTimeFormatter);
        return Arrays.asList(
                order,
                entry.getMigrationName(),
                appliedAt,
                entry.getAuthor(),
                entry.getDescription(),
                entry.getJmigrateVersion());
    }

    public List<HistoryEntry> fromCsvFormat(String csv) {
        List<List<String>> values = csvParser.parse(csv);
        return values.stream()
                .map(this::createHistoryEntryFromRawValues)
                .collect(Collectors.toList());
    }

    /**
     * Columns are read by index, so a row with fewer than six values fails with an
     * IndexOutOfBoundsException.
     */
    private HistoryEntry createHistoryEntryFromRawValues(List<String> values) {
        int order = parseOrder(values.get(0));
        LocalDateTime appliedAt = LocalDateTime.parse(values.get(2), dateTimeFormatter);
        return new HistoryEntry(
                order,
                values.get(1),
                appliedAt,
                values.get(3),
                values.get(4),
                values.get(5));
    }

    private int parseOrder(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A non-numeric order such as x is rethrown with the NumberFormatException as its
            // cause.
            throw new FileHistoryException("Expected order number but found " + text, e);
        }
    }

}
