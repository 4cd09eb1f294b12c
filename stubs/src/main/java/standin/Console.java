// Stand-in for a Minecraft server's host and console (no such server can be had here): loads the
// plug-in jars it is given, ticks 20 times a second and runs console lines on the tick thread,
// including lines that make named players act. Not a Minecraft server: it plays only the events and
// state that the plug-in uses.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    private final File root;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, LivingEntity> mobs = new HashMap<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private int addresses;

    /** A server whose plugins/ folder is under root, printing to out. */
    public Console(File root, PrintStream out) {
        this.root = root;
        server = new Server(out);
    }

    /** Starts a server in the working directory with the plug-in jars named, reading lines from standard input. */
    public static void main(String[] args) throws IOException {
        Console console = new Console(new File("."), System.out);
        for (String jar : args) {
            console.load(new File(jar));
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && console.running; ) {
                    console.submit(line);
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            if (console.running) {
                console.submit("stop");
            }
        });
        reader.setDaemon(true);
        reader.start();
        console.run();
    }

    /** Loads a plug-in jar (or classes folder) as a server does: plugin.yml's main class, its commands, onEnable. */
    public void load(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = descriptor.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        server.print("Enabling " + name + " v" + description.getString("version"));
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            ConfigurationSection commands = description.getConfigurationSection("commands");
            for (String command : commands == null ? List.<String>of() : commands.getKeys(false)) {
                server.registerCommand(new PluginCommand(command));
            }
            plugin.init(name, new File(root, "plugins/" + name), loader);
            plugins.add(plugin);
            // Only onEnable is called, with no onLoad before it as Bukkit does, and plug-ins are
            // enabled in the order their jars are given, since plugin.yml's depend and softdepend
            // are never read.
            plugin.onEnable();
        } catch (ReflectiveOperationException | RuntimeException e) {
            server.error("Could not enable " + name, e);
        }
    }

    /** The tick loop: console lines, then the scheduler, 20 times a second until stop. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            for (Runnable line; (line = queue.poll()) != null; ) {
                line.run();
            }
            server.tick();
            long sleep = start + 50 - System.currentTimeMillis();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs a console line on the tick thread and waits until it has run. */
    public void submit(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(() -> {
            try {
                execute(line);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(words[1], words.length > 2 ? words[2] : null);
                case "quit" -> quit(player(words[1]));
                case "op" -> server.getOfflinePlayer(words[1]).setOp(true);
                case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase()));
                case "run" -> runCommand(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "attack" -> attack(player(words[1]), words[2], words.length > 3 ? Double.parseDouble(words[3]) : 1);
                case "shoot" -> attack(new Projectile(words[1] + "'s arrow", player(words[1])), words[2],
                        words.length > 3 ? Double.parseDouble(words[3]) : 1);
                case "damage" -> hurt(new EntityDamageEvent(player(words[1]), Double.parseDouble(words[2])), words[1] + " takes damage");
                case "move" -> move(player(words[1]), location(words, 2));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]), location(words, 3));
                case "break" -> allowed(new BlockBreakEvent(new Block(location(words, 2)), player(words[1])),
                        words[1] + " breaks the block at " + location(words, 2));
                case "place" -> allowed(new BlockPlaceEvent(new Block(location(words, 2)), player(words[1])),
                        words[1] + " places a block at " + location(words, 2));
                case "drop" -> drop(player(words[1]), Integer.parseInt(words[2]));
                case "pickup" -> pickup(player(words[1]), new ItemStack(Material.valueOf(words[2].toUpperCase())));
                case "hunger" -> hunger(player(words[1]));
                case "die" -> die(player(words[1]));
                case "spawn" -> spawn(new LivingEntity(words[1], location(words, 2)));
                case "show" -> show(player(words[1]));
                case "bars" -> bars();
                case "bans" -> bans();
                default -> {
                    if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                        server.print("Unknown command: " + words[0] + " (see README for the console lines)");
                    }
                }
            }
        } catch (RuntimeException e) {
            server.error("Could not run '" + line.trim() + "'", e);
        }
    }

    private void stop() {
        // Plug-ins are disabled in the order they were loaded, while Bukkit's plugin manager
        // disables them in reverse order.
        for (JavaPlugin plugin : plugins) {
            server.print("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        running = false;
        server.print("Server stopped");
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Location location(String[] words, int from) {
        return new Location(server.getWorld("world"), Double.parseDouble(words[from]),
                Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    /** Calls the event and prints what was tried and whether a listener cancelled it; true when allowed. */
    private boolean allowed(Event event, String what) {
        server.getPluginManager().callEvent(event);
        server.print(what + (event.isCancelled() ? ": cancelled" : ""));
        return !event.isCancelled();
    }

    private void join(String name, String address) {
        Player player = server.getOfflinePlayer(name);
        if (player.isOnline()) {
            throw new IllegalArgumentException(name + " is online already");
        }
        if (address == null) {
            address = player.getAddress() != null ? player.getAddress().getHostString() : "127.0.0." + ++addresses;
        }
        // Bans are checked here before any event and end the join outright, whereas Bukkit reports
        // them through PlayerLoginEvent, which a listener can allow; no login event is fired at
        // all.
        BanList.Entry ban = server.getBanList(BanList.Type.NAME).getBanEntry(name);
        if (ban == null) {
            ban = server.getBanList(BanList.Type.IP).getBanEntry(address);
        }
        if (ban != null) {
            server.print(name + " cannot join, banned: " + (ban.reason() == null ? "Banned by an operator." : ban.reason()));
            return;
        }
        player.setAddress(new InetSocketAddress(address, 25565));
        player.setOnline(true);
        server.print(name + " joined the game from " + address);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        server.print(player.getName() + " left the game");
    }

    /** The player's command goes through PlayerCommandPreprocessEvent, then to its executor unless cancelled. */
    private void runCommand(Player player, String command) {
        String message = command.startsWith("/") ? command : "/" + command;
        if (allowed(new PlayerCommandPreprocessEvent(player, message), player.getName() + " runs " + message)
                && !server.dispatchCommand(player, message.substring(1))) {
            player.sendMessage("Unknown command.");
        }
    }

    private void attack(Entity attacker, String targetName, double damage) {
        Entity target = server.getPlayerExact(targetName) != null ? server.getPlayerExact(targetName) : mobs.get(targetName);
        if (target == null) {
            throw new IllegalArgumentException("no player or mob named " + targetName);
        }
        hurt(new EntityDamageByEntityEvent(attacker, target, damage), attacker.getName() + (attacker instanceof Projectile ? " hits " : " attacks ") + targetName);
    }

    private void hurt(EntityDamageEvent event, String what) {
        if (allowed(event, what)) {
            LivingEntity target = (LivingEntity) event.getEntity();
            // The event's damage is taken off whole, without the armor, enchantment or
            // invulnerability-tick reductions that Minecraft applies.
            target.setHealth(Math.max(0, target.getHealth() - event.getDamage()));
            server.print(target.getName() + " has " + target.getHealth() + " health");
            if (target.getHealth() == 0 && target instanceof Player player) {
                die(player);
            }
        }
    }

    private void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, to);
        if (allowed(event, player.getName() + " moves to " + to)) {
            player.teleport(event.getTo());
        }
    }

    /** A right click on the block at the location, holding the item in the slot. */
    private void click(Player player, int slot, Location location) {
        ItemStack item = player.getInventory().getContents().get(slot);
        allowed(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, new Block(location)),
                player.getName() + " right-clicks " + location + " with " + item);
    }

    private void drop(Player player, int slot) {
        List<ItemStack> contents = player.getInventory().getContents();
        if (allowed(new PlayerDropItemEvent(player), player.getName() + " drops " + contents.get(slot))) {
            // The stack is only removed from the list; no item entity appears in the world, while
            // Bukkit's PlayerDropItemEvent carries the spawned item.
            contents.remove(slot);
        }
    }

    private void pickup(Player player, ItemStack item) {
        if (allowed(new EntityPickupItemEvent(player), player.getName() + " picks up " + item)) {
            player.getInventory().addItem(item);
        }
    }

    private void hunger(Player player) {
        // The food level drops by one at once, whereas Minecraft first spends saturation and
        // lowers food only as exhaustion builds up.
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Math.max(0, player.getFoodLevel() - 1));
        if (allowed(event, player.getName() + " gets hungry")) {
            player.setFoodLevel(event.getFoodLevel());
        }
    }

    private void die(Player player) {
        PlayerDeathEvent event = server.getPluginManager().callEvent(
                new PlayerDeathEvent(player, new ArrayList<>(player.getInventory().getContents()), player.getName() + " died"));
        // The player is left at zero health with no respawn, and the drops are only printed, not
        // spawned in the world as Minecraft does.
        player.setHealth(0);
        if (event.getDeathMessage() != null) {
            server.broadcastMessage(event.getDeathMessage());
        }
        if (!event.getDrops().isEmpty()) {
            server.print(player.getName() + "'s items drop on the ground: " + event.getDrops());
        }
        if (!event.getKeepInventory()) {
            player.getInventory().getContents().clear();
        }
    }

    private void spawn(LivingEntity mob) {
        if (allowed(new CreatureSpawnEvent(mob), mob.getName() + " spawns at " + mob.getLocation())) {
            mobs.put(mob.getName(), mob);
        }
    }

    private void show(Player player) {
        List<String> unseen = server.getOnlinePlayers().stream().filter(other -> !player.canSee(other)).map(Player::getName).toList();
        server.print(player.getName() + ": health " + player.getHealth() + "/" + player.getMaxHealth()
                + ", food " + player.getFoodLevel() + ", saturation " + player.getSaturation()
                + ", flight " + player.getAllowFlight() + ", " + player.getGameMode() + " at " + player.getLocation()
                + ", inventory " + player.getInventory().getContents() + ", cannot see " + unseen);
    }

    /** The boss bars that someone sees. */
    private void bars() {
        for (BossBar bar : server.getBossBars()) {
            if (!bar.getPlayers().isEmpty()) {
                server.print("bar \"" + bar.getTitle() + "\" progress " + bar.getProgress() + " shown to "
                        + bar.getPlayers().stream().map(Player::getName).toList());
            }
        }
    }

    private void bans() {
        for (BanList.Type type : BanList.Type.values()) {
            server.getBanList(type).getEntries().forEach((target, ban) -> server.print(type + " ban " + target + ": "
                    + ban.reason() + (ban.expires() == null ? ", forever" : ", until " + ban.expires())));
        }
    }
}
