/*
 * Main plugin class. It builds the chunk, memory, performance and language components, registers
 * itself as the event listener, command executor and tab completer, and schedules the repeating
 * tasks that drive them. Chunks reach the loader two ways: unload events of kept-loaded chunks
 * feed the cache queue, which a per-tick task hands to the chunk processor, and players crossing
 * chunk borders preload chunks around them. Teleports are cancelled and redone through the
 * teleport safety component. Three fields shared by commands, the performance handler and the
 * periodic analysis (maintenanceMode, autoMaintenanceActive, manualOverride) decide when
 * maintenance mode and its reduced radius are switched automatically.
 */
package cm.chunkManager;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.components.TeleportationSafety;
import org.bstats.bukkit.Metrics;
import cm.chunkManager.utils.MemoryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts both as the Bukkit entry point and as the implementation of the plugin's public API, so API
 * callers and commands read and change the same maintenance and radius state.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter, ChunkManagerAPI {

    // Core components
    private TaskManager taskManager;
    /**
     * Reassigned with a fresh instance by reloadConfigValues; anyone who kept the old reference
     * from getChunkCache keeps the previous object, while the scheduled lambdas read this field on
     * every run and pick up the new one.
     */
    private ChunkCache chunkCache;
    private ConfigurationManager configManager;
    private PerformanceMonitor performanceMonitor;
    private MemoryManager memoryManager;
    private ChunkProcessor chunkProcessor;
    private TeleportationSafety teleportSafety;
    private SmartChunkUnloader smartUnloader;
    private LanguageManager languageManager;

    // Utilities
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Per-player radius set through the API, keyed by UUID; a concurrent map because API callers
     * may write it from any thread while getEffectiveRadius reads it. Values are stored as given
     * and are ignored while low memory mode is on.
     */
    private final Map<UUID, Integer> playerRadiusOverrides = new ConcurrentHashMap<>();

    // State
    private boolean maintenanceMode = false;
    /**
     * True only when maintenance was entered automatically or was already on in the config at
     * startup; only then may good performance end maintenance on its own.
     */
    private boolean autoMaintenanceActive = false;
    /**
     * When true, monitorPerformance and handlePerformanceChange return at once, so no automatic
     * switching or radius stepping happens. Set by a manual "off" and flipped by /maintenance
     * auto; shown to users as auto maintenance DISABLED.
     */
    private boolean manualOverride = false;

    /**
     * Components are built before events, commands and tasks are registered, because every handler
     * and task dereferences them and would fail on a null field otherwise.
     */
    @Override
    public void onEnable() {
        // Initialize components in correct order
        initializeComponents();
        
        // Register listeners and commands
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();
        
        // Start scheduled tasks
        startTasks();
        
        // Initialize metrics
        new Metrics(this, 22717);
        
        getLogger().info("✓ ChunkManager v2.0 enabled successfully");
        // languageManager must already exist here, which initializeComponents guarantees.
        getLogger().info("✓ Loaded " + languageManager.getAvailableLanguages().size() + " languages");
    }

    /**
     * Order matters: the configuration manager must exist before the cache, which is sized from
     * its values, and the chunk processor must exist before teleport safety and the smart
     * unloader, which are given it.
     */
    private void initializeComponents() {
        // Task manager first
        this.taskManager = new TaskManager(this);
        
        // Configuration
        this.configManager = new ConfigurationManager(this);
        
        // Language manager
        this.languageManager = new LanguageManager(this);
        
        // Cache management
        this.chunkCache = new ChunkCache(this, 
            configManager.getMaxCacheSize(), 
            configManager.getCacheExpirationTime());
        
        // Monitoring and optimization
        this.performanceMonitor = new PerformanceMonitor(this);
        this.memoryManager = new MemoryManager(this, 1000);
        // The two thread sizes come from the processor count with lower bounds: 8 processors give
        // 4 and 8, while 2 processors give max(2,1)=2 and max(4,2)=4.
        this.chunkProcessor = new ChunkProcessor(this, 
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            Math.max(4, Runtime.getRuntime().availableProcessors()));
        this.teleportSafety = new TeleportationSafety(this, chunkProcessor, 2);
        this.smartUnloader = new SmartChunkUnloader(this, chunkProcessor);

        // A maintenance mode saved in the config is applied at startup with its radius and marked
        // automatic, so the performance checks can end it later.
        maintenanceMode = configManager.isMaintenanceModeEnabled();
        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            autoMaintenanceActive = true;
        }
        
        // Setup performance monitor handler
        performanceMonitor.setPerformanceHandler(this::handlePerformanceChange);
    }

    /**
     * getCommand returns null for a name the plugin descriptor does not declare, so undeclared
     * commands are skipped instead of throwing.
     */
    private void registerCommands() {
        String[] commands = {
            "chunkstatus", "chunkreload", "optimizechunks", 
            "chunkgc", "chunksummary", "maintenance", "chunklang"
        };
        
        for (String cmdName : commands) {
            PluginCommand cmd = getCommand(cmdName);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
    }

    /**
     * Periods are in server ticks (20 per second under normal load): the loader and tick updater
     * run every tick, smart unload and performance analysis every 10 seconds, cache cleaning every
     * 30 seconds, and the memory check every 20 seconds on an async task.
     */
    private void startTasks() {
        // Chunk loading task
        taskManager.startTask("chunkLoader", this::processChunkQueue, 1L, 1L);
        
        // Smart unloading task
        taskManager.startTask("smartUnloader", this::performSmartUnload, 200L, 200L);
        
        // Cache cleaning task
        taskManager.startTask("cacheCleaner", () -> chunkCache.cleanExpiredCache(), 600L, 600L);
        
        // Performance monitoring
        taskManager.startTask("tickUpdater", () -> performanceMonitor.updateTickTime(), 1L, 1L);
        
        // Performance analysis
        taskManager.startTask("performanceMonitor", this::monitorPerformance, 200L, 200L);
        
        // Memory monitoring (async)
        taskManager.startAsyncTask("memoryMonitor", () -> memoryManager.checkMemoryStatus(), 400L, 400L);
    }

    /**
     * Tasks are cancelled first so that no scheduled run touches a component while it is being
     * cleaned up.
     */
    @Override
    public void onDisable() {
        // Cancel all tasks
        taskManager.cancelAllTasks();

        // Cleanup
        chunkCache.clearAll();
        memoryManager.cleanup();
        chunkProcessor.shutdown();
        teleportSafety.cleanup();
        smartUnloader.cleanup();

        getLogger().info("✓ ChunkManager disabled successfully");
    }

    /**
     * Returns true for every handled or denied command so Bukkit does not print the usage text;
     * false is returned only for a command name this switch does not know.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // /chunklang is handled before the shared permission check but uses the same admin
        // permission.
        if (cmdName.equals("chunklang")) {
            if (requireAdmin(sender)) {
                handleLanguageCommand(sender, args);
            }
            return true;
        }

        // Permission check for other commands
        if (!requireAdmin(sender)) {
            return true;
        }
        
        // Handle commands
        switch (cmdName) {
            case "chunkstatus":
                displayChunkInfo(sender);
                break;
            case "chunkreload":
                reloadConfigValues(sender);
                break;
            case "optimizechunks":
                optimizeChunks(sender);
                break;
            case "chunkgc":
                runChunkGC(sender);
                break;
            case "chunksummary":
                generateChunkSummary(sender);
                break;
            case "maintenance":
                handleMaintenanceCommand(sender, args);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * With no argument it lists the languages; otherwise the first argument is lowercased, checked
     * against the available codes, applied, and written to the "language" config key and saved so
     * it survives a restart. Extra arguments are ignored.
     */
    private void handleLanguageCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "Current language: " + ChatColor.WHITE + languageManager.getCurrentLanguageName());
            sender.sendMessage(ChatColor.AQUA + "Available languages:");
            languageManager.getAvailableLanguages().forEach((code, name) ->
                sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + code + ChatColor.GRAY + " (" + name + ")")
            );
            sender.sendMessage(ChatColor.YELLOW + "Usage: /chunklang <language-code>");
        } else {
            String langCode = args[0].toLowerCase();
            if (languageManager.getAvailableLanguages().containsKey(langCode)) {
                languageManager.setLanguage(langCode);
                getConfig().set("language", langCode);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Language changed to: " + languageManager.getCurrentLanguageName());
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid language code: " + langCode);
            }
        }
    }

    /**
     * Returns true when the sender holds the admin permission; otherwise it sends the localized
     * refusal and returns false, so callers only need to return.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(ChatColor.RED + languageManager.getMessage("no-permission"));
            return false;
        }
        return true;
    }

    /**
     * Arguments are matched case-insensitively; "status" and no argument both show the status.
     * Commands go through setMaintenanceMode with autoMode false, so they count as manual changes.
     */
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }
        
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on":
                setMaintenanceMode(true, sender, false);
                break;
            case "off":
                setMaintenanceMode(false, sender, false);
                break;
            case "status":
                showMaintenanceStatus(sender);
                break;
            case "auto":
                toggleAutoMaintenance(sender);
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off|auto|status>");
                break;
        }
    }

    /**
     * Only flips the override; maintenance mode itself and the radius stay as they are. The stored
     * setting is the inverse, auto maintenance enabled, so override on saves false.
     */
    private void toggleAutoMaintenance(CommandSender sender) {
        manualOverride = !manualOverride;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("state", manualOverride ? "disabled" : "enabled");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-toggle", placeholders));
        configManager.saveAutoMaintenance(!manualOverride);
    }

    /**
     * Central switch for maintenance. Asking for the current state only shows the status and saves
     * nothing. Enabling sets the maintenance radius and records whether it was automatic;
     * disabling restores the default radius, and a manual disable also clears the automatic flag
     * and turns the override on, which stops automatic switching until /maintenance auto is used.
     * Example: CRITICAL while off gives enable with autoMode true and the flag set; a later
     * EXCELLENT gives disable with autoMode true, which restores the default radius and leaves the
     * override untouched.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        if (maintenanceMode == enable) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        if (enable) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            autoMaintenanceActive = autoMode;
            Map<String, String> placeholders = new HashMap<>();
            // Reads the radius back after setting it, so the message shows the value now in force.
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-enabled", placeholders));
        } else {
            configManager.setDynamicRadius(configManager.getDefaultRadius());
            if (!autoMode) {
                autoMaintenanceActive = false;
                manualOverride = true; // Manual disable sets manual override
            }
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-disabled", placeholders));
        }
        // Only reached when the state actually changed.
        configManager.saveMaintenanceMode(enable);
    }

    /**
     * Console senders, which every automatic change uses, only get a log line and are never
     * broadcast; a player or other sender gets the message directly, plus a server-wide broadcast
     * when the config enables it.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(message);
        } else {
            sender.sendMessage(message);
            if (configManager.shouldBroadcastMaintenanceChanges()) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    /**
     * One placeholder map feeds both status lines; "auto" shows the inverse of manualOverride.
     */
    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
        placeholders.put("auto", manualOverride ? "DISABLED" : "ENABLED");

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Maintenance Status " + ChatColor.GRAY + "---");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("maintenance-mode-status", placeholders));
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Maintenance and override live in this class, so the reload does not change them. When the
     * override was on, the maintenance radius is set again after the config reload, so a manually
     * held maintenance mode keeps its reduced radius; otherwise the radius is whatever the
     * reloaded configuration gives.
     */
    private void reloadConfigValues(CommandSender sender) {
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;
        configManager.reload();
        languageManager.reloadLanguages();
        // The cache is rebuilt so a new size or expiration time takes effect.
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        
        if (previousManualOverride) {
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
            if (maintenanceMode) {
                configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            }
        }
        
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("config-reloaded"));
    }

    /**
     * Pulls from four sources: the performance info map (keys online_players, total_chunks,
     * tick_time), the memory stats, the heat map stats and the processor's queue, plus the cache
     * sizes.
     */
    private void displayChunkInfo(CommandSender sender) {
        Map<String, String> info = performanceMonitor.getPerformanceInfo();
        MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
        Map<String, Object> heatStats = smartUnloader.getHeatMapStats();

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "ChunkManager Status " + ChatColor.GRAY + "---");
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-in-queue", 
            Collections.singletonMap("size", String.valueOf(chunkCache.getQueueSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-kept-loaded", 
            Collections.singletonMap("size", String.valueOf(chunkCache.getKeepLoadedSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("online-players", 
            Collections.singletonMap("count", info.get("online_players"))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("total-loaded-chunks", 
            Collections.singletonMap("count", info.get("total_chunks"))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("average-tick-time", 
            Collections.singletonMap("time", info.get("tick_time"))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("heap-memory-usage", 
            Collections.singletonMap("usage", df.format(memStats.usedMB))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("dynamic-radius", 
            Collections.singletonMap("radius", String.valueOf(configManager.getDynamicRadius()))));
        sender.sendMessage(ChatColor.AQUA + "Heat Map: " + ChatColor.WHITE + 
            "Hot: " + heatStats.get("hotChunks") + ", Cold: " + heatStats.get("coldChunks"));
        sender.sendMessage(ChatColor.AQUA + "Processor Queue: " + ChatColor.WHITE + 
            chunkProcessor.getQueueSize() + " (Active: " + chunkProcessor.getActiveThreads() + ")");
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * The unload pass runs as an async task with up to 50 chunks per non-blacklisted world. The
     * report is scheduled back onto the server thread with runTask before being sent.
     */
    private void optimizeChunks(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Optimizing chunks...");
        
        taskManager.runAsyncTask("optimize", () -> {
            int totalUnloaded = 0;
            
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    totalUnloaded += smartUnloader.performSmartUnload(world, 50);
                }
            }
            
            PerformanceMonitor.PerformanceData perfData = performanceMonitor.getCurrentPerformance();
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("unloaded_chunks", String.valueOf(totalUnloaded));
            placeholders.put("memory_usage", df.format(perfData.memoryUsage));
            placeholders.put("average_tick_time", df.format(perfData.tickTime));

            // Placeholders are built before this hop, so the main-thread task only formats and
            // sends.
            Bukkit.getScheduler().runTask(this, () -> {
                sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Optimization Results " + ChatColor.GRAY + "---");
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("unloaded-chunks", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-memory-usage", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-average-tick-time", placeholders));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            });
        });
    }

    /**
     * The monitor calls back with a map holding the before, after and freed values, formatted with
     * two decimals.
     */
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Cleaning memory...");
        
        performanceMonitor.runGarbageCollection(results -> {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("before_gc", df.format(results.get("before")));
            placeholders.put("after_gc", df.format(results.get("after")));
            placeholders.put("freed_memory", df.format(results.get("freed")));
            
            sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Memory Cleanup Results " + ChatColor.GRAY + "---");
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-before-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-after-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("freed-memory", placeholders));
            sender.sendMessage(ChatColor.GRAY + "---------------------------");
        });
    }

    /**
     * Starts async but hops straight back to the server thread, where the statistics are gathered.
     * The summary is built in a later server-thread task, so the plain HashMap is only ever
     * touched from that thread; each runTask hop runs on a later tick.
     */
    private void generateChunkSummary(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Generating summary...");
        
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Map<World, PerformanceMonitor.WorldStatistics> worldStats = new HashMap<>();
            
            // Switch to main thread to safely gather world data
            Bukkit.getScheduler().runTask(this, () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        worldStats.put(world, performanceMonitor.gatherWorldStatistics(world));
                    }
                }
                
                // Generate the summary on the main thread too, as it reads the worlds and their
                // loaded chunks
                Bukkit.getScheduler().runTask(this, () -> {
                    StringBuilder summary = new StringBuilder();
                    summary.append(ChatColor.GRAY).append("--- ").append(ChatColor.AQUA).append("World Analysis").append(ChatColor.GRAY).append(" ---\n");
                    
                    // Blacklisted worlds are listed as such; a non-blacklisted world with no
                    // gathered statistics, such as one loaded between the hops, is left out.
                    for (World world : Bukkit.getWorlds()) {
                        if (isWorldBlacklisted(world)) {
                            summary.append(ChatColor.RED).append("World '").append(world.getName()).append("' is blacklisted\n\n");
                        } else if (worldStats.containsKey(world)) {
                            appendWorldSummary(summary, world, worldStats.get(world));
                        }
                    }
                    
                    summary.append(ChatColor.GRAY).append("---------------------------");
                    
                    // Send the summary on the main thread
                    Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(summary.toString()));
                });
            });
        });
    }

    /**
     * The loaded-chunk count is read live from the world, while the other four lines come from the
     * gathered statistics' placeholder map.
     */
    private void appendWorldSummary(StringBuilder summary, World world, PerformanceMonitor.WorldStatistics stats) {
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("world-name", 
            Collections.singletonMap("world", world.getName()))).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("loaded-chunks", 
            Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");
        
        Map<String, String> placeholders = stats.toPlaceholderMap();
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("active-chunks", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-tile-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-players", placeholders)).append("\n\n");
    }

    // Event handlers
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only crossing into another chunk triggers preloading; moves within one chunk return
        // here.
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) return;
        
        World world = event.getPlayer().getWorld();
        if (world == null || isWorldBlacklisted(world)) return;
        
        // Preload chunks around the destination
        preloadChunksAround(event.getTo(), event.getPlayer());
    }

    /**
     * Runs at HIGH priority and skips events already cancelled by earlier handlers. Otherwise it
     * cancels the teleport, tells the player, and lets the safety component perform it with the
     * original cause; the outcome of the returned future picks the success or failure message.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.isCancelled()) return;
        
        Player player = event.getPlayer();
        Location to = event.getTo();
        
        // A null destination or null world, which counts as blacklisted, leaves the event
        // untouched, and so does the plug-in's own teleport while the player's request is pending.
        if (to != null && !isWorldBlacklisted(to.getWorld()) && !teleportSafety.hasPendingTeleport(player)) {
            // Intercept teleportation for safety
            event.setCancelled(true);
            player.sendMessage(ChatColor.YELLOW + languageManager.getMessage("teleport-preloading"));
            
            teleportSafety.safeTeleport(player, to, event.getCause())
                .thenAccept(success -> {
                    if (success) {
                        player.sendMessage(ChatColor.GREEN + languageManager.getMessage("teleport-success"));
                    } else {
                        player.sendMessage(ChatColor.RED + languageManager.getMessage("teleport-failed"));
                    }
                });
        }
    }

    /**
     * Non-blacklisted loads are reported to the smart unloader.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        
        if (!isWorldBlacklisted(chunk.getWorld())) {
            // Notify smart unloader of chunk load
            smartUnloader.onChunkLoad(chunk);
        }
    }

    /**
     * The unload itself is not cancelled. A chunk marked keep-loaded is moved from that set into
     * the load queue, so processChunkQueue later hands it to the processor; any other chunk is
     * added to the cache unless it is already there.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isWorldBlacklisted(c.getWorld())) return;

        if (chunkCache.shouldKeepLoaded(c)) {
            chunkCache.removeFromKeepLoaded(c);
            chunkCache.addToQueue(c);
        } else if (!chunkCache.isCached(c)) {
            chunkCache.addToCache(c);
        }
    }

    /**
     * Block coordinates become chunk coordinates by an arithmetic shift of 4, which floors: block
     * x 31 gives chunk 1 and block x -17 gives chunk -2. Only chunks not yet loaded are submitted,
     * and each is reported to the smart unloader as accessed once its load completes.
     */
    private void preloadChunksAround(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        int radius = getEffectiveRadius(player);
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        Set<Chunk> chunks = chunkCache.getChunksAroundLocation(world, centerX, centerZ, radius);

        for (Chunk chunk : chunks) {
            if (!chunk.isLoaded()) {
                // Load through the chunk processor
                chunkProcessor.submitLoadTask(chunk)
                    .thenRun(() -> {
                        // Notify smart unloader
                        smartUnloader.onChunkAccess(chunk);
                    });
            }
        }
    }

    /**
     * Low memory mode takes priority over any per-player override and returns one below the global
     * radius with a floor of 1: radius 4 gives 3, and radius 1 stays 1. Otherwise the player's
     * override is used if present, else the global dynamic radius.
     */
    private int getEffectiveRadius(Player player) {
        if (memoryManager.isLowMemoryMode()) {
            return Math.max(1, configManager.getDynamicRadius() - 1);
        }

        Integer override = playerRadiusOverrides.get(player.getUniqueId());
        return override != null ? override : configManager.getDynamicRadius();
    }

    /**
     * Per-tick budget, halved in low memory mode with a floor of 1: a limit of 10 gives 5, and a
     * limit of 1 gives max(1,0)=1. A null poll does not use up budget; the loop ends when the
     * queue reports empty or the budget is spent.
     */
    private void processChunkQueue() {
        int chunksLoaded = 0;
        int maxChunks = memoryManager.isLowMemoryMode() ? 
            Math.max(1, configManager.getMaxChunksToLoad() / 2) : 
            configManager.getMaxChunksToLoad();

        while (chunksLoaded < maxChunks && !chunkCache.isQueueEmpty()) {
            Chunk chunk = chunkCache.pollFromQueue();
            if (chunk != null) {
                // Submit to chunk processor
                chunkProcessor.submitLoadTask(chunk);
                chunksLoaded++;
            }
        }
    }

    /**
     * Runs every 200 ticks with at most 10 chunks per non-blacklisted world, logged only at FINE
     * level.
     */
    private void performSmartUnload() {
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                int unloaded = smartUnloader.performSmartUnload(world, 10); // Unload max 10 per cycle
                if (unloaded > 0) {
                    getLogger().fine("Smart unloaded " + unloaded + " cold chunks from " + world.getName());
                }
            }
        }
    }

    /**
     * Both the analysis and the threshold check are skipped while the manual override is on.
     */
    private void monitorPerformance() {
        if (manualOverride) return;
        
        performanceMonitor.analyzePerformance();
        adjustSettingsBasedOnPerformance();
    }

    private void handlePerformanceChange(PerformanceMonitor.PerformanceStatus status) {
        if (manualOverride) return;

        switch (status) {
            // CRITICAL starts automatic maintenance. POOR lowers the radius by one step, never
            // below 1. EXCELLENT ends only automatically entered maintenance, and outside
            // maintenance raises the radius by one step up to 6.
            case CRITICAL:
                // Entered as automatic, so a later EXCELLENT status or the threshold check can end
                // it.
                if (!maintenanceMode) {
                    setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
                }
                break;
            case POOR:
                // Stepping is skipped while in maintenance, so it never changes the maintenance
                // radius. Example: radius 3 with POOR gives 2, and POOR at radius 1 leaves it at
                // 1.
                if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    if (currentRadius > 1) {
                        configManager.setDynamicRadius(currentRadius - 1);
                        getLogger().fine(languageManager.getMessage("radius-reduced", 
                            Collections.singletonMap("radius", String.valueOf(currentRadius - 1))));
                    }
                }
                break;
            case EXCELLENT:
                if (maintenanceMode && autoMaintenanceActive) {
                    setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
                } else if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    // Example: radius 5 with EXCELLENT gives 6; at 6 nothing changes.
                    if (currentRadius < 6) {
                        configManager.setDynamicRadius(currentRadius + 1);
                        getLogger().fine(languageManager.getMessage("radius-increased", 
                            Collections.singletonMap("radius", String.valueOf(currentRadius + 1))));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses different conditions to enter and leave. Maintenance starts when either tick time or
     * memory percentage is above its threshold, and ends only when both are below, and only if it
     * was entered automatically. With thresholds 50 and 80: readings 55 and 60 enable it, 45 and
     * 85 keep it on, 45 and 70 end it. A value exactly at a threshold neither starts nor ends it.
     */
    private void adjustSettingsBasedOnPerformance() {
        PerformanceMonitor.PerformanceData data = performanceMonitor.getCurrentPerformance();

        if (maintenanceMode) {
            if (!autoMaintenanceActive) return;
            
            if (data.tickTime < configManager.getMaintenanceModeTickTimeThreshold() &&
                data.memoryPercentage < configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
            return;
        }
        
        if (data.tickTime > configManager.getMaintenanceModeTickTimeThreshold() ||
            data.memoryPercentage > configManager.getMaintenanceModeMemoryThreshold()) {
            setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
        }
    }

    /**
     * Resolves configured names to loaded worlds through an exact-name lookup and skips names with
     * no loaded world, unlike isWorldBlacklisted, which compares names ignoring case.
     */
    private Set<World> getBlacklistedWorlds() {
        Set<World> blacklisted = new HashSet<>();
        for (String worldName : configManager.getWorldBlacklist()) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                blacklisted.add(world);
            }
        }
        return blacklisted;
    }

    /**
     * A null world counts as blacklisted, so callers can return early for it. The configured list
     * is scanned on each call with a case-insensitive name match.
     */
    @Override
    public boolean isWorldBlacklisted(World world) {
        if (world == null) return true;
        return configManager.getWorldBlacklist().stream()
                .anyMatch(blacklist -> blacklist.equalsIgnoreCase(world.getName()));
    }

    /**
     * Returning null lets Bukkit fall back to its default completion. Suggestions are only given
     * for the first argument of /maintenance and /chunklang.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("chunkmanager.admin")) return null;

        String cmdName = command.getName().toLowerCase();
        if (cmdName.equals("maintenance") && args.length == 1) {
            return Arrays.asList("on", "off", "auto", "status");
        }
        if (cmdName.equals("chunklang") && args.length == 1) {
            return new ArrayList<>(languageManager.getAvailableLanguages().keySet());
        }
        return null;
    }

    // ChunkManagerAPI implementation
    @Override
    public int getCurrentRadius() {
        return configManager.getDynamicRadius();
    }

    @Override
    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * The API counts as a manual change: disabling turns the override on, and enabling marks
     * maintenance as not automatic.
     */
    @Override
    public void setMaintenanceMode(boolean enabled) {
        setMaintenanceMode(enabled, Bukkit.getConsoleSender(), false);
    }

    @Override
    public void setPlayerRadius(Player player, int radius) {
        playerRadiusOverrides.put(player.getUniqueId(), radius);
    }

    /**
     * Returns the radius actually used for preloading, which can differ from the override set
     * above when low memory mode is on.
     */
    @Override
    public int getPlayerRadius(Player player) {
        return getEffectiveRadius(player);
    }

    @Override
    public CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world) {
        // Gathered on the server thread, as generateChunkSummary does: at once for a caller on it.
        if (Bukkit.isPrimaryThread()) {
            return CompletableFuture.completedFuture(performanceMonitor.gatherWorldStatistics(world));
        }
        // Off the server thread, the future's executor schedules the gathering with runTask, so it
        // completes on a later server tick.
        return CompletableFuture.supplyAsync(() -> performanceMonitor.gatherWorldStatistics(world),
                task -> Bukkit.getScheduler().runTask(this, task));
    }

    @Override
    public Map<String, String> getPerformanceInfo() {
        return performanceMonitor.getPerformanceInfo();
    }

    /**
     * Runs on the caller's thread with up to 100 chunks per non-blacklisted world; the counts are
     * discarded.
     */
    @Override
    public void forceChunkOptimization() {
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                smartUnloader.performSmartUnload(world, 100); // Aggressive unloading
            }
        }
    }

    @Override
    public void forceGarbageCollection() {
        memoryManager.forceGarbageCollection();
    }

    /**
     * Unlike /chunkreload, this neither rebuilds the cache nor re-applies the maintenance radius.
     */
    @Override
    public void reloadConfiguration() {
        configManager.reload();
        languageManager.reloadLanguages();
    }

    @Override
    public int getLoadedChunksCount() {
        return performanceMonitor.getTotalLoadedChunks();
    }

    @Override
    public int getQueuedChunksCount() {
        return chunkCache.getQueueSize();
    }

    @Override
    public double getAverageTickTime() {
        return performanceMonitor.getAverageTickTime();
    }

    @Override
    public double getMemoryUsagePercentage() {
        // Scales the memory manager's value by 100, so 0.73 becomes 73.0.
        return memoryManager.getMemoryUsagePercentage() * 100.0;
    }

    // Getters for components (for API use)
    public ConfigurationManager getConfigManager() {
        return configManager;
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public ChunkCache getChunkCache() {
        return chunkCache;
    }

    /**
     * Lets other code see whether automatic maintenance switching is suspended.
     */
    public boolean isManualOverride() {
        return manualOverride;
    }
}
