// Stand-in for Bukkit's Server: the state of one running server (its world, players, commands, bans,
// boss bars and scheduled tasks). It prints what players and the console are sent. It is not a
// Minecraft server; standin.Console drives it.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    public Server(PrintStream out) {
        this.out = out;
        for (BanList.Type type : BanList.Type.values()) {
            banLists.put(type, new BanList());
        }
        Bukkit.setServer(this);
    }

    /** Prints a line on the console, colour codes left out. */
    public void print(String line) {
        out.println(line.replaceAll(ChatColor.COLOR_CHAR + ".", ""));
    }

    public void error(String what, Throwable cause) {
        out.println(what + ": " + cause);
        cause.printStackTrace(out);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        // Only the one world named "world" exists in this stub.
        return world.getName().equals(name) ? world : null;
    }

    /** The player of that name, known from an earlier join or new, online or not. */
    public Player getOfflinePlayer(String name) {
        // Creates and keeps a Player at 0 64 0 for a new name; Bukkit's getOfflinePlayer gives an
        // OfflinePlayer, not a Player.
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, new Location(world, 0, 64, 0)));
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** Sends the message to every online player and to the console. */
    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Color, style and flags are ignored here, unlike Bukkit, whose bar uses them.
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() {
        return bossBars;
    }

    public void banIP(String address) {
        banLists.get(BanList.Type.IP).addBan(address, null, null, null);
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs "name args..." as the sender; false when no plug-in has that command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only plug-in commands are known here, while Bukkit also dispatches built-in commands.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /**
     * This stub keeps tasks itself and runs them in tick, where Bukkit runs them through the
     * scheduler from getScheduler.
     */
    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    /** One server tick: runs every task that is due, and drops those that will not run again. */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            try {
                if (!task.tick(currentTick)) {
                    tasks.remove(task);
                }
            } catch (RuntimeException e) {
                error("A scheduled task threw", e);
            }
        }
    }
}
