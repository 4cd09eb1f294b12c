/*
 * Runs a timed grace period on a Bukkit server during which PvP is blocked, along with personal
 * per-player grace timers, region and global protection flags, a one-time extra life and a delayed
 * deathban for players who die during grace. The shared period lives in graceActive, graceEndTime
 * and graceDurationSeconds. startGracePeriod sets these fields, a once-per-second timer refreshes
 * a shared boss bar and calls endGracePeriod when time runs out, and pause and resume shift the
 * end time. Personal timers live in playerGraceEndTimes, which joins fill and a separate
 * once-per-second task drains. Each protection handler first asks getRegionFlagValue for a claimed
 * cuboid in grace.yml, where true means blocked, and otherwise uses the global flag, where true
 * means allowed. Timer state, personal end times and extra-life use persist in config.yml, and
 * regions and global flags persist in grace.yml.
 */
package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The plugin registers itself both as the listener for every handler below and as the executor of
 * the grace command, so all state is shared through these instance fields on the server thread.
 */
public class GracePlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Stays true from the start of a period until endGracePeriod, including while the period is
     * paused.
     */
    private boolean graceActive = false;
    /**
     * Wall-clock end of the shared period in epoch milliseconds, or 0 when no period is running.
     */
    private long graceEndTime = 0;
    /**
     * Length of the running period in seconds; the boss bar divides the seconds left by this to
     * get its progress.
     */
    private long graceDurationSeconds = 300; // Default: 5 minutes
    private long autoStartDurationSeconds = 120; // Default: 2 minutes
    /**
     * The countdown task of the shared period, or null when none is scheduled; startGraceTimer and
     * cancelGraceTimer keep at most one alive.
     */
    private BukkitRunnable graceTimer;
    private FileConfiguration config;
    private FileConfiguration graceYml;
    private File graceYmlFile;
    /**
     * While true, the countdown does nothing and isGraceActiveForWorld ignores the end time, so
     * protections hold indefinitely.
     */
    private boolean gracePaused = false;
    /**
     * Milliseconds that were left when the period was paused; resume adds this to the current time
     * to get the new end.
     */
    private long gracePausedTimeLeft = 0;

    // Configuration options
    private boolean perPlayerGraceEnabled = false;
    private long perPlayerGraceDuration = 300; // Default: 5 minutes
    private final Map<UUID, Long> playerGraceEndTimes = new HashMap<>(); // Stores players' grace end times
    /**
     * When on, a player covered by grace has every kind of damage cancelled, not only damage from
     * other players.
     */
    private boolean noDamageEverything = false;
    /**
     * Like per-player grace, this switches protection to the personal timer that each join
     * restarts.
     */
    private boolean graceStartsFromJoin = false;
    private boolean extraLifeEnabled = false;
    private boolean noHungerLoss = false;

    // Deathban configuration
    private String deathbanReason = "You have been eliminated!";
    /**
     * Seconds between a death during grace and the ban; multiplied by 20 to get the scheduler
     * delay in ticks.
     */
    private int deathbanDelay = 60;
    private boolean spectatorAfterDeath = true;
    /**
     * Ban length in seconds. A value of zero or below gives a ban with no expiry date.
     */
    private long deathbanTime = 2629800L; // Default: 1 month
    private boolean deathbanIP = false;
    private boolean deathbanIgnorePermission = false;

    // Extra life tracking
    private final Map<UUID, Boolean> playerUsedExtraLife = new HashMap<>();

    // Messages
    private String graceEndTitle;
    private String graceEndSubtitle;
    private String graceEndMessage;
    private String pvpDisabledMessage;
    private String noPermissionMessage;
    private String graceStartedMessage;
    private String configReloadedMessage;
    private String graceActiveAlreadyMessage;

    /**
     * Epoch milliseconds of the last throttled warning sent to each player, read by
     * sendCooldownMessage.
     */
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();

    // Global flags
    private final Map<String, Boolean> globalFlags = new HashMap<>();

    /**
     * The single boss bar shown for the shared period, or null when none exists; it is rebuilt on
     * start and resume.
     */
    private BossBar bossBar;

    // Tools for region selection
    private final ItemStack woodenPickaxe = createTool(Material.WOODEN_PICKAXE, ChatColor.GREEN + "Grace Region Selector - Corner 1");
    /**
     * Both selector tools are plain wooden tools told apart only by these display names, which
     * isPluginTool compares.
     */
    private final ItemStack woodenShovel = createTool(Material.WOODEN_SHOVEL, ChatColor.GREEN + "Grace Region Selector - Corner 2");

    // Region selection storage
    private final Map<UUID, Location[]> regionSelections = new HashMap<>();

    // List of valid flags
    private static final List<String> FLAG_NAMES = List.of(
            "pvp", "block-breaking", "block-placing", "mob-damage", "mob-spawning",
            "invincible-players", "command-blocking", "allow-flight",
            "item-drop", "item-pickup"
    );

    /**
     * Startup runs in a fixed order: config.yml, grace.yml, flags, handlers, and messages are
     * loaded first, then the saved timer is restored, then auto-start may begin a new period, and
     * finally the personal expiry task is scheduled.
     */
    @Override
    public void onEnable() {
        loadConfig();
        loadGraceYml();
        loadGlobalFlags();
        registerEventsAndCommands();

        initializeMessages();

        // Load grace end time and active state from previous session
        graceEndTime = config.getLong("grace-end-time", 0);
        graceActive = config.getBoolean("grace-active", false);
        // These reread the same keys that loadConfig already applied, with the same defaults.
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300); // Default: 5 minutes
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120); // Default: 2 minutes

        // Only a period whose end time is still in the future is resumed; startGraceTimer then
        // counts toward the restored graceEndTime.
        if (graceActive && graceEndTime > System.currentTimeMillis()) {
            // If grace was active and hasn't expired, start the timer
            startGraceTimer();
        } else if (graceActive) {
            // If grace expired during downtime, reset
            graceActive = false;
            // Clearing the saved keys keeps a later restart from treating the expired period as
            // active again.
            graceEndTime = 0;
            config.set("grace-active", false);
            config.set("grace-end-time", 0);
            saveConfig();
        }

        // Handle the auto-start feature
        if (!graceActive && config.getBoolean("auto-start", false)) {
            // Each grace-enabled world calls startGracePeriod, and every call restarts the one
            // shared timer and boss bar, so several enabled worlds still yield a single period of
            // autoStartDurationSeconds.
            for (String worldName : config.getConfigurationSection("worlds").getKeys(false)) {
                if (isGraceEnabledForWorld(worldName)) {
                    // Set the grace duration to the auto-start duration
                    graceDurationSeconds = autoStartDurationSeconds;
                    // Start the grace period
                    startGracePeriod(Bukkit.getConsoleSender(), Bukkit.getWorld(worldName), autoStartDurationSeconds);
                }
            }
        }

        // Start a timer to check for expired per-player grace periods every second
        schedulePerPlayerGraceExpiryCheck();

        // Reached even when nothing was restored or started; the per-player check task is already
        // scheduled by this point.
        getLogger().info("GracePlugin has been enabled!");
    }

    /**
     * Schedules a task to check for expired per-player grace periods every second.
     * Notifies players when their personal grace period ends.
     */
    private void schedulePerPlayerGraceExpiryCheck() {
        // Checks every 20 ticks, one second. Entries stay in the map while neither per-player grace
        // nor grace-starts-from-join is on.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!perPlayerGraceEnabled && !graceStartsFromJoin) return;
                
                // An explicit iterator is used so expired entries can be removed while the map is
                // being walked.
                Iterator<Map.Entry<UUID, Long>> iterator = playerGraceEndTimes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = iterator.next();
                    UUID playerId = entry.getKey();
                    long endTime = entry.getValue();

                    // Expired entries are removed whether or not the player is online; offline
                    // players get no notice and the next join gives them a fresh timer.
                    if (System.currentTimeMillis() > endTime) {
                        // Grace period has expired for this player
                        Player player = Bukkit.getPlayer(playerId);
                        if (player != null && player.isOnline()) {
                            player.sendTitle(
                                ChatColor.RED + "Personal Grace Ended!",
                                ChatColor.GOLD + "PVP is now enabled for you!",
                                10, 70, 20
                            );
                            player.sendMessage(ChatColor.RED + "YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!");
                            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
                        }

                        // Remove from map
                        iterator.remove();
                    }
                }
            }
        }.runTaskTimer(this, 0, 20); // Run every second
    }

    /**
     * The countdown is cancelled first, and the end time is written only while a period is active.
     * A stopped period is saved as 0, so onEnable does not restore it.
     */
    @Override
    public void onDisable() {
        cancelGraceTimer();
        // Save grace end time when server stops
        config.set("grace-end-time", graceActive ? graceEndTime : 0);
        config.set("grace-active", graceActive);
        
        // Save per-player grace data
        savePerPlayerGraceData();
        
        // Save extra life data
        saveExtraLifeData();
        
        saveConfig();
        getLogger().info("GracePlugin has been disabled!");
    }

    /**
     * Setting the section to null drops entries for players no longer in the map, and each
     * remaining UUID is written with its epoch-millisecond end time. The caller must save the
     * file.
     */
    private void savePerPlayerGraceData() {
        // Clear existing data
        config.set("player-grace-data", null);

        // Save each player's grace end time
        for (Map.Entry<UUID, Long> entry : playerGraceEndTimes.entrySet()) {
            config.set("player-grace-data." + entry.getKey().toString(), entry.getValue());
        }
    }

    /**
     * Uses the same clear-then-rewrite pattern for extra-life use and saves config.yml right away,
     * so callers that only run this still persist both sections.
     */
    private void saveExtraLifeData() {
        // Clear existing data
        config.set("extra-life-data", null);

        // Save whether each player has used their extra life
        for (Map.Entry<UUID, Boolean> entry : playerUsedExtraLife.entrySet()) {
            config.set("extra-life-data." + entry.getKey().toString(), entry.getValue());
        }

        saveConfig();
    }

    /**
     * Rebuilds both player maps from config.yml. Personal end times already in the past are
     * dropped, and keys that are not valid UUIDs are logged and skipped.
     */
    private void loadPerPlayerGraceData() {
        playerGraceEndTimes.clear();

        if (config.contains("player-grace-data")) {
            ConfigurationSection playerGraceSection = config.getConfigurationSection("player-grace-data");
            if (playerGraceSection != null) {
                for (String uuidString : playerGraceSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        long endTime = playerGraceSection.getLong(uuidString);

                        // Only add if the grace period hasn't expired
                        if (endTime > System.currentTimeMillis()) {
                            playerGraceEndTimes.put(uuid, endTime);
                        }
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in player-grace-data: " + uuidString);
                    }
                }
            }
        }

        // Load extra life data
        playerUsedExtraLife.clear();
        // Extra-life entries have no expiry, so every valid UUID is restored with its true or
        // false value.
        if (config.contains("extra-life-data")) {
            ConfigurationSection extraLifeSection = config.getConfigurationSection("extra-life-data");
            if (extraLifeSection != null) {
                for (String uuidString : extraLifeSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        boolean usedExtraLife = extraLifeSection.getBoolean(uuidString);
                        playerUsedExtraLife.put(uuid, usedExtraLife);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in extra-life-data: " + uuidString);
                    }
                }
            }
        }
    }

    /**
     * saveDefaultConfig copies the bundled config.yml only when the data folder has none. Every
     * cached setting is then read with the same defaults that are used again on reload.
     */
    private void loadConfig() {
        saveDefaultConfig();
        config = getConfig();
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
        
        // Load configuration options
        perPlayerGraceEnabled = config.getBoolean("per-player-grace-enabled", false);
        perPlayerGraceDuration = config.getLong("per-player-grace-duration", 300);
        noDamageEverything = config.getBoolean("no-damage-everything", false);
        graceStartsFromJoin = config.getBoolean("grace-starts-from-join", false);
        extraLifeEnabled = config.getBoolean("extra-life-enabled", false);
        noHungerLoss = config.getBoolean("no-hunger-loss", false);
        
        // Load deathban configuration
        deathbanReason = config.getString("deathban.banreason", "You have been eliminated!");
        deathbanDelay = config.getInt("deathban.ban-delay", 60);
        spectatorAfterDeath = config.getBoolean("deathban.spectator-after-death", true);
        deathbanTime = config.getLong("deathban.ban-time", 2629800L);
        deathbanIP = config.getBoolean("deathban.ban-ip", false);
        deathbanIgnorePermission = config.getBoolean("deathban.ignore-permission", false);
        
        loadPerPlayerGraceData();
    }

    /**
     * The bundled grace.yml is copied out only on first run, so regions and flags written by
     * commands survive later starts.
     */
    private void loadGraceYml() {
        graceYmlFile = new File(getDataFolder(), "grace.yml");
        if (!graceYmlFile.exists()) {
            saveResource("grace.yml", false);
        }
        graceYml = YamlConfiguration.loadConfiguration(graceYmlFile);
    }

    /**
     * Keys are stored exactly as they appear in the file, while isGlobalFlagEnabled looks up the
     * lowercased name, so only lowercase keys take effect.
     */
    private void loadGlobalFlags() {
        globalFlags.clear();
        if (graceYml.contains("global-flags")) {
            ConfigurationSection section = graceYml.getConfigurationSection("global-flags");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    globalFlags.put(key, section.getBoolean(key));
                }
            }
        }
    }

    /**
     * A failed write is logged and the in-memory change is kept, so the setting applies until
     * restart but is lost after it.
     */
    private void saveGraceYml() {
        try {
            graceYml.save(graceYmlFile);
        } catch (IOException e) {
            getLogger().severe("Could not save grace.yml!");
            e.printStackTrace();
        }
    }

    private void registerEventsAndCommands() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("grace").setExecutor(this);
    }

    /**
     * The ampersand colour codes in each configured text are converted once here, and the cached
     * strings are used directly afterwards. The grace-started text keeps its %time% placeholder
     * for startGracePeriod to fill.
     */
    private void initializeMessages() {
        graceEndTitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-title", "&4Grace Period Ended!"));
        graceEndSubtitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-subtitle", "&ePVP is now enabled!"));
        graceEndMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-message", "&cGrace period has ended! PVP is now enabled."));
        pvpDisabledMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.pvp-disabled-message", "&cPVP is disabled!"));
        graceActiveAlreadyMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-active-already", "&cGrace period is already active!"));
        noPermissionMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.no-permission", "&cYou don't have permission to use this command!"));
        graceStartedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-started", "&aGrace period started for %time%!"));
        configReloadedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.config-reloaded", "&aGrace plugin config reloaded!"));
    }

    /**
     * Reads worlds.<name>.grace-enabled, e.g. worlds.world.grace-enabled, and treats a missing key
     * as disabled.
     */
    private boolean isGraceEnabledForWorld(String worldName) {
        return config.getBoolean("worlds." + worldName + ".grace-enabled", false);
    }

    /**
     * Falls back to the current graceDurationSeconds, so a world with no duration of its own takes
     * whatever length is in effect at the time.
     */
    private long getGraceDurationForWorld(String worldName) {
        return config.getLong("worlds." + worldName + ".duration", graceDurationSeconds);
    }

    /**
     * True only while a period is active, its end time is still ahead or it is paused, and the
     * world is grace-enabled in config.
     */
    private boolean isGraceActiveForWorld(World world) {
        if (!graceActive) return false;

        long currentTime = System.currentTimeMillis();
        // A paused period skips the expiry check because its graceEndTime lies in the past until
        // resume moves it forward.
        if (!gracePaused && currentTime > graceEndTime) return false;

        return isGraceEnabledForWorld(world.getName());
    }

    /**
     * With per-player grace or grace-starts-from-join on, only the player's personal timer counts
     * and the shared world period is ignored; otherwise the world period alone decides.
     */
    private boolean isGraceActiveForPlayer(Player player) {
        // If per-player grace is enabled, check if this player has their grace period active
        if (perPlayerGraceEnabled) {
            return isPlayerGraceActive(player);
        }
        
        // If grace starts from join, check if the player has joined recently
        if (graceStartsFromJoin) {
            return isPlayerGraceActive(player);
        }
        
        // Otherwise, just check the world grace status
        return isGraceActiveForWorld(player.getWorld());
    }

    /**
     * A flag with no entry defaults to true, meaning allowed. Callers invert this value to get
     * "blocked" for every flag except allow-flight.
     */
    private boolean isGlobalFlagEnabled(String flag) {
        return globalFlags.getOrDefault(flag.toLowerCase(), true);
    }

    /**
     * Walks the regions in key order and returns the flag of the first region that is in the
     * location's world, contains its block coordinates and defines the flag. Empty means that no
     * region applies and the caller falls back to the global flag.
     */
    private Optional<Boolean> getRegionFlagValue(Location loc, String flag) {
        if (graceYml == null || !graceYml.contains("regions")) {
            return Optional.empty();
        }

        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) {
            return Optional.empty();
        }

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;

            String worldName = graceYml.getString(basePath + ".world");
            if (worldName == null || !loc.getWorld().getName().equals(worldName)) {
                continue;
            }

            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            // Both ends of the box are inclusive in block coordinates, e.g. min 0 and max 10 on x
            // covers block x = 10 but not x = 11.
            if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX &&
                loc.getBlockY() >= minY && loc.getBlockY() <= maxY &&
                loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
                String flagPath = basePath + ".flags." + flag;
                // A containing region that lacks this flag does not end the search, so an
                // overlapping later region can still supply it.
                if (graceYml.contains(flagPath)) {
                    return Optional.of(graceYml.getBoolean(flagPath));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Only living victims are handled. The noDamageEverything check comes first, then the PvP and
     * mob-damage rules are resolved from region and global flags, then the attacker and victim
     * types pick which rule applies.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;

        // An arrow or other projectile hits for the player who shot it.
        Entity attacker = event.getDamager();
        // A projectile shot by a player is treated as a hit by that player, so arrows follow the
        // same PvP and mob-damage rules as melee.
        if (attacker instanceof Projectile && ((Projectile) attacker).getShooter() instanceof Player) {
            attacker = (Player) ((Projectile) attacker).getShooter();
        }
        
        boolean blockPvp = false;
        boolean blockMobDamage = false;

        // With noDamageEverything on, a player covered by grace is untouchable and the flag logic
        // below is skipped entirely.
        if (noDamageEverything && event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (isGraceActiveForPlayer(player)) {
                event.setCancelled(true);
                return;
            }
        }

        // A region pvp value of true means blocked; without a region value, a global pvp of false
        // blocks it.
        Optional<Boolean> pvpRegionFlag = getRegionFlagValue(event.getEntity().getLocation(), "pvp");
        if (pvpRegionFlag.isPresent()) {
            blockPvp = pvpRegionFlag.get();
        } else {
            blockPvp = !isGlobalFlagEnabled("pvp");
        }

        Optional<Boolean> mobDamageRegionFlag = getRegionFlagValue(event.getEntity().getLocation(), "mob-damage");
        if (mobDamageRegionFlag.isPresent()) {
            blockMobDamage = mobDamageRegionFlag.get();
        } else {
            blockMobDamage = !isGlobalFlagEnabled("mob-damage");
        }

        // For player against player, a blocking flag wins first, then the personal timers when
        // either personal mode is on, and only after that the shared world period.
        if (attacker instanceof Player && event.getEntity() instanceof Player) {
            Player damager = (Player) attacker;
            Player damaged = (Player) event.getEntity();
            
            if (blockPvp) {
                event.setCancelled(true);
                sendCooldownMessage(damager, pvpDisabledMessage);
            } else if (perPlayerGraceEnabled || graceStartsFromJoin) {
                // Either side being protected cancels the hit, so a player under personal grace
                // can neither deal nor take player damage.
                boolean damagerHasGrace = isPlayerGraceActive(damager);
                boolean damagedHasGrace = isPlayerGraceActive(damaged);
                
                // If either player has grace active, cancel PvP
                if (damagerHasGrace || damagedHasGrace) {
                    event.setCancelled(true);
                    // Every "!" in the message is replaced, e.g. "PVP is disabled!" becomes "PVP
                    // is disabled during personal grace period!".
                    sendCooldownMessage(damager, pvpDisabledMessage.replace("!", " during personal grace period!"));
                }
            } else if (!perPlayerGraceEnabled && isGraceActiveForWorld(event.getEntity().getWorld())) {
                // If per-player grace is not enabled, use world grace
                event.setCancelled(true);
                sendCooldownMessage(damager, pvpDisabledMessage.replace("!", " during grace period!"));
            }
        } else if (attacker instanceof Player && !(event.getEntity() instanceof Player)) {
            // Only hits by a player on a non-player entity are checked here; damage dealt by mobs
            // is not filtered in this handler.
            if (blockMobDamage) {
                event.setCancelled(true);
                sendCooldownMessage((Player) attacker, ChatColor.RED + "Mob damage is disabled.");
            }
        }
    }

    /**
     * Player-on-player hits also reach this handler as the more general damage event, so personal
     * grace and invincible-players cover those hits as well as falls, fire and mobs.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Player)) return;

        Player player = (Player) entity;
        
        // No damage from anything during grace
        if (noDamageEverything && isGraceActiveForPlayer(player)) {
            event.setCancelled(true);
            return;
        }
        
        // Check if the player is in grace
        if (perPlayerGraceEnabled && isPlayerGraceActive(player)) {
            event.setCancelled(true);
            return;
        }

        // Check region flags for invincibility
        Optional<Boolean> invincibleRegion = getRegionFlagValue(entity.getLocation(), "invincible-players");
        // A region value of true makes players invincible there; otherwise a global
        // invincible-players of false does.
        boolean isInvincible = invincibleRegion.isPresent() ? invincibleRegion.get() : !isGlobalFlagEnabled("invincible-players");
        if (isInvincible) {
            event.setCancelled(true);
        }
    }

    /**
     * Covers every spawn reason, because the event is cancelled by location alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getLocation(), "mob-spawning");
        boolean blockMobSpawning = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("mob-spawning");
        if (blockMobSpawning) {
            event.setCancelled(true);
        }
    }

    /**
     * A region value of true, or a global block-breaking of false, cancels the break and tells the
     * player.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getBlock().getLocation(), "block-breaking");
        boolean blockBreak = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("block-breaking");
        if (blockBreak) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Block breaking is disabled here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getBlock().getLocation(), "block-placing");
        boolean blockPlace = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("block-placing");
        if (blockPlace) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Block placing is disabled here.");
        }
    }

    /**
     * Sends at most one message per player every 5000 ms, e.g. hits at 0 s, 3 s and 6 s produce
     * messages at 0 s and 6 s only. A suppressed message does not reset the clock.
     */
    private void sendCooldownMessage(Player player, String message) {
        long currentTime = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();

        if (!lastMessageTime.containsKey(uuid) || (currentTime - lastMessageTime.get(uuid)) > 5000) {
            player.sendMessage(message);
            lastMessageTime.put(uuid, currentTime);
        }
    }

    /**
     * Flight is set first, then the personal timer is started when either personal mode is on,
     * then the player is told how much time is left and is added to the boss bar.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        handleFlight(player);

        // Start per-player grace if enabled
        if (perPlayerGraceEnabled) {
            // Every join overwrites any stored end time, so leaving and rejoining grants a full
            // new personal period.
            startPerPlayerGrace(player);
        } else if (graceStartsFromJoin) {
            startPerPlayerGrace(player);
        }

        // If grace is active in the world, inform the player and add to boss bar
        if (isGraceActiveForWorld(player.getWorld()) && !perPlayerGraceEnabled && !graceStartsFromJoin) {
            // Integer seconds left in the shared period; after rounding down, a period with under
            // one second left shows nothing.
            long remaining = (graceEndTime - System.currentTimeMillis()) / 1000;
            if (remaining > 0) {
                player.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
                if (bossBar != null) {
                    bossBar.addPlayer(player);
                }
            }
        }

        // If per-player grace is active for this player, inform them
        if (perPlayerGraceEnabled || graceStartsFromJoin) {
            // The timer was just restarted above, so this shows the full personal duration minus
            // the moment it took, e.g. 299 s for a 300 s setting.
            long playerGraceRemaining = getPlayerGraceRemaining(player);
            if (playerGraceRemaining > 0) {
                player.sendMessage(ChatColor.GOLD + "Personal grace period is active! Time remaining: " + formatTime(playerGraceRemaining));
                if (bossBar != null) {
                    bossBar.addPlayer(player);
                }
            }
        }

        // Initialize extra life tracking for this player if enabled
        if (extraLifeEnabled) {
            // putIfAbsent keeps a true value loaded from config.yml, so a spent extra life stays
            // spent across rejoins and restarts.
            playerUsedExtraLife.putIfAbsent(player.getUniqueId(), false);
        }
    }

    /**
     * Only the boss bar membership is dropped on quit; personal timers keep running while the
     * player is offline.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (bossBar != null) {
            bossBar.removePlayer(event.getPlayer());
        }
    }

    /**
     * Cancels any food level change for a player covered by grace while no-hunger-loss is on.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        // Cancel hunger loss during grace period
        if (noHungerLoss && event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (isGraceActiveForPlayer(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * A death during grace either uses the one extra life and ends there, or schedules a deathban
     * that runs only if grace still covers the player when the delay is over.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // Handle extra life if enabled
        if (extraLifeEnabled && isGraceActiveForPlayer(player)) {
            UUID playerId = player.getUniqueId();
            // A player absent from the map counts as not having used the extra life, e.g. one who
            // joined while the feature was off.
            boolean hasUsedExtraLife = playerUsedExtraLife.getOrDefault(playerId, false);
            
            if (!hasUsedExtraLife) {
                // Use the extra life: respawn the player without consequences
                event.setDeathMessage(null); // Hide the death message
                event.setKeepInventory(true); // Keep inventory without dropping items
                // The inventory is kept and the drop list is emptied, so nothing is lost and
                // nothing is duplicated on the ground.
                event.getDrops().clear();
                
                // Schedule the respawn for the next tick
                new BukkitRunnable() {
                    // Runs one tick later, after the death event has finished; it forces the
                    // respawn, restores full health, food and saturation, and only then marks the
                    // life as used.
                    @Override
                    public void run() {
                        // Respawn the player
                        player.spigot().respawn();
                        
                        // Set health and other attributes
                        player.setHealth(player.getMaxHealth());
                        player.setFoodLevel(20);
                        player.setSaturation(20);
                        
                        // Mark that they've used their extra life
                        playerUsedExtraLife.put(playerId, true);
                        
                        // Notify the player
                        player.sendMessage(ChatColor.GOLD + "You used your extra life! Be more careful next time!");
                        
                        // Notify other players
                        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                            if (!onlinePlayer.equals(player)) {
                                onlinePlayer.sendMessage(ChatColor.YELLOW + player.getName() + " used their extra life during the grace period!");
                            }
                        }
                    }
                }.runTaskLater(this, 1L); // Schedule for next tick
                // Returning here skips the deathban, so the extra life fully replaces the ban for
                // this death.
                return;
            }
        }

        // If grace period is active for the player, schedule the deathban
        if (isGraceActiveForPlayer(player)) {
            // Apply deathban after deathbanDelay seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Grace is checked again when the delay ends, so a death shortly before grace
                    // expires is not punished if grace is over by then.
                    if (isGraceActiveForPlayer(player)) {
                        // Ban the player
                        if (deathbanIP) {
                            // Reads the address of the player object captured at death, as it is
                            // at the time the task runs.
                            Bukkit.banIP(player.getAddress().getAddress().getHostAddress());
                        }

                        if (deathbanTime > 0) {
                            // Seconds become a future date, e.g. the default 2629800 s adds
                            // 2629800000 ms, about 30.4 days.
                            Date unbanDate = new Date(System.currentTimeMillis() + (deathbanTime * 1000L));
                            Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), deathbanReason, unbanDate, null);
                        } else {
                            // With ban-time at zero or below, the name ban has no expiry.
                            Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), deathbanReason, null, null);
                        }

                        // With spectator-after-death on, the dead player is hidden from each
                        // online player; those holding grace.deathban.ignore while
                        // ignore-permission is on take the other branch and are not hidden from.
                        if (spectatorAfterDeath) {
                            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                                // Hide the player who just died from online players unless they have permission
                                if (onlinePlayer.hasPermission("grace.deathban.ignore") && deathbanIgnorePermission) {
                                    player.showPlayer(GracePlugin.this, onlinePlayer);
                                } else {
                                    onlinePlayer.hidePlayer(GracePlugin.this, player);
                                }
                            }
                        }

                        // Notify other players
                        Bukkit.broadcastMessage(ChatColor.RED + player.getName() + " was deathbanned for dying during the grace period: " + deathbanReason);
                    }
                }
            }.runTaskLater(this, deathbanDelay * 20L); // Convert seconds to ticks
        }
    }

    /**
     * Only holders of grace.tools using one of the named selector tools are handled. A right-click
     * on a block stores that block as corner 1 for the pickaxe or corner 2 for the shovel.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("grace.tools")) return;

        ItemStack item = event.getItem();
        if (item == null || !isPluginTool(item)) return;

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Location clickedLoc = event.getClickedBlock().getLocation();
            UUID uuid = player.getUniqueId();
            // A player with no selection gets a new two-slot array, which put stores, so corners
            // picked on separate clicks end up together.
            Location[] corners = regionSelections.getOrDefault(uuid, new Location[2]);

            if (item.isSimilar(woodenPickaxe)) {
                corners[0] = clickedLoc;
                player.sendMessage(ChatColor.GREEN + "Selected corner 1 at " + formatLocation(clickedLoc));
            } else if (item.isSimilar(woodenShovel)) {
                corners[1] = clickedLoc;
                player.sendMessage(ChatColor.GREEN + "Selected corner 2 at " + formatLocation(clickedLoc));
            }

            regionSelections.put(uuid, corners);
            // The click is cancelled so the wooden tool does not also act on the clicked block.
            event.setCancelled(true);
        }
    }

    /**
     * A wooden pickaxe or shovel counts as a selector only if its display name equals the matching
     * tool's name; unnamed tools of the same type are ordinary items.
     */
    private boolean isPluginTool(ItemStack item) {
        if (item.getType() == Material.WOODEN_PICKAXE && item.hasItemMeta()) {
            return item.getItemMeta().getDisplayName().equals(woodenPickaxe.getItemMeta().getDisplayName());
        }
        if (item.getType() == Material.WOODEN_SHOVEL && item.hasItemMeta()) {
            return item.getItemMeta().getDisplayName().equals(woodenShovel.getItemMeta().getDisplayName());
        }
        return false;
    }

    private String formatLocation(Location loc) {
        return String.format("X:%d Y:%d Z:%d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * The first argument is matched case-insensitively against the fixed subcommands. Any other
     * three-argument form is read as region, flag, value, so a region named like a subcommand
     * cannot be set this way.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "start":
                handleStartCommand(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "status":
                handleStatusCommand(sender);
                break;
            case "tools":
                handleToolsCommand(sender);
                break;
            case "pause":
                handlePauseCommand(sender);
                break;
            case "resume":
                handleResumeCommand(sender);
                break;
            case "flag":
                handleGlobalFlagCommand(sender, args);
                break;
            case "claim":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace claim <name>");
                    return true;
                }
                handleClaimCommand(sender, args[1]);
                break;
            default:
                // Here args[0] is the region name, and it is kept case-sensitive for the grace.yml
                // path.
                if (args.length == 3) {
                    handleRegionFlagCommand(sender, args[0], args[1], args[2]);
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown command. Use /grace help for assistance.");
                }
                break;
        }

        return true;
    }

    /**
     * The flag name and value are lowercased, and the name is not checked against FLAG_NAMES, so
     * any key is stored. The value takes effect at once through globalFlags and is saved to
     * grace.yml.
     */
    private void handleGlobalFlagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (args.length != 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace flag <flagname> <true|false>");
            return;
        }

        String flagName = args[1].toLowerCase();
        String value = args[2].toLowerCase();

        boolean boolValue;
        if (value.equals("true")) {
            boolValue = true;
        } else if (value.equals("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }

        // The map and the file are updated together so that a later reload, which reads the file,
        // gives the same value.
        globalFlags.put(flagName, boolValue);
        graceYml.set("global-flags." + flagName, boolValue);
        saveGraceYml();
        sender.sendMessage(ChatColor.GREEN + "Global flag '" + flagName + "' set to " + boolValue + ".");
    }

    /**
     * Records how many milliseconds are left and stops the countdown. The period stays active, and
     * protections hold without end until resume.
     */
    private void handlePauseCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.pause")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (graceActive && !gracePaused) {
            gracePaused = true;
            // Milliseconds rather than seconds are kept so resume restores the exact end, e.g.
            // 90500 ms left gives an end 90.5 s after resume.
            gracePausedTimeLeft = graceEndTime - System.currentTimeMillis();
            // Cancelling the timer also removes and discards the boss bar; resume builds a new one.
            cancelGraceTimer();
            Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been paused.");
        } else {
            sender.sendMessage(ChatColor.RED + "Grace is not active or is already paused.");
        }
    }

    /**
     * Moves the end time forward by the paused amount, restarts the countdown and rebuilds the
     * boss bar for everyone online.
     */
    private void handleResumeCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.resume")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (graceActive && gracePaused) {
            gracePaused = false;
            // E.g. 120000 ms left at pause and a resume at time T gives a new end of T + 120000.
            graceEndTime = System.currentTimeMillis() + gracePausedTimeLeft;
            startGraceTimer();
            // A new bar is needed because pausing ran cancelGraceTimer, which discarded the old
            // one.
            bossBar = Bukkit.createBossBar(getBossBarTitle(), BarColor.RED, BarStyle.SOLID);
            for (Player player : Bukkit.getOnlinePlayers()) {
                bossBar.addPlayer(player);
            }
            Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been resumed.");
        } else {
            sender.sendMessage(ChatColor.RED + "Grace is not active or is not paused.");
        }
    }

    /**
     * Blocks a command only where command blocking applies and the command's bare name is listed
     * in blocked-commands.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Takes the first word, lowercases it and strips the leading slash, e.g. "/Home set"
        // becomes "home". Entries in blocked-commands must therefore be lowercase and without the
        // slash.
        String command = event.getMessage().split(" ")[0].toLowerCase().substring(1);

        List<String> blockedCommands = config.getStringList("blocked-commands");
        Optional<Boolean> regionFlag = getRegionFlagValue(player.getLocation(), "command-blocking");
        boolean commandBlocking = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("command-blocking");
        // A region value of true, or a global command-blocking of false, turns blocking on; listed
        // commands are then refused.
        if (commandBlocking && blockedCommands.contains(command)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use that command here.");
        }
    }

    /**
     * Re-evaluates flight on every movement, so entering or leaving a region changes it right
     * away.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        handleFlight(player);
    }

    // Starts the per-player grace period
    private void startPerPlayerGrace(Player player) {
        UUID playerId = player.getUniqueId();
        // The duration in seconds becomes an absolute end, e.g. 300 gives now plus 300000 ms.
        long endTime = System.currentTimeMillis() + (perPlayerGraceDuration * 1000L);
        playerGraceEndTimes.put(playerId, endTime);
    }

    // Gets per-player grace remaining time in seconds
    private long getPlayerGraceRemaining(Player player) {
        UUID playerId = player.getUniqueId();
        if (!playerGraceEndTimes.containsKey(playerId)) {
            return 0;
        }
        
        long endTime = playerGraceEndTimes.get(playerId);
        // Integer division rounds down, e.g. 4999 ms left gives 4, and max keeps an expired timer
        // at 0 instead of a negative value.
        long remaining = (endTime - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }

    // Helper method to check if per-player grace is active for a player
    private boolean isPlayerGraceActive(Player player) {
        // Returns false whenever both personal modes are off, even if stale end times remain in
        // the map.
        if (!perPlayerGraceEnabled && !graceStartsFromJoin) return false;
        long remaining = getPlayerGraceRemaining(player);
        return remaining > 0;
    }

    /**
     * Creative and spectator players are left alone. For the others, flight follows the region
     * allow-flight value or the global one.
     */
    private void handleFlight(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Optional<Boolean> regionFlag = getRegionFlagValue(player.getLocation(), "allow-flight");
        // Unlike the other flags, allow-flight is not inverted: a region or global value of true
        // grants flight. Newly claimed regions set it to false and so deny flight inside them.
        boolean shouldAllowFlight = regionFlag.isPresent() ? regionFlag.get() : isGlobalFlagEnabled("allow-flight");

        // setAllowFlight is called only when the value would change, which keeps the per-move call
        // cheap.
        if (shouldAllowFlight != player.getAllowFlight()) {
            player.setAllowFlight(shouldAllowFlight);
        }
    }

    /**
     * A region value of true, or a global item-drop of false, cancels the drop and tells the
     * player.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getPlayer().getLocation(), "item-drop");
        boolean blockItemDrop = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("item-drop");
        if (blockItemDrop) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot drop items here.");
        }
    }

    /**
     * Only pickups by players are checked; a region value of true, or a global item-pickup of
     * false, cancels it silently.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Optional<Boolean> regionFlag = getRegionFlagValue(event.getEntity().getLocation(), "item-pickup");
        boolean blockItemPickup = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("item-pickup");
        if (blockItemPickup) {
            event.setCancelled(true);
        }
    }

    /**
     * Refuses while a period is active, including a paused one; otherwise it starts the period
     * once for each grace-enabled world.
     */
    private void handleStartCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.start")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (graceActive) {
            sender.sendMessage(graceActiveAlreadyMessage);
            return;
        }

        // Each call restarts the same shared period, so the resulting length is the duration of
        // the last enabled world in key order.
        for (String worldName : config.getConfigurationSection("worlds").getKeys(false)) {
            if (isGraceEnabledForWorld(worldName)) {
                long duration = getGraceDurationForWorld(worldName);
                startGracePeriod(sender, Bukkit.getWorld(worldName), duration);
            }
        }
    }

    /**
     * Sets the shared state, restarts the countdown, announces the formatted length, persists the
     * end time and builds a fresh boss bar at full progress for everyone online.
     */
    private void startGracePeriod(CommandSender sender, World world, long durationSeconds) {
        graceActive = true;
        graceDurationSeconds = durationSeconds;
        // E.g. 300 seconds gives an end 300000 ms from now.
        graceEndTime = System.currentTimeMillis() + (durationSeconds * 1000);
        startGraceTimer();

        String formattedTime = formatTime(graceDurationSeconds);
        String broadcastMessage = graceStartedMessage.replace("%time%", formattedTime);
        Bukkit.broadcastMessage(broadcastMessage);

        // The sender is also messaged directly when it is a player or the console, in addition to
        // the broadcast.
        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            sender.sendMessage(broadcastMessage);
        }

        // Save grace state
        config.set("grace-end-time", graceEndTime);
        config.set("grace-active", graceActive);
        saveConfig();

        // Clean up and add players to the boss bar
        if (bossBar != null) {
            // Any previous bar is emptied before being replaced, so players are not left holding
            // an old bar.
            bossBar.removeAll();
        }
        bossBar = Bukkit.createBossBar(getBossBarTitle(), BarColor.RED, BarStyle.SOLID);
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBar.addPlayer(player);
        }
        // The bar starts full; the countdown task lowers it each second.
        bossBar.setProgress(1);
    }

    /**
     * Cancelling first keeps a single countdown alive. The task then runs every 20 ticks (one
     * second), starting at once.
     */
    private void startGraceTimer() {
        cancelGraceTimer();

        graceTimer = new BukkitRunnable() {
            @Override
            public void run() {
                // While paused the task keeps running but skips its work, and the bar stays as it
                // was.
                if (gracePaused) return;

                // Whole seconds left, rounded down, e.g. 10999 ms gives 10.
                long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000;
                if (timeLeft <= 0) {
                    endGracePeriod();
                    cancel();
                } else {
                    // The last ten seconds are announced to everyone once per tick of this task.
                    if (timeLeft <= 10) {
                        Bukkit.broadcastMessage(ChatColor.RED + "Grace ends in " + timeLeft + " second(s)!");
                    }
                    if (bossBar != null) {
                        // Progress is seconds left over the period length, e.g. 150 of 300 gives
                        // 0.5; max keeps it from going negative.
                        bossBar.setProgress(Math.max(0, (double) timeLeft / graceDurationSeconds));
                        bossBar.setTitle(getBossBarTitle());
                    }
                }
            }
        };

        // The delay of 0 makes the first run immediate, and the period of 20 ticks gives one run
        // per second.
        graceTimer.runTaskTimer(this, 0, 20);
    }

    /**
     * In per-player mode the title is fixed. Otherwise it shows the time left while a period is
     * running, e.g. "Grace Period Ends In: 2 minute(s) and 5 second(s)".
     */
    private String getBossBarTitle() {
        if (perPlayerGraceEnabled) {
            return ChatColor.RED + "Per-Player Grace Active";
        }
        
        long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000;
        if (graceActive && timeLeft > 0) {
            return ChatColor.RED + "Grace Period Ends In: " + formatTime(timeLeft);
        } else {
            return ChatColor.RED + "Grace Period Active";
        }
    }

    /**
     * Stops the countdown and removes and discards the boss bar, so any caller that still wants a
     * bar must create a new one.
     */
    private void cancelGraceTimer() {
        if (graceTimer != null) {
            graceTimer.cancel();
            graceTimer = null;
        }
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }

    /**
     * Clears the shared state, stops the timer and bar, notifies every online player with a title,
     * message and sound, and saves the cleared state to config.yml.
     */
    private void endGracePeriod() {
        graceActive = false;
        graceEndTime = 0;
        cancelGraceTimer();

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(graceEndTitle, graceEndSubtitle, 10, 70, 20);
            player.sendMessage(ChatColor.RED + "GRACE IS OVER! PVP IS ENABLED!");
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1, 1);
        }

        Bukkit.broadcastMessage(graceEndMessage);
        config.set("grace-active", false);
        config.set("grace-end-time", 0);
        saveConfig();
    }

    /**
     * Rereads config.yml and grace.yml and applies every setting again. A running period keeps its
     * current end time and length.
     */
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.reload")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        reloadConfig();
        config = getConfig();
        // The file holds personal grace and extra-life data only as of the last save, so the live
        // data is written into the reread config before it is loaded back below.
        savePerPlayerGraceData();
        saveExtraLifeData();
        loadGraceYml();
        loadGlobalFlags();

        // A running period keeps its own length, which its boss bar progress is measured against.
        if (!graceActive) {
            graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        }
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
        
        // Reload configuration options
        perPlayerGraceEnabled = config.getBoolean("per-player-grace-enabled", false);
        perPlayerGraceDuration = config.getLong("per-player-grace-duration", 300);
        noDamageEverything = config.getBoolean("no-damage-everything", false);
        graceStartsFromJoin = config.getBoolean("grace-starts-from-join", false);
        extraLifeEnabled = config.getBoolean("extra-life-enabled", false);
        noHungerLoss = config.getBoolean("no-hunger-loss", false);
        
        // Reload deathban configuration
        deathbanReason = config.getString("deathban.banreason", "You have been eliminated!");
        deathbanDelay = config.getInt("deathban.ban-delay", 60);
        spectatorAfterDeath = config.getBoolean("deathban.spectator-after-death", true);
        deathbanTime = config.getLong("deathban.ban-time", 2629800L);
        deathbanIP = config.getBoolean("deathban.ban-ip", false);
        deathbanIgnorePermission = config.getBoolean("deathban.ignore-permission", false);
        
        // Reads back what was just written, dropping personal timers that expired and entries with
        // invalid UUIDs.
        loadPerPlayerGraceData();

        // Message texts are rebuilt last, from the reread config.
        initializeMessages();

        sender.sendMessage(configReloadedMessage);
    }

    /**
     * Shows the time left from graceEndTime; formatTime turns a negative value into zero.
     */
    private void handleStatusCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.status")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (graceActive) {
            // Seconds rounded down, e.g. 59999 ms is shown as 0 minute(s) and 59 second(s).
            long remaining = (graceEndTime - System.currentTimeMillis()) / 1000;
            sender.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
        } else {
            sender.sendMessage(ChatColor.GREEN + "No active grace period.");
        }
    }

    /**
     * Only in-game players holding grace.tools can receive the two selector tools.
     */
    private void handleToolsCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("grace.tools")) {
            player.sendMessage(noPermissionMessage);
            return;
        }

        // Clones are given so the template items held in the fields are never handed out or
        // changed.
        player.getInventory().addItem(woodenPickaxe.clone());
        player.getInventory().addItem(woodenShovel.clone());
        player.sendMessage(ChatColor.GREEN + "You have been given the Grace region selection tools.");
    }

    /**
     * Needs both corners chosen with the tools. It stores the normalized box under regions.<name>
     * in grace.yml, replacing any region of the same name, and then forgets the selection.
     */
    private void handleClaimCommand(CommandSender sender, String regionName) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can claim regions.");
            return;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("grace.claim")) {
            player.sendMessage(noPermissionMessage);
            return;
        }

        UUID uuid = player.getUniqueId();
        Location[] corners = regionSelections.get(uuid);

        if (corners == null || corners[0] == null || corners[1] == null) {
            player.sendMessage(ChatColor.RED + "You must select two corners first using the tools.");
            return;
        }

        // Normalizing makes the box independent of click order, e.g. corners (10,64,-5) and
        // (2,70,3) give min (2,64,-5) and max (10,70,3).
        Location min = getMinimumLocation(corners[0], corners[1]);
        Location max = getMaximumLocation(corners[0], corners[1]);

        String path = "regions." + regionName;
        graceYml.set(path + ".world", min.getWorld().getName());
        graceYml.set(path + ".min.x", min.getBlockX());
        graceYml.set(path + ".min.y", min.getBlockY());
        graceYml.set(path + ".min.z", min.getBlockZ());
        graceYml.set(path + ".max.x", max.getBlockX());
        graceYml.set(path + ".max.y", max.getBlockY());
        graceYml.set(path + ".max.z", max.getBlockZ());

        // Set all flags to false (disabled) by default
        for (String flag : FLAG_NAMES) {
            // Every flag is written as false: for the blocking flags this means nothing is blocked
            // inside the region, and for allow-flight it means flight is denied.
            graceYml.set(path + ".flags." + flag, false);
        }

        saveGraceYml();
        player.sendMessage(ChatColor.GREEN + "Region '" + regionName + "' claimed successfully with all flags disabled by default.");
        // The selection is dropped, so the next claim needs two new corners.
        regionSelections.remove(uuid);
    }

    /**
     * Takes the world of the first corner and the smaller block coordinate on each axis;
     * getMaximumLocation is its mirror image with the larger ones.
     */
    private Location getMinimumLocation(Location loc1, Location loc2) {
        return new Location(
            loc1.getWorld(),
            Math.min(loc1.getBlockX(), loc2.getBlockX()),
            Math.min(loc1.getBlockY(), loc2.getBlockY()),
            Math.min(loc1.getBlockZ(), loc2.getBlockZ())
        );
    }

    private Location getMaximumLocation(Location loc1, Location loc2) {
        return new Location(
            loc1.getWorld(),
            Math.max(loc1.getBlockX(), loc2.getBlockX()),
            Math.max(loc1.getBlockY(), loc2.getBlockY()),
            Math.max(loc1.getBlockZ(), loc2.getBlockZ())
        );
    }

    /**
     * Sets one flag on an existing region and saves grace.yml, after checking permission, the flag
     * name, the region's existence and a true or false value, in that order.
     */
    private void handleRegionFlagCommand(CommandSender sender, String regionName, String flag, String value) {
        if (!sender.hasPermission("grace.flags")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        // Flag names are checked and stored lowercased, so "PVP" and "pvp" refer to the same
        // setting.
        if (!FLAG_NAMES.contains(flag.toLowerCase())) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name. Valid flags: " + String.join(", ", FLAG_NAMES));
            return;
        }

        // The region name is matched case-sensitively against the keys in grace.yml.
        if (!graceYml.contains("regions." + regionName)) {
            sender.sendMessage(ChatColor.RED + "Region '" + regionName + "' does not exist.");
            return;
        }

        boolean boolValue;
        if (value.equalsIgnoreCase("true")) {
            boolValue = true;
        } else if (value.equalsIgnoreCase("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Flag value must be true or false.");
            return;
        }

        // The file is changed directly and getRegionFlagValue reads from it on each event, so the
        // new value applies at once.
        graceYml.set("regions." + regionName + ".flags." + flag.toLowerCase(), boolValue);
        saveGraceYml();
        sender.sendMessage(ChatColor.GREEN + "Flag '" + flag + "' for region '" + regionName + "' set to " + boolValue + ".");
    }

    /**
     * Lists only the commands the sender holds permission for; the help line itself is always
     * shown.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Grace Plugin Commands ===");
        if (sender.hasPermission("grace.start")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace start - Starts the grace period");
        }
        if (sender.hasPermission("grace.pause")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace pause - Pauses the grace period");
        }
        if (sender.hasPermission("grace.resume")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace resume - Resumes the grace period");
        }
        sender.sendMessage(ChatColor.YELLOW + "/grace help - Shows this help menu");
        if (sender.hasPermission("grace.status")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace status - Shows current grace status");
        }
        if (sender.hasPermission("grace.reload")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace reload - Reloads the config file");
        }
        if (sender.hasPermission("grace.tools")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace tools - Get region selection tools");
        }
        if (sender.hasPermission("grace.claim")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace claim <name> - Claim a safe zone region");
        }
        if (sender.hasPermission("grace.flags")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace <regionName> <flag> <true|false> - Set flags for a region");
            sender.sendMessage(ChatColor.YELLOW + "Flags: " + String.join(", ", FLAG_NAMES));
        }
        if (sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace flag <flagname> <true|false> - Set a global flag");
        }
        sender.sendMessage(ChatColor.GOLD + "============================");
    }

    /**
     * Splits seconds into minutes and leftover seconds, e.g. 125 gives "2 minute(s) and 5
     * second(s)". Negative input is shown as zero.
     */
    private String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long remainingSeconds = seconds - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format("%d minute(s) and %d second(s)", minutes, remainingSeconds);
    }

    /**
     * Builds a single item with the given display name. If the item has no meta, it is returned
     * unnamed.
     */
    private static ItemStack createTool(Material material, String displayName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }
}
