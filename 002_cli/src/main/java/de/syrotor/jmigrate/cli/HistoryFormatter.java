/*
 * Renders lists as plain-text tables: a header row of titles, a dashed separator line, then one
 * row per item. Columns are padded to the widest cell in that column and joined by " | ".
 * formatList turns each item into a String[] of cells through a converter and records each
 * column's maximum width as it goes. formatRows then writes every row using those widths, so all
 * widths must be known before any text is written.
 */
package de.syrotor.jmigrate.cli;

import de.syrotor.jmigrate.HistoryEntry;
import de.syrotor.jmigrate.Migration;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

class HistoryFormatter {

    String formatHistory(List<HistoryEntry> history) {
        String[] titles = new String[]{"order", "name", "applied at", "author", "description", "jmigrate"};
        return formatList(titles, history, this::convertHistoryEntry);
    }

    String formatMigrations(List<Migration> migrations) {
        String[] titles = new String[]{"name", "author", "description"};
        return formatList(titles, migrations, this::convertMigration);
    }

    /**
     * Each converted row must have no null cells and no more cells than titles. collectMaxChars
     * indexes maxChars by cell position and calls length() on every cell.
     */
    private <T> String formatList(String[] titles, List<T> list, Function<T, String[]> converter) {
        int[] maxChars = new int[titles.length];
        // Holds one more row than the list so that index 0 can hold the titles; two entries give
        // three rows.
        String[][] rows = new String[list.size() + 1][];

        rows[0] = titles;
        collectMaxChars(maxChars, titles);

        for (int i = 0; i < list.size(); i++) {
            String[] row = converter.apply(list.get(i));
            rows[i + 1] = row;
            collectMaxChars(maxChars, row);
        }

        return formatRows(maxChars, rows);
    }

    private void collectMaxChars(int[] maxChars, String[] row) {
        for (int j = 0; j < row.length; j++) {
            int length = row[j].length();
            if (length > maxChars[j]) {
                maxChars[j] = length;
            }
        }
    }

    private String[] convertHistoryEntry(HistoryEntry entry) {
        // The cells must follow the order of the titles in formatHistory. The order number becomes
        // text through string concatenation, and appliedAt is written in ISO-8601 local date-time
        // form.
        return new String[]{
            entry.getOrder() + "",
            entry.getMigrationName(),
            entry.getAppliedAt().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            entry.getAuthor(),
            entry.getDescription(),
            entry.getJmigrateVersion()
        };
    }

    private String[] convertMigration(Migration migration) {
        return new String[]{
            migration.getName(),
            migration.getAuthor(),
            migration.getDescription()
        };
    }

    /**
     * Widths {5, 4, 11} give 5 + 3 + 4 + 3 + 11 = 26 dashes, matching the length of a padded row.
     */
    private void appendSeparatorLine(StringBuilder result, int[] maxChars) {
        int sum = 0;
        for (int j = 0; j < maxChars.length; j++) {
            sum += maxChars[j];
            if (j < maxChars.length - 1) {
                // width of the " | " column separator
                sum += 3;
            }
        }
        char[] line = new char[sum];
        Arrays.fill(line, '-');
        result.append(line);
        result.append('\n');
    }

    private void appendValue(StringBuilder result, int maxChars, String v) {
        result.append(v);
        // Never negative, because maxChars[j] was taken over every cell in the column, including
        // this one. The last column is padded too, so rows may end in spaces.
        int spaceCount = maxChars - v.length();
        char[] spaces = new char[spaceCount];
        Arrays.fill(spaces, ' ');
        result.append(spaces);
    }

    private void appendRow(StringBuilder builder, int[] maxChars, String[] row) {
        for (int j = 0; j < row.length; j++) {
            appendValue(builder, maxChars[j], row[j]);
            if (j < row.length - 1) {
                builder.append(" | ");
            }
        }
        builder.append('\n');
    }

    private String formatRows(int[] maxChars, String[][] rows) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < rows.length; i++) {
            appendRow(result, maxChars, rows[i]);
            // The separator follows only the header row.
            if (i == 0) {
                appendSeparatorLine(result, maxChars);
            }
        }

        return result.toString();
    }

}
