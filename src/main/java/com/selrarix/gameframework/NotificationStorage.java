/*
 * Keeps a process-wide map of notifications keyed by id, each tagged with a semantic group and a
 * priority that records update order. The static entry points create the shared instance on first
 * use and then delegate to its private methods. Reads sort entries newest first and drop older
 * entries that share a non-zero semantic; the result is then joined with newlines or counted.
 * getNotificationIdForSemantic scans the same raw map to choose a request code for a group.
 */
package com.selrarix.gameframework;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationStorage {

    private class NotificationData {
        private int m_priority;
        private int m_semantic;
        private String m_text;

        NotificationData(int priority, int semantic, String text) {
            m_priority = priority;
            m_semantic = semantic;
            m_text = text;
        }

        int getPriority() {
            return m_priority;
        }

        int getSemantic() {
            return m_semantic;
        }

        String getText() {
            return m_text;
        }
    }

    /**
     * Assigned by the constructor, so any new instance replaces the shared one; each static method
     * creates it when it is still null.
     */
    protected static NotificationStorage s_instance = null;
    /**
     * Keyed by notification id, so updating an existing id replaces its text, semantic and
     * priority in place.
     */
    private HashMap<Integer, NotificationData> m_entries;
    private int m_nextPriority = 0;

    NotificationStorage() {
        s_instance = this;
        m_entries = new HashMap<>();
    }

    static public void updateNotification(int id, int semantic, String text) {
        if (s_instance == null) {
            s_instance = new NotificationStorage();
        }
        s_instance.setNotificationData(id, semantic, text);
    }
    static public void clearAllNotifications() {
        if (s_instance == null) {
            s_instance = new NotificationStorage();
        }
        s_instance.clear();
    }
    static public String getConcatenatedNotifications() {
        if (s_instance == null) {
            s_instance = new NotificationStorage();
        }
        return s_instance.getNotifications();
    }
    static public int getNumberOfNotifications() {
        if (s_instance == null) {
            s_instance = new NotificationStorage();
        }
        return s_instance.getNotificationCount();
    }
    /**
     * Sets the counter to 1 for the caller's own id, then adds one for every other id in the same
     * semantic. It returns the oldest of those other ids, meaning the one with the lowest
     * priority. Example: 5 (semantic 2, priority 0) and 7 (semantic 2, priority 3), called with id
     * 9 and semantic 2, give a count of 3 and return 5.
     */
    static public int getNotificationIdForSemantic(AtomicInteger numNotificationsForSemantic, int id, int semantic) {

        if (s_instance == null) {
            s_instance = new NotificationStorage();
        }
        HashMap<Integer, NotificationData> entries = s_instance.getEntries();
        numNotificationsForSemantic.set(1);

        int requestCode = id;
        // -1 marks that nothing has been chosen yet; real priorities start at 0, so it never
        // matches one.
        int notificationPriority = -1;
        // Semantic 0 means the entry is in no group: the count stays 1 and id is returned
        // unchanged.
        if (semantic != 0) {
            for (Map.Entry<Integer, NotificationData> entry : entries.entrySet()) {
                if (entry.getValue().getSemantic() == semantic) {
                    // The Integer key is unboxed here, so this compares values, not references.
                    if (entry.getKey() != id) {
                        numNotificationsForSemantic.incrementAndGet();
                        if (entry.getValue().getPriority() < notificationPriority || notificationPriority == -1) {
                            notificationPriority = entry.getValue().getPriority();
                            requestCode = entry.getKey();
                        }
                    }
                }
            }
        }
        return requestCode;
    }

    private HashMap<Integer, NotificationData> getEntries() {
        return m_entries;
    }

    private void setNotificationData(int id, int semantic, String text) {
        // Priority counts every update, so later entries rank higher and never tie. Example: A=0,
        // B=1; re-put B gives 2; a new C gets 3.
        m_entries.put(id, new NotificationData(m_nextPriority++,  semantic, text));
    }

    private void clear() {
        m_entries.clear();
    }

    private Vector<NotificationData> getPreprocessedNotifications() {
        Vector<NotificationData> sortedEntries = new Vector<>();
        Iterator<Map.Entry<Integer, NotificationData>> it = m_entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, NotificationData> entry = it.next();
            sortedEntries.add(entry.getValue());
        }

        Collections.sort(sortedEntries, new Comparator<NotificationData>() {
            @Override
            public int compare(NotificationData n1, NotificationData n2) {
                // Descending order puts the newest entries first. Priorities come from a counter
                // and are never negative, so the subtraction cannot overflow.
                return n2.getPriority() - n1.getPriority();
            }
        });

        // keep only the first entry of each non-zero semantic
        HashSet<Integer> seenSemantics = new HashSet<>();
        Iterator<NotificationData> sortedIt = sortedEntries.iterator();
        while (sortedIt.hasNext()) {
            NotificationData notificationData = sortedIt.next();
            int semantic = notificationData.getSemantic();

            // Entries with semantic 0 are always kept. Example: priorities 4 (semantic 1), 2
            // (semantic 1) and 3 (semantic 0) sort to 4, 3, 2 and keep 4 and 3.
            if (semantic != 0 && seenSemantics.contains(semantic)) {
                sortedIt.remove();
            } else {
                seenSemantics.add(semantic);
            }
        }

        return sortedEntries;
    }

    private String getNotifications() {
        Vector<NotificationData> preprocessedEntries = getPreprocessedNotifications();
        // An empty map yields an empty string, and no newline follows the last text.
        String notifications = "";
        for (int i = 0; i < preprocessedEntries.size(); ++i) {
            notifications = notifications + preprocessedEntries.get(i).getText();
            if (i != preprocessedEntries.size() - 1) {
                notifications = notifications + "\n";
            }
        }
        return notifications;
    }
    private int getNotificationCount() {
        // Uses the same filtering as the concatenated text, so the count equals its number of
        // entries.
        return getPreprocessedNotifications().size();
    }
}
