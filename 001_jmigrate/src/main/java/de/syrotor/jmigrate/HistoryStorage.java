package de.syrotor.jmigrate;

import java.util.List;

/**
 * Interface to read and write the history of applied migrations.
 */
public interface HistoryStorage {

    /**
     * Returns the history of applied migrations
     * @return applied migrations
     */
    List<HistoryEntry> loadHistory();

    /**
     * Stores the passed history entries as an addition to the already stored migrations
     * @param entries the history entries
     */
    void pushHistory(List<HistoryEntry> entries);

    /**
     * Removes the passed history entries from the already stored migrations
     * @param entries the history entries
     */
    void popHistory(List<HistoryEntry> entries);

}
