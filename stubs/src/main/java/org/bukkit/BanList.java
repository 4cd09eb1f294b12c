// Stand-in for Bukkit's BanList: bans by player name or by address, each with a reason and an
// optional expiry; an expired ban no longer counts.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BanList {
    public enum Type { NAME, IP }

    public record Entry(String reason, Date expires, String source) {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(Locale.ROOT), new Entry(reason, expires, source));
    }

    /** The ban in force on the target, or null when there is none or it has expired. */
    public Entry getBanEntry(String target) {
        Entry entry = entries.get(target.toLowerCase(Locale.ROOT));
        return entry == null || entry.expires() != null && entry.expires().before(new Date()) ? null : entry;
    }

    /**
     * This stub returns its live map keyed by lowercased target; Bukkit's BanList returns a set of
     * BanEntry objects.
     */
    public Map<String, Entry> getEntries() {
        return entries;
    }
}
