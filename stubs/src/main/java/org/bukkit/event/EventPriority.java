// Stand-in for Bukkit's EventPriority: handlers run from the first of these to the last.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGHEST and MONITOR.
 */
public enum EventPriority { NORMAL, HIGH }
