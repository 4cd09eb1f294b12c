// Stand-in for Bukkit's Player: a player on the stand-in server. What the player is sent is printed
// with the player's name; an operator holds every permission.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends LivingEntity implements CommandSender {
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<Player> hiddenPlayers = new HashSet<>();
    private InetSocketAddress address;
    private boolean online;
    private boolean op;
    private boolean allowFlight;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;

    public Player(String name, Location location) {
        super(name, location);
        // The id an offline-mode server gives a name, the same on every start.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade and stay times are ignored; the title is only printed.
        Bukkit.getServer().print("[" + getName() + "] title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound is printed.
        Bukkit.getServer().print("[" + getName() + "] sound: " + sound);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission and answers by op alone; Bukkit also checks granted permissions
        // and defaults.
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void hidePlayer(Plugin plugin, Player player) {
        hiddenPlayers.add(player);
    }

    public void showPlayer(Plugin plugin, Player player) {
        hiddenPlayers.remove(player);
    }

    public boolean canSee(Player player) {
        return !hiddenPlayers.contains(player);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Brings a dead player back, with full health and food. */
        public void respawn() {
            // Restores health and food even for a living player and never moves them; Bukkit
            // respawns only a dead player.
            setHealth(getMaxHealth());
            setFoodLevel(20);
            setSaturation(5);
        }
    }
}
