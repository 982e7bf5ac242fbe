package de.syrotor.jmigrate.file;

import java.util.List;

/**
 * Converts strings to a CSV table, the inverse of CsvParser.
 */
class CsvFormatter {

    /**
     * Every row ends with a line feed, and an empty table gives an empty string. A value holding a
     * comma, a quote or a line break is quoted, with each quote doubled.
     */
    String formatCsv(List<List<String>> values) {
        StringBuilder csv = new StringBuilder();
        for (List<String> row : values) {
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) {
                    csv.append(',');
                }
                csv.append(formatValue(row.get(i)));
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private String formatValue(String value) {
        if (value.chars().noneMatch(c -> ",\"\r\n".indexOf(c) != -1)) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

}
