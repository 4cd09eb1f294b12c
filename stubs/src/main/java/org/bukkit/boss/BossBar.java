// Stand-in for Bukkit's BossBar: a title and a progress shown to a set of players.
package org.bukkit.boss;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.entity.Player;

public class BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private double progress = 1;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
    }

    /**
     * Hands out the live set, so changes to it change the bar; Bukkit's getPlayers returns a List
     * instead.
     */
    public Set<Player> getPlayers() {
        return players;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0 and 1, not " + progress);
        }
        this.progress = progress;
    }
}
