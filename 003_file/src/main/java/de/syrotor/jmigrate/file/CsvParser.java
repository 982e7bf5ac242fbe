/*
 * Parses CSV text into a table of string rows using a state machine. Each state method reads from
 * a shared Context, may consume characters, and returns the next state, and parse loops until a
 * state returns null. Context holds the input, the cursor, the value and row being built, and the
 * finished table. Values are split on commas and may be double-quoted, with doubled quotes as
 * escapes; lines end in LF or CRLF. Every row must have as many values as the first, and errors
 * are raised as CsvException with the line, column and offset.
 */
package de.syrotor.jmigrate.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a CSV table to strings.
 */
public class CsvParser {

    /**
     * Rows come back in input order. Empty input yields an empty list, and a trailing line break
     * adds no empty row because parseStartOfLine stops at end of file.
     */
    List<List<String>> parse(String csv) {
        Context c = new Context(csv);
        Parser nextParser = this::parseStartOfLine;
        while (nextParser != null) {
            nextParser = nextParser.parse(c);
        }
        return c.table;
    }

    private Parser parseStartOfLine(Context c) {
        if (c.isEndOfFile()) {
            return null; // finished
        }
        return this::parseStartOfValue;
    }

    /**
     * Reached at a line start or right after a comma, so end of file here means a trailing comma:
     * "a," gives the row ["a", ""].
     */
    private Parser parseStartOfValue(Context c) {
        if (c.isEndOfFile()) {
            // empty value at the end of file
            c.addValueToRow();
            return this::parseEndOfLine;
        }

        if (c.current() == '"') {
            // value starts with a quote
            c.goToNext();
            return this::parseQuotedValue;
        }

        // value does not need to be quoted
        return this::parsePlainValue;
    }

    private Parser parsePlainValue(Context c) {
        if (c.isEndOfFile()) {
            // end of value and end of file
            c.addValueToRow();
            return this::parseEndOfLine;
        }

        final char current = c.current();

        if (current == ',') {
            // end of value
            c.addValueToRow();
            c.goToNext();
            return this::parseStartOfValue;
        }

        if ("\r\n".indexOf(current) != -1) {
            // end of value and end of line
            c.addValueToRow();
            return this::parseEndOfLine;
        }

        c.addCurrentToValue();
        c.goToNext();
        return this::parsePlainValue;
    }

    private Parser parseQuotedValue(Context c) {
        if (c.isEndOfFile()) {
            throw new CsvException("Expected end of value quote '\"' but found end of file", c);
        }

        // A quote followed by another quote is an escape: the first is skipped and the second is
        // stored, so "a""b" yields a"b. Any other quote closes the value.
        if (c.current() == '"') {
            // quote inside value must be escaped quote or end of value
            if (!c.hasNext() || c.next() != '"') {
                c.addValueToRow();
                c.goToNext();
                return this::parseSeparator;
            }
            c.goToNext(); // skip quoted quote
        }

        c.addCurrentToValue();
        c.goToNext();
        return this::parseQuotedValue;
    }

    /**
     * After a closing quote only a comma, a line break or end of file may follow; "a"b is rejected
     * at the b.
     */
    private Parser parseSeparator(Context c) {
        if (c.isEndOfFile()) {
            return this::parseEndOfLine;
        }

        switch (c.current()) {
            case '\n': // line feed
            case '\r': // carriage return
                return this::parseEndOfLine;
            case ',':
                c.goToNext();
                return this::parseStartOfValue;
            default:
                panicUnexpectedCharacter(c);
                return null;
        }
    }

    /**
     * Closes the row first, which also checks its column count, then consumes LF or CRLF. A lone
     * carriage return falls through to the error.
     */
    private Parser parseEndOfLine(Context c) {
        c.addRowToTable();

        if (c.isEndOfFile()) {
            return null;
        }

        switch (c.current()) {
            case '\n': // line feed
                c.goToNext();
                c.handleNextLine();
                return this::parseStartOfLine;
            case '\r': // carriage return
                if (c.hasNext() && c.next() == '\n') {
                    c.goToNext();
                    c.goToNext();
                    // handleNextLine runs after the cursor moves, so the column restarts at 1 on
                    // the new line.
                    c.handleNextLine();
                    return this::parseStartOfLine;
                }
            default:
                panicUnexpectedCharacter(c);
                return null;
        }
    }

    private void panicUnexpectedCharacter(Context c) {
        final String printable = getPrintableCharacter(c);
        throw new CsvException("Unexpected character " + printable, c);
    }

    /**
     * Control characters are shown as hex, so a tab becomes 0x9; others are quoted, as 'x'.
     */
    private String getPrintableCharacter(Context c) {
        final char current = c.current();
        if (Character.isISOControl(current)) {
            return "0x" + Integer.toHexString(current);
        } else {
            return "'" + current + "'";
        }
    }

    private interface Parser {
        Parser parse(Context context);
    }

    private static class Context {
        String csv;
        List<List<String>> table = new ArrayList<>();
        List<String> row = new ArrayList<>();
        String value = "";
        int position = 0;
        int columnCount;
        int line = 1;
        /**
         * One-based column on the current line, advanced with position by goToNext and reset by
         * handleNextLine.
         */
        int linePosition = 1;

        Context(String csv) {
            this.csv = csv;
        }

        boolean isEndOfFile() {
            return position >= csv.length();
        }

        char current() {
            return csv.charAt(position);
        }

        boolean hasNext() {
            return position + 1 < csv.length();
        }

        char next() {
            return csv.charAt(position + 1);
        }

        void goToNext() {
            position++;
            linePosition++;
        }

        void handleNextLine() {
            line++;
            linePosition = 1;
        }

        void addCurrentToValue() {
            value += current();
        }

        void addValueToRow() {
            row.add(value);
            value = "";
        }

        /**
         * The first finished row fixes columnCount, and each later row must match it, so three
         * header values followed by a row of two fails.
         */
        void addRowToTable() {
            if (table.isEmpty()) {
                columnCount = row.size();
            } else {
                if (row.size() != columnCount) {
                    throw new CsvException("Expected " + columnCount + " values, but found " + row.size(), this);
                }
            }
            table.add(row);
            row = new ArrayList<>();
        }
    }

    static class CsvException extends FileHistoryException {
        CsvException(String message, Context c) {
            super(message + " [line: " + c.line + ", row: " + c.linePosition + ", position: " + c.position + "]");
        }
    }

}
