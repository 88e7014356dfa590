// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server. Run with java -jar in a server folder: loads plugins/*.jar, runs a main
 * thread at 20 ticks a second and reads console lines from stdin (commands, and the host's verbs
 * such as "player join Steve", see HostVerbs). Tests start one in-process with start(...), send
 * lines with run(...), read output() and stop() it; a new one may then start in the same JVM.
 */
public class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";
    public static final int PROTOCOL_VERSION = 769;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    private final File folder;
    private final Properties properties = new Properties();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, PlayerRecord> records = new ConcurrentHashMap<>();
    private final Map<UUID, String> ops = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> whitelist = Collections.synchronizedMap(new LinkedHashMap<>());
    final StandInBanList nameBans = new StandInBanList(this::saveBans);
    /**
     * IP bans stay in memory only, since this save hook does nothing; Paper writes them to
     * banned-ips.json.
     */
    private final StandInBanList ipBans = new StandInBanList(() -> {});
    private final StandInConsole console = new StandInConsole(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final ServicesManager services = new ServicesManager() {
        // Nothing can be registered, so load always gives null; Paper's services manager returns
        // the highest-priority registered provider.
        @Override public <T> T load(Class<T> service) { return null; }
    };
    private final java.util.logging.Logger logger = Log.julLogger("Minecraft", "");
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final AtomicInteger clientPorts = new AtomicInteger(50000);
    private final long[] tickStarts = new long[1201];
    private final long[] tickWork = new long[100];
    private Log.Capture capture;
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean stopping;
    private volatile long tick;
    private volatile int maxPlayers;
    private volatile boolean whitelistOn;
    private int port;
    private String motd;

    private StandInServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    // ---------------------------------------------------------------- start, run, stop

    /** Runs the server in the current folder with the console on stdin; ends the process on stop. */
    public static void main(String[] args) {
        LogManager.getRootLogger();
        System.setOut(Log.loggingStream("STDOUT", Level.INFO));
        System.setErr(Log.loggingStream("STDERR", Level.WARN));
        StandInServer server = start(Paths.get("").toAbsolutePath().toFile());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.running && (line = in.readLine()) != null; ) {
                    try {
                        server.runLine(line);
                    } catch (RuntimeException e) {
                        Log.error("Console line failed: " + line, e);
                    }
                }
            } catch (IOException e) {
                Log.error("Console input failed", e);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStop();
        System.exit(0);
    }

    /** Starts a server in folder, with the plug-ins of folder/plugins/*.jar. */
    public static StandInServer start(File folder) {
        return boot(folder, null, null);
    }

    /** Starts a server in folder with one plug-in from the caller's classpath, described by the plugin.yml there. */
    public static StandInServer start(File folder, Class<? extends JavaPlugin> mainClass) {
        try (InputStream in = mainClass.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on the classpath of " + mainClass);
            return boot(folder, new PluginDescriptionFile(in), mainClass);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server in folder with one plug-in from the caller's classpath, named name (version 1.0.0). */
    public static StandInServer start(File folder, Class<? extends JavaPlugin> mainClass, String name) {
        return boot(folder, new PluginDescriptionFile(name, "1.0.0", mainClass.getName()), mainClass);
    }

    private static StandInServer boot(File folder, PluginDescriptionFile description, Class<? extends JavaPlugin> mainClass) {
        StandInServer server = new StandInServer(folder);
        server.startUp(description, mainClass);
        return server;
    }

    private void startUp(PluginDescriptionFile description, Class<? extends JavaPlugin> mainClass) {
        long started = System.nanoTime();
        folder.mkdirs();
        capture = new Log.Capture(output);
        capture.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(capture);
        Bukkit.setServer(this);
        print("Starting minecraft server version " + MINECRAFT_VERSION + " (Paper stand-in) in " + folder);
        loadProperties();
        loadLists();
        Difficulty difficulty;
        try {
            difficulty = Difficulty.valueOf(properties.getProperty("difficulty", "easy").trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            difficulty = Difficulty.EASY;
        }
        int view = intProperty("view-distance", 10);
        int simulation = intProperty("simulation-distance", 10);
        // Only an overworld and a nether are created; a default Paper server also loads
        // world_the_end.
        worlds.add(new StandInWorld(this, "world", World.Environment.NORMAL, new File(folder, "world"), difficulty, view, simulation));
        worlds.add(new StandInWorld(this, "world_nether", World.Environment.NETHER, new File(folder, "world_nether"), difficulty, view, simulation));
        loadRecords();
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        runSync(() -> loadPlugins(description, mainClass));
        print(String.format("Done (%.3fs)! Stand-in console verbs: player join|quit|chat|cmd|move|world|hit|shoot|die|advance|give <name> ..., ping, spawn, sleep",
                (System.nanoTime() - started) / 1e9));
    }

    /** Runs a console line as typed at the console and returns what was printed meanwhile. */
    public List<String> run(String line) {
        int from = output.size();
        runLine(line);
        synchronized (output) {
            return new ArrayList<>(output.subList(Math.min(from, output.size()), output.size()));
        }
    }

    void runLine(String raw) {
        String line = raw.trim();
        if (line.isEmpty()) return;
        String first = line.split(" ")[0].toLowerCase();
        if (commandMap.getCommand(first) == null && HostVerbs.handles(first)) {
            HostVerbs.run(this, line);
        } else {
            runSync(() -> consoleCommand(line));
        }
    }

    /** A console command: ServerCommandEvent first (it may change or cancel it), then dispatch. */
    private void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line.startsWith("/") ? line.substring(1) : line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(console, event.getCommand());
    }

    /** Every line printed so far (colour codes stripped). */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Waits until a printed line contains fragment; false on timeout. */
    public boolean awaitOutput(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            synchronized (output) {
                for (String line : output) if (line.contains(fragment)) return true;
            }
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs task on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> task) {
        try {
            if (isPrimaryThread()) return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!running) throw new IllegalStateException("The stand-in server is not running");
        FutureTask<T> future = new FutureTask<>(task);
        jobs.add(future);
        while (true) {
            try {
                return future.get(200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!mainThread.isAlive()) {
                    future.cancel(false);
                    throw new IllegalStateException("The stand-in server stopped");
                }
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    public void runSync(Runnable task) {
        callSync(() -> {
            task.run();
            return null;
        });
    }

    public boolean isRunning() { return running; }

    /** Disables the plug-ins, saves and disconnects players, ends the main thread. */
    public void stop() {
        if (isPrimaryThread()) {
            shutdownOnMain();
            return;
        }
        if (running && !stopping) {
            try {
                runSync(this::shutdownOnMain);
            } catch (RuntimeException ignored) {
                // already stopping
            }
        }
        awaitStop();
    }

    public void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void shutdownOnMain() {
        if (stopping) return;
        stopping = true;
        print("Stopping server");
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins);
        Collections.reverse(plugins);
        for (Plugin p : plugins) disablePlugin(p);
        for (StandInPlayer p : onlineList()) {
            print(p.getName() + " lost connection: Server closed");
            online.remove(p.getUniqueId());
            saveRecord(p);
        }
        scheduler.shutdown();
        running = false;
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                long start = System.nanoTime();
                long now = ++tick;
                tickStarts[(int) (now % tickStarts.length)] = start;
                scheduler.tick(now);
                for (StandInPlayer p : onlineList()) {
                    p.record.add(org.bukkit.Statistic.PLAY_ONE_MINUTE, null, 1);
                    p.record.add(org.bukkit.Statistic.TIME_SINCE_DEATH, null, 1);
                }
                long work = System.nanoTime() - start;
                next += 50_000_000L;
                for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job == null) continue;
                    long jobStart = System.nanoTime();
                    try {
                        job.run();
                    } catch (Throwable t) {
                        Log.error("Exception on the main thread", t);
                    }
                    work += System.nanoTime() - jobStart;
                }
                tickWork[(int) (now % tickWork.length)] = work;
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            running = false;
            for (Runnable job; (job = jobs.poll()) != null; ) {
                if (job instanceof FutureTask<?> f) f.cancel(false);
            }
            print("Server stopped");
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).removeAppender(capture);
            capture.stop();
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
            stopped.countDown();
        }
    }

    // ---------------------------------------------------------------- plug-ins

    private void loadPlugins(PluginDescriptionFile description, Class<? extends JavaPlugin> mainClass) {
        List<JavaPlugin> loaded = new ArrayList<>();
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order; Paper orders plug-ins by their depend, softdepend and
            // loadbefore entries.
            Arrays.sort(jars);
            for (File jar : jars) {
                JavaPlugin p = loadJar(jar);
                if (p != null) loaded.add(p);
            }
        }
        if (mainClass != null) {
            try {
                JavaPlugin p = mainClass.getDeclaredConstructor().newInstance();
                File file = null;
                try {
                    file = new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
                } catch (Exception ignored) {
                    // no code source
                }
                init(p, description, file, mainClass.getClassLoader());
                loaded.add(p);
            } catch (ReflectiveOperationException e) {
                Log.error("Could not load plug-in " + description.getName(), e);
            }
        }
        for (JavaPlugin p : loaded) {
            print("[" + p.getName() + "] Loading " + p.getDescription().getFullName());
            try {
                p.onLoad();
            } catch (Throwable t) {
                Log.error("Error initializing plugin " + p.getDescription().getFullName(), t);
            }
        }
        for (JavaPlugin p : loaded) {
            print("[" + p.getName() + "] Enabling " + p.getDescription().getFullName());
            try {
                // No PluginEnableEvent follows a successful enable, unlike Paper.
                p.setEnabled(true);
            } catch (Throwable t) {
                Log.error("Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", t);
                disablePlugin(p);
            }
        }
    }

    private JavaPlugin loadJar(File jar) {
        try (JarFile jf = new JarFile(jar)) {
            JarEntry entry = jf.getJarEntry("plugin.yml");
            if (entry == null) {
                Log.error("Could not load '" + jar + "': Jar does not contain plugin.yml", null);
                return null;
            }
            PluginDescriptionFile description;
            try (InputStream in = jf.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
            // Each jar's loader has only the server's loader as parent, so a plug-in cannot load
            // classes from the plug-ins it depends on, as it can on Paper.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            init(plugin, description, jar, loader);
            return plugin;
        } catch (Throwable t) {
            Log.error("Could not load '" + jar + "' in folder 'plugins'", t);
            return null;
        }
    }

    private void init(JavaPlugin plugin, PluginDescriptionFile description, File file, ClassLoader loader) {
        File dataFolder = new File(new File(folder, "plugins"), description.getName());
        plugin.init(this, description, dataFolder, file, loader,
                Log.julLogger(description.getName(), "[" + description.getName() + "] "));
        pluginManager.plugins.add(plugin);
    }

    /** Main thread: onDisable, then its tasks and handlers are gone. */
    void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            Log.error("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        // No PluginDisableEvent is fired, unlike Paper.
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** The plug-in of that name, or null. */
    public JavaPlugin plugin(String name) { return (JavaPlugin) pluginManager.getPlugin(name); }

    // ---------------------------------------------------------------- files

    private void loadProperties() {
        File file = new File(folder, "server.properties");
        if (!file.exists()) {
            try {
                Files.writeString(file.toPath(), String.join("\n",
                        "#Minecraft server properties (stand-in)",
                        "difficulty=easy",
                        "max-players=20",
                        "motd=A Minecraft Server",
                        "server-port=25565",
                        "simulation-distance=10",
                        "view-distance=10",
                        "white-list=false", ""), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.error("Failed to write " + file, e);
            }
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            Log.error("Failed to read " + file, e);
        }
        port = intProperty("server-port", 25565);
        maxPlayers = intProperty("max-players", 20);
        motd = properties.getProperty("motd", "A Minecraft Server");
        whitelistOn = Boolean.parseBoolean(properties.getProperty("white-list", "false").trim());
    }

    private int intProperty(String key, int def) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void loadRecords() {
        File[] files = new File(worlds.get(0).getWorldFolder(), "playerdata").listFiles(f -> f.getName().endsWith(".dat"));
        if (files == null) return;
        for (File f : files) {
            try {
                PlayerRecord r = PlayerRecord.load(f);
                records.put(r.uuid, r);
            } catch (Exception e) {
                Log.warn("Skipping player data " + f, e);
            }
        }
    }

    File datFile(UUID uuid) {
        return new File(new File(worlds.get(0).getWorldFolder(), "playerdata"), uuid + ".dat");
    }

    void saveRecord(StandInPlayer p) {
        PlayerRecord r = p.record;
        Location l = p.getLocation();
        r.lastPlayed = System.currentTimeMillis();
        r.world = l.getWorld().getName();
        r.x = l.getX();
        r.y = l.getY();
        r.z = l.getZ();
        r.yaw = l.getYaw();
        r.pitch = l.getPitch();
        try {
            r.save(datFile(r.uuid));
        } catch (IOException e) {
            Log.error("Failed to save player data of " + r.name, e);
        }
    }

    void saveAll() {
        for (StandInPlayer p : onlineList()) saveRecord(p);
        saveOps();
        saveWhitelist();
        saveBans();
    }

    private JsonArray readArray(String name) {
        File file = new File(folder, name);
        if (!file.exists()) return new JsonArray();
        try {
            return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (Exception e) {
            Log.warn("Failed to read " + file, e);
            return new JsonArray();
        }
    }

    private synchronized void writeArray(String name, JsonArray array) {
        try {
            Files.writeString(new File(folder, name).toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(array), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.error("Failed to write " + name, e);
        }
    }

    private void loadLists() {
        for (JsonElement e : readArray("ops.json")) {
            JsonObject o = e.getAsJsonObject();
            ops.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
        }
        for (JsonElement e : readArray("whitelist.json")) {
            JsonObject o = e.getAsJsonObject();
            whitelist.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        for (JsonElement e : readArray("banned-players.json")) {
            JsonObject o = e.getAsJsonObject();
            try {
                String expires = o.get("expires").getAsString();
                nameBans.load(o.get("name").getAsString(), o.get("reason").getAsString(), o.get("source").getAsString(),
                        format.parse(o.get("created").getAsString()), "forever".equals(expires) ? null : format.parse(expires));
            } catch (ParseException | RuntimeException ex) {
                Log.warn("Skipping ban entry " + o, ex);
            }
        }
    }

    private void saveOps() {
        JsonArray a = new JsonArray();
        synchronized (ops) {
            ops.forEach((uuid, name) -> {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", uuid.toString());
                o.addProperty("name", name);
                // Every op is written with level 4 and no player-limit bypass, as only UUID and
                // name are kept; Paper keeps each op's own level and flag.
                o.addProperty("level", 4);
                o.addProperty("bypassesPlayerLimit", false);
                a.add(o);
            });
        }
        writeArray("ops.json", a);
    }

    private void saveWhitelist() {
        JsonArray a = new JsonArray();
        synchronized (whitelist) {
            whitelist.forEach((uuid, name) -> {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", uuid.toString());
                o.addProperty("name", name);
                a.add(o);
            });
        }
        writeArray("whitelist.json", a);
    }

    private void saveBans() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        JsonArray a = new JsonArray();
        for (BanEntry e : nameBans.getBanEntries()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", offlineUuid(e.getTarget()).toString());
            o.addProperty("name", e.getTarget());
            o.addProperty("created", format.format(e.getCreated()));
            o.addProperty("source", e.getSource());
            o.addProperty("expires", e.getExpiration() == null ? "forever" : format.format(e.getExpiration()));
            o.addProperty("reason", e.getReason());
            a.add(o);
        }
        writeArray("banned-players.json", a);
    }

    // ---------------------------------------------------------------- players (the host's part)

    /** Offline-mode UUID of a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    List<StandInPlayer> onlineList() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }

    /** A player connects: AsyncPlayerPreLoginEvent on the calling thread, then ban/whitelist/full checks and PlayerJoinEvent on the main thread. */
    void join(String name) {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            print("Invalid player name: " + name);
            return;
        }
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuid);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + pre.getKickMessage());
            return;
        }
        runSync(() -> {
            BanEntry ban = nameBans.getBanEntry(name);
            // These refusals are decided without a PlayerLoginEvent, so a plug-in cannot override
            // them as it can on Paper.
            String refusal = ban != null ? "You are banned from this server.\nReason: " + ban.getReason()
                    : whitelistOn && !isWhitelisted(uuid) && !isOp(uuid) ? "You are not white-listed on this server!"
                    : online.size() >= maxPlayers ? "The server is full!" : null;
            if (refusal != null) {
                print(name + " could not join: " + refusal);
                return;
            }
            PlayerRecord r = records.computeIfAbsent(uuid, u -> new PlayerRecord(u, name));
            r.name = name;
            boolean playedBefore = datFile(uuid).exists();
            long now = System.currentTimeMillis();
            if (!playedBefore) r.firstPlayed = now;
            r.lastPlayed = now;
            World w = r.world != null ? getWorld(r.world) : null;
            Location at = w != null ? new Location(w, r.x, r.y, r.z, r.yaw, r.pitch) : worlds.get(0).getSpawnLocation();
            StandInPlayer p = new StandInPlayer(this, r, playedBefore, at, clientPorts.incrementAndGet());
            online.put(uuid, p);
            saveRecord(p);
            print(name + "[/127.0.0.1:" + p.getAddress().getPort() + "] logged in at (" + describe(at) + ")");
            PlayerJoinEvent event = new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game");
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null) broadcastMessage(event.getJoinMessage());
        });
    }

    /** Main thread: PlayerKickEvent, then the player leaves (PlayerQuitEvent). */
    void kick(StandInPlayer p, String reason) {
        if (!p.isOnline()) return;
        PlayerKickEvent event = new PlayerKickEvent(p, reason, "\u00A7e" + p.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        print(p.getName() + " was kicked: " + event.getReason());
        disconnect(p, event.getLeaveMessage());
    }

    /** Main thread: PlayerQuitEvent, quit message, player data saved. */
    void disconnect(StandInPlayer p, String quitMessage) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, quitMessage);
        pluginManager.callEvent(event);
        online.remove(p.getUniqueId());
        saveRecord(p);
        if (event.getQuitMessage() != null) broadcastMessage(event.getQuitMessage());
    }

    static String describe(Location l) {
        return String.format("[%s]%.1f, %.1f, %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    /** Logs a line (colour codes stripped) through Log4j. */
    void print(String message) { Log.info(message); }

    boolean isOp(UUID uuid) { return ops.containsKey(uuid); }

    /** The permissions that loaded plug-ins' plugin.yml grant by default to an op or a non-op. */
    Set<PermissionAttachmentInfo> defaultPermissions(boolean op) {
        Set<PermissionAttachmentInfo> granted = new LinkedHashSet<>();
        for (Plugin plugin : pluginManager.plugins) {
            plugin.getDescription().getPermissionDefaults().forEach((permission, value) -> {
                boolean grant = switch (value.toLowerCase()) {
                    case "true" -> true;
                    case "op" -> op;
                    case "not op" -> !op;
                    default -> false;
                };
                if (grant) granted.add(new PermissionAttachmentInfo(permission, true));
            });
        }
        return granted;
    }

    void setOp(UUID uuid, String name, boolean value) {
        if (value) ops.put(uuid, name != null ? name : uuid.toString()); else ops.remove(uuid);
        saveOps();
    }

    boolean isWhitelisted(UUID uuid) { return whitelist.containsKey(uuid); }

    void setWhitelisted(UUID uuid, String name, boolean value) {
        if (value) whitelist.put(uuid, name != null ? name : uuid.toString()); else whitelist.remove(uuid);
        saveWhitelist();
    }

    private String knownName(UUID uuid) {
        PlayerRecord r = records.get(uuid);
        if (r != null) return r.name;
        if (ops.containsKey(uuid)) return ops.get(uuid);
        return whitelist.get(uuid);
    }

    // ---------------------------------------------------------------- Server

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "StandIn (MC: " + MINECRAFT_VERSION + ")"; }
    /**
     * A snapshot: players who join or leave later do not show in it, while Paper returns a live
     * unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(onlineList()); }
    @Override public int getMaxPlayers() { return maxPlayers; }
    @Override public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    @Override public int getPort() { return port; }
    @Override public String getMotd() { return motd; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override public File getWorldContainer() { return folder; }

    /** Exact name first, else the first whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Takes the first online player in join order whose name starts with the text; Paper picks
        // the one whose name length is closest to it.
        for (StandInPlayer p : onlineList()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : onlineList()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (PlayerRecord r : records.values()) {
            if (name.equalsIgnoreCase(r.name)) return new StandInOfflinePlayer(this, r);
        }
        // A name never seen gets the offline-mode UUID, as on an offline-mode server; an
        // online-mode Paper server looks the profile up instead.
        return new StandInOfflinePlayer(this, new PlayerRecord(offlineUuid(name), name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        PlayerRecord r = records.get(id);
        return new StandInOfflinePlayer(this, r != null ? r : new PlayerRecord(id, knownName(id)));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> list = new ArrayList<>();
        for (UUID id : records.keySet()) list.add(getOfflinePlayer(id));
        return list.toArray(new OfflinePlayer[0]);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> set = new LinkedHashSet<>();
        for (UUID id : new ArrayList<>(whitelist.keySet())) set.add(getOfflinePlayer(id));
        return set;
    }

    void setWhitelist(boolean value) { this.whitelistOn = value; }
    @Override public BanList getBanList(BanList.Type type) { return type == BanList.Type.IP ? ipBans : nameBans; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /** Main thread only: a plug-in's command first, else a vanilla one, else "Unknown command". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        if (commandMap.dispatch(sender, commandLine)) return true;
        if (VanillaCommands.run(this, sender, commandLine)) return true;
        sender.sendMessage("\u00A7cUnknown or incomplete command: " + commandLine.split(" ")[0]);
        return false;
    }

    /** Printed once on the console (what every online player receives). */
    @Override
    public int broadcastMessage(String message) {
        // No player's sendMessage is called, so nothing is printed under "[to name]"; Paper
        // delivers the message to each online player as well as the console.
        print(message);
        return online.size();
    }

    @Override
    public int broadcast(Component message) {
        return broadcastMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public java.util.logging.Logger getLogger() { return logger; }

    /** Ticks per second over the last minute (at most 20). */
    @Override
    public double[] getTPS() {
        long now = tick;
        int n = (int) Math.min(now, tickStarts.length);
        double tps = 20;
        if (n >= 2) {
            long newest = tickStarts[(int) (now % tickStarts.length)];
            long oldest = tickStarts[(int) ((now - n + 1) % tickStarts.length)];
            if (newest > oldest) tps = Math.min(20, (n - 1) * 1e9 / (newest - oldest));
        }
        // All three entries hold the same one-minute figure; Paper's three are averages over 1, 5
        // and 15 minutes.
        return new double[] {tps, tps, tps};
    }

    /** Milliseconds of work per tick over the last 100 ticks. */
    @Override
    public double getAverageTickTime() {
        int n = (int) Math.min(tick, tickWork.length);
        if (n == 0) return 0;
        long sum = 0;
        for (long w : tickWork) sum += w;
        return sum / 1e6 / n;
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public void shutdown() { stop(); }

    /** Server-list ping state for HostVerbs. */
    int onlineCount() { return online.size(); }
}
