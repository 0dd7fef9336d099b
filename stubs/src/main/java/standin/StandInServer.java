// Stand-in server (not a real game server): worlds, players, plug-ins, console and ticks.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The thread that creates the server is its main thread. */
public class StandInServer implements Server {
    private static final String UNKNOWN = "Unknown command. Type a command of a loaded plug-in.";
    private final File folder;
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final List<World> worlds = List.of(new StandInWorld(this, "world"), new StandInWorld(this, "world_nether"));
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private final List<PluginLoader> pluginLoaders = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    /** A plug-in jar's class loader that also finds the classes of the other plug-ins, as a server shares them. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL jar) { super(new URL[] {jar}, StandInServer.class.getClassLoader()); }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : pluginLoaders) {
                    try {
                        if (other != this) return other.findOwn(name);
                    } catch (ClassNotFoundException ignored) { }
                }
                throw e;
            }
        }

        Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** Creates the folder and loads chunks -2..2 around the spawn of both flat worlds. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        for (World world : worlds) {
            for (int i = 0; i < 25; i++) world.getChunkAt(i / 5 - 2, i % 5 - 2).load();
        }
        Bukkit.setServer(this);
    }

    /** Loads and enables a plug-in from a jar, or from the class path when jar is null. */
    public Plugin loadPlugin(File jar) throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        if (jar != null) {
            PluginLoader own = new PluginLoader(jar.toURI().toURL());
            pluginLoaders.add(own);
            loader = own;
        }
        URL yml = loader instanceof URLClassLoader own
                ? own.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (yml == null) {
            throw new FileNotFoundException("No plugin.yml in " + (jar == null ? "the class path" : jar));
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + description.getMain() + ": " + e, e);
        }
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.add(plugin);
        for (String name : description.getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            // The first plug-in to claim a label or alias keeps it and no "plugin:label" form is
            // added; Bukkit registers that prefixed form for every command, so a shadowed one
            // stays reachable.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
        }
        // onLoad is never called, whereas a Bukkit server calls it for each plug-in before
        // enabling any.
        plugin.setEnabled(true);
        return plugin;
    }

    /** One tick: the queued console lines, then the scheduler's due tasks. */
    public void tick() {
        checkMainThread("tick");
        for (String line; !stopped && (line = lines.poll()) != null; ) runLine(line);
        if (!stopped) scheduler.tick();
    }

    /** join, op, move, tp, as, tab, stop, or a command typed by the console. */
    public void runLine(String line) {
        checkMainThread("runLine");
        String text = line.stripLeading();
        String word = text.split(" ", 2)[0];
        String rest = text.substring(Math.min(text.length(), word.length() + 1));
        switch (word) {
            case "" -> { }
            case "tab" -> tab(rest);
            case "stop" -> stop();
            case "join", "op", "as", "move", "tp" -> playerLine(word, rest);
            default -> dispatch(console, text);
        }
    }

    private void playerLine(String word, String rest) {
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split(" +");
        int count = word.equals("as") ? 2 : word.equals("move") || word.equals("tp") ? 4 : 1;
        double[] xyz = new double[3];
        try {
            if (count == 2 ? args.length < 2 : args.length != count) throw new NumberFormatException();
            for (int i = 0; count == 4 && i < 3; i++) xyz[i] = Double.parseDouble(args[i + 1]);
        } catch (NumberFormatException e) {
            print("Usage: " + word + " <name>" + (count == 2 ? " <command line>" : count == 4 ? " <x> <y> <z>" : ""));
            return;
        }
        StandInPlayer player = (StandInPlayer) getPlayer(args[0]);
        if (word.equals("join")) {
            // Joins without login or join events, whereas a Bukkit server fires PlayerLoginEvent
            // and PlayerJoinEvent for a joining player.
            if (player == null) players.add(new StandInPlayer(this, args[0], worlds.get(0).getSpawnLocation()));
            print(args[0] + (player == null ? " joined the game" : " is already online"));
            return;
        }
        if (player == null) {
            print("No player named " + args[0]);
            return;
        }
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), xyz[0], xyz[1], xyz[2], from.getYaw(), from.getPitch());
        PlayerMoveEvent move = new PlayerMoveEvent(player, from, to);
        switch (word) {
            case "op" -> {
                player.setOp(true);
                print("Made " + player.getName() + " a server operator");
            }
            case "as" -> dispatch(player, rest.strip().substring(args[0].length()));
            case "tp" -> player.teleport(to, TeleportCause.COMMAND);
            default -> {
                pluginManager.callEvent(move);
                if (!move.isCancelled() && move.getTo() != null) player.place(move.getTo());
            }
        }
    }

    private static String label(String[] words) {
        return words[0].startsWith("/") ? words[0].substring(1) : words[0];
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" +");
        String label = label(words);
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        try {
            // The executor runs without the checks Bukkit's PluginCommand makes first, on the
            // sender's permission for the command and on whether its plug-in is enabled.
            if (command == null) {
                sender.sendMessage(UNKNOWN);
            } else if (!command.getExecutor().onCommand(sender, command, label,
                    Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable t) {
            print("An internal error occurred while running /" + label + ": " + t);
        }
    }

    /** Completes "[player] command args", keeping a trailing empty argument. */
    private void tab(String rest) {
        int space = rest.indexOf(' ');
        Player player = space > 0 ? getPlayer(rest.substring(0, space)) : null;
        String[] words = (player == null ? rest : rest.substring(space + 1)).split(" ", -1);
        String label = label(words);
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (label.isEmpty() || command == null) {
            print(label.isEmpty() ? "Usage: tab [<name>] <command line>" : UNKNOWN);
            return;
        }
        // Falls back to the plug-in, whereas Bukkit falls back to the command's executor when that
        // is a TabCompleter, also when the completer returns null.
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter() : command.getPlugin();
        try {
            List<String> options = completer.onTabComplete(player == null ? console : player, command, label,
                    Arrays.copyOfRange(words, 1, words.length));
            // A null list shows nothing here, whereas Bukkit then offers the names of online
            // players matching the last argument.
            print(options == null || options.isEmpty() ? "(no completions)" : String.join(", ", options));
        } catch (Throwable t) {
            print("An internal error occurred while completing /" + label + ": " + t);
        }
    }

    /** onDisable and task cancelling for each plug-in, then the async pool ends. */
    public void stop() {
        checkMainThread("stop");
        if (stopped) return;
        stopped = true;
        print("Stopping the server");
        // Plug-ins are disabled in load order, whereas Bukkit disables them in reverse order.
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                print("Error while disabling " + plugin.getName() + ": " + t);
            }
            scheduler.cancelTasks(plugin);
        }
        // Players go offline without a quit event, whereas a stopping Bukkit server kicks them,
        // firing PlayerQuitEvent.
        players.forEach(StandInPlayer::goOffline);
        players.clear();
        scheduler.shutdown();
    }

    public Player getPlayer(String name) {
        // Needs the whole name, in any case, whereas Bukkit's getPlayer also accepts a name prefix
        // and picks the closest match.
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    void checkMainThread(String what) {
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException(what + " must run on the main thread");
        }
    }

    synchronized void print(String line) { out.accept(ChatColor.stripColor(line)); }
    void queue(String line) { lines.add(line); }
    boolean isStopped() { return stopped; }
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.0"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public List<World> getWorlds() { return worlds; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public World getWorld(String name) {
        // Matches case-sensitively, whereas Bukkit's getWorld ignores case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public int broadcastMessage(String message) {
        List<StandInPlayer> reached = List.copyOf(players);
        reached.forEach(p -> p.sendMessage(message));
        print(message);
        return reached.size();
    }
}
