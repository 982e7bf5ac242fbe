package de.syrotor.jmigrate;

import java.time.LocalDateTime;

/**
 * Represents an entry in the migration history table.
 */
public class HistoryEntry {

    /**
     * Zero-based position in the applied sequence. MigrationModel sorts history by it, and
     * MigrateCommand continues numbering from the history size.
     */
    private int order;
    private String migrationName;
    /**
     * Local time with no zone, taken just after the migration ran.
     */
    private LocalDateTime appliedAt;
    private String author;
    /**
     * An empty string when the migration keeps the default getDescription.
     */
    private String description;
    /**
     * Read from LibraryInfo when the entry is created, so entries in one history may carry
     * different versions.
     */
    private String jmigrateVersion;

    /**
     * Constructs a new HistoryEntry
     * @param order is an incremental ID based on when the migration was applied
     * @param migrationName is the unique name of the migration
     * @param appliedAt the timestamp when the migration has been applied
     * @param author the author who implemented the migration
     * @param description an optional description of the migration
     * @param jmigrateVersion the version of jmigrate which applied the migration
     */
    public HistoryEntry(int order, String migrationName, LocalDateTime appliedAt, String author, String description, String jmigrateVersion) {
        // No validation is done here; values are stored as given.
        this.order = order;
        this.migrationName = migrationName;
        this.appliedAt = appliedAt;
        this.author = author;
        this.description = description;
        this.jmigrateVersion = jmigrateVersion;
    }

    public int getOrder() {
        return order;
    }

    public String getMigrationName() {
        return migrationName;
    }

    public LocalDateTime getAppliedAt() {
        return appliedAt;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getJmigrateVersion() {
        return jmigrateVersion;
    }

    @Override
    public String toString() {
        return "HistoryEntry{" +
                "order=" + order +
                ", migrationName='" + migrationName + '\'' +
                ", appliedAt=" + appliedAt +
                ", author='" + author + '\'' +
                ", description='" + description + '\'' +
                ", jmigrateVersion='" + jmigrateVersion + '\'' +
                '}';
    }

}
