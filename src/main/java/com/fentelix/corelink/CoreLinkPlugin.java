/*
 * Starts and stops the plugin: onEnable builds configuration, file logging, storage, security,
 * moderation managers, broadcasters, API controllers, commands and event listeners in dependency
 * order, then hands the controllers to an ApiRouter served by a WebSocketServer started off the
 * main thread. Repeating scheduler tasks drive stats broadcasts, log rotation, update checks and
 * heartbeats, and a Log4j appender forwards console output to the console broadcaster. Stored
 * world settings are applied by loadPersistentSettings shortly after startup. onDisable flushes
 * player data, stops network and webhook components, cancels this plugin's tasks and then shuts
 * storage down.
 */
package com.fentelix.corelink;

import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.api.action.ActionController;
import com.fentelix.corelink.api.auth.AuthController;
import com.fentelix.corelink.api.auth.RefreshController;
import com.fentelix.corelink.api.console.ConsoleController;
import com.fentelix.corelink.api.players.PlayerController;
import com.fentelix.corelink.api.server.ServerController;
import com.fentelix.corelink.command.BanCommand;
import com.fentelix.corelink.command.BanManager;
import com.fentelix.corelink.command.BroadcastCommand;
import com.fentelix.corelink.command.ConnectionsCommand;
import com.fentelix.corelink.command.DynamicCommandManager;
import com.fentelix.corelink.command.FreezeCommand;
import com.fentelix.corelink.command.HelpCommand;
import com.fentelix.corelink.command.InfoCommand;
import com.fentelix.corelink.command.KickCommand;
import com.fentelix.corelink.command.MaintenanceCommand;
import com.fentelix.corelink.command.MaintenanceWhitelistCommand;
import com.fentelix.corelink.command.MaxPlayerCommand;
import com.fentelix.corelink.command.PvpCommand;
import com.fentelix.corelink.command.PvpWorldCommand;
import com.fentelix.corelink.command.ReloadCommand;
import com.fentelix.corelink.command.RestartCommand;
import com.fentelix.corelink.command.SimulationDistanceCommand;
import com.fentelix.corelink.command.UnbanCommand;
import com.fentelix.corelink.command.UnfreezeCommand;
import com.fentelix.corelink.command.ViewDistanceCommand;
import com.fentelix.corelink.config.ConfigManager;
import com.fentelix.corelink.config.SecurityConfig;
import com.fentelix.corelink.events.EventBridge;
import com.fentelix.corelink.events.FreezeListener;
import com.fentelix.corelink.events.MaintenanceListener;
import com.fentelix.corelink.events.PvPListener;
import com.fentelix.corelink.events.ServerListener;
import com.fentelix.corelink.events.UpdateListener;
import com.fentelix.corelink.logging.CustomLog4jAppender;
import com.fentelix.corelink.logging.LogRotator;
import com.fentelix.corelink.logging.LogWriter;
import com.fentelix.corelink.logging.LoggerService;
import com.fentelix.corelink.manager.ActionManager;
import com.fentelix.corelink.manager.BroadcastManager;
import com.fentelix.corelink.manager.EscalationManager;
import com.fentelix.corelink.manager.MaintenanceManager;
import com.fentelix.corelink.manager.PvpManager;
import com.fentelix.corelink.manager.RemoteManager;
import com.fentelix.corelink.manager.ServerPropertiesManager;
import com.fentelix.corelink.metrics.ResourceMonitor;
import com.fentelix.corelink.mute.MuteCommand;
import com.fentelix.corelink.mute.MuteManager;
import com.fentelix.corelink.mute.UnmuteCommand;
import com.fentelix.corelink.mute.WarnCommand;
import com.fentelix.corelink.player.FreezeManager;
import com.fentelix.corelink.player.MaxPlayersManager;
import com.fentelix.corelink.player.PlayerDataManager;
import com.fentelix.corelink.security.ApiRateLimiter;
import com.fentelix.corelink.security.IPWhitelistManager;
import com.fentelix.corelink.security.JWTManager;
import com.fentelix.corelink.security.KeyManager;
import com.fentelix.corelink.security.RateLimiter;
import com.fentelix.corelink.security.TokenValidator;
import com.fentelix.corelink.storage.StorageManager;
import com.fentelix.corelink.webhook.WebhookManager;
import com.fentelix.corelink.ws.WebSocketServer;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;
import com.fentelix.corelink.ws.broadcaster.ConsoleBroadcaster;
import com.fentelix.corelink.ws.broadcaster.StatsBroadcaster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class CoreLinkPlugin extends JavaPlugin {

    /**
     * Set at the very start of onEnable and never cleared, so getInstance() returns null before
     * enable and still returns this object after disable.
     */
    private static CoreLinkPlugin instance;
    /**
     * Wall-clock millis taken when onEnable begins; used for the startup duration in the banner
     * and exposed through getStartTime().
     */
    private long startTime;

    private ConfigManager configManager;
    private LogWriter logWriter;
    private LogRotator logRotator;
    private LoggerService loggerService;
    private StorageManager storageManager;
    private KeyManager keyManager;
    private JWTManager jwtManager;
    private TokenValidator tokenValidator;
    private RateLimiter rateLimiter;

    private AuthController authController;

    private IPWhitelistManager ipWhitelistManager;
    private ResourceMonitor resourceMonitor;
    private ChatBroadcaster chatBroadcaster;
    private ConsoleBroadcaster consoleBroadcaster;
    private StatsBroadcaster statsBroadcaster;
    private WebSocketServer wsServer; 
    private WebhookManager webhookManager;
    private MuteManager muteManager;
    private PlayerDataManager playerDataManager;
    private CustomLog4jAppender customAppender;
    private DynamicCommandManager commandManager;
    private FreezeManager freezeManager;
    private EscalationManager escalationManager;
    private MaxPlayersManager maxPlayersManager;
    private BanManager banManager;
    private ServerPropertiesManager serverPropertiesManager;
    private BroadcastManager broadcastManager;
    private MaintenanceManager maintenanceManager;
    private PvpManager pvpManager;
    private ActionManager actionManager;
    private RemoteManager remoteManager;

    @Override
    public void onEnable() {
        // Assigned before any component is built, so getInstance() already returns this plugin
        // while the later constructors run.
        instance = this;
        this.startTime = System.currentTimeMillis();

        this.configManager = new ConfigManager(this);

        // Both rotation calls run before LoggerService is created on the same LogWriter, so the
        // service's first line is written after any rotation.
        this.logWriter = new LogWriter(getDataFolder());
        this.logRotator = new LogRotator(logWriter);
        this.logRotator.rotateSession();
        this.logRotator.rotateIfNeeded();

        // The debug flag is read once here; changing it in config later does not reach this
        // LoggerService instance.
        this.loggerService = new LoggerService(logWriter, configManager.isDebug());

        printAsciiArt();
        loggerService.info("Initializing CoreLink Control Layer...");

        this.storageManager = new StorageManager(this);
        storageManager.init();

        // One SecurityConfig supplies the brute-force limits for RateLimiter, the IP whitelist
        // rules and the per-minute API limit used further down.
        SecurityConfig secConfig = new SecurityConfig(configManager.getSecurity());

        this.keyManager = new KeyManager(configManager.getPrivateKeyFile());
        this.jwtManager = new JWTManager();
        this.tokenValidator = new TokenValidator(jwtManager);
        this.rateLimiter = new RateLimiter(
            secConfig.bruteForceMaxAttempts,
            secConfig.bruteForceDelayMs,
            secConfig.bruteForceBlockSeconds
        );
        this.ipWhitelistManager = new IPWhitelistManager(secConfig);

        this.chatBroadcaster = new ChatBroadcaster();
        this.consoleBroadcaster = new ConsoleBroadcaster();

        this.webhookManager = new WebhookManager(this);

        // Mute and ban managers share the chat broadcaster and message set with the commands
        // registered later, so both paths report through the same channel.
        this.muteManager = new MuteManager(this, chatBroadcaster, configManager.getMessages());
        this.banManager = new BanManager(this, chatBroadcaster, configManager.getMessages());
        this.freezeManager = new FreezeManager(this);
        this.broadcastManager = new BroadcastManager();
        this.maintenanceManager = new MaintenanceManager(this);
        this.pvpManager = new PvpManager(this);
        this.actionManager = new ActionManager(this);
        this.maxPlayersManager = new MaxPlayersManager(this);
        this.serverPropertiesManager = new ServerPropertiesManager();
        this.playerDataManager = new PlayerDataManager(this);

        this.resourceMonitor = new ResourceMonitor();
        this.statsBroadcaster = new StatsBroadcaster(resourceMonitor);

        // Controllers are locals: they live on only through the ApiRouter built below, and the
        // authController field is not assigned by this method.
        AuthController auth        = new AuthController(keyManager, jwtManager);
        RefreshController refresh  = new RefreshController(jwtManager);
        ServerController server    = new ServerController(resourceMonitor);
        ActionController action    = new ActionController(actionManager, maxPlayersManager);
        ConsoleController console  = new ConsoleController();
        PlayerController players = new PlayerController(banManager);

        // Must exist before registerCommands(), which registers every command through it.
        this.commandManager = new DynamicCommandManager(this);
        this.escalationManager = new EscalationManager(this);

        registerCommands();

        // No reference is kept; the bridge is only constructed here with the three broadcasters.
        new EventBridge(this, chatBroadcaster, consoleBroadcaster, statsBroadcaster);
        Bukkit.getPluginManager().registerEvents(new MaintenanceListener(), this);
        // The listener gets its own PvpCommand instance, separate from the one registered as the
        // "pvp" command.
        Bukkit.getPluginManager().registerEvents(new PvPListener(new PvpCommand(configManager.getMessages())), this);
        Bukkit.getPluginManager().registerEvents(new FreezeListener(freezeManager), this);
        Bukkit.getPluginManager().registerEvents(new ServerListener(maxPlayersManager, banManager, configManager.getMessages()), this);
        
        this.remoteManager = new RemoteManager(this);
        
        // At 20 ticks per second this first runs about 1 second after enable and then every 600
        // ticks, about 30 seconds, off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, remoteManager::startUpdateCheck, 20L, 600L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, remoteManager::sendHeartbeat, 20L, 6000L); // Ping every 5 minutes
        Bukkit.getPluginManager().registerEvents(new UpdateListener(this, remoteManager), this);

        // Per-minute API limit is separate from the brute-force RateLimiter; the router receives
        // both plus the whitelist and token validator.
        ApiRateLimiter apiRateLimiter = new ApiRateLimiter(secConfig.apiRequestsPerMinute);
        ApiRouter apiRouter = new ApiRouter(auth, refresh, server, action, console, players,
                tokenValidator, rateLimiter, apiRateLimiter,
                ipWhitelistManager, configManager, getLogger(), webhookManager);

        int port = configManager.getApiPort();
        // The same TokenValidator instance is shared by the socket server and the router.
        this.wsServer = new WebSocketServer(port, tokenValidator, apiRouter, getLogger());

        // Started on an async task so the main thread is not held while the server binds; a
        // startup exception is only logged, and enable continues.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                wsServer.start();
            } catch (Exception e) {
                loggerService.error("Failed to start Netty server: " + e.getMessage());
            }
        });

        // Runs on the main thread every 200 ticks (about 10 seconds), first after 200 ticks; log
        // rotation runs asynchronously every 12000 ticks, about 10 minutes.
        Bukkit.getScheduler().runTaskTimer(this, statsBroadcaster::broadcastStats, 200L, 200L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, logRotator::rotateIfNeeded, 12000L, 12000L);

        try {
            // The cast requires the Log4j core implementation; if it fails, the catch logs a
            // warning and the console stream to the broadcaster is simply missing.
            Logger coreLogger = (Logger) LogManager.getRootLogger();
            this.customAppender = new CustomLog4jAppender(consoleBroadcaster);
            // The appender is started before being attached so it is ready for the first event the
            // root logger passes it.
            customAppender.start();
            coreLogger.addAppender(customAppender);
        } catch (Exception e) {
            loggerService.warn("Log4j interceptor failed to start. Console stream may be unavailable.");
        }

        // Measured from startTime, so it covers everything above except work still pending on the
        // async server task.
        long startupTime = System.currentTimeMillis() - startTime;

        loggerService.success("CoreLink successfully started on port " + port + " in " + startupTime + "ms");

        ConsoleCommandSender sender = Bukkit.getConsoleSender();
        sender.sendMessage("============================================");
        // Strings here use '&' codes converted by translateAlternateColorCodes, unlike
        // printAsciiArt, which sends '§' codes directly.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', " &8&l[&b&lCoreLink&8&l] &a&lONLINE &f&l"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8 » &7Port   :&f " + port));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8 » &7Storage:&f " + configManager.getStorageType().toUpperCase()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8 » &7Startup:&f " + startupTime + "ms"));
        sender.sendMessage("============================================");
        // Queued to the webhook manager rather than sent inline, keeping network work out of
        // onEnable.
        webhookManager.queueEmbed("CoreLink Started", "Backend boot sequence completed on port **" + port + "**.", "#00FF00");

        // Deferred by 40 ticks (about 2 seconds) and run on the main thread, where the world
        // setters below are called.
        Bukkit.getScheduler().runTaskLater(this, this::loadPersistentSettings, 40L);
    }

    /**
     * Reapplies saved settings to every loaded world; a missing key (null) leaves that setting
     * unchanged.
     */
    private void loadPersistentSettings() {
        // One try block covers all steps, so a bad value aborts every step after it, including the
        // PvP world load.
        try {
            String diff = storageManager.getStorage().getSetting("difficulty", null);
            if (diff != null) {
                for (World w : Bukkit.getWorlds()) {
                    // The stored name is upper-cased before lookup, e.g. "hard" becomes "HARD" and
                    // matches Difficulty.HARD; an unknown name throws IllegalArgumentException and
                    // lands in the catch.
                    w.setDifficulty(Difficulty.valueOf(diff.toUpperCase()));
                }
            }

            String viewDist = storageManager.getStorage().getSetting("view-distance", null);
            if (viewDist != null) {
                // Parsed once outside the loop; a non-numeric value such as "ten" throws
                // NumberFormatException before any world is changed.
                int dist = Integer.parseInt(viewDist);
                for (World w : Bukkit.getWorlds()) {
                    w.setViewDistance(dist);
                }
            }

            String simDist = storageManager.getStorage().getSetting("simulation-distance", null);
            if (simDist != null) {
                int dist = Integer.parseInt(simDist);
                for (World w : Bukkit.getWorlds()) {
                    w.setSimulationDistance(dist);
                }
            }

            // Runs last, so it is skipped whenever an earlier stored value fails to parse.
            pvpManager.loadWorldSettings();

        } catch (Exception e) {
            // Uses the plugin's own logger, not loggerService, and logs only the exception
            // message.
            getLogger().warning("Failed to load persistent settings: " + e.getMessage());
        }
    }

    /**
     * Each name gets its own command instance, so alternate names such as cl-info and
     * corelink-info do not share state.
     */
    private void registerCommands() {
        commandManager.registerCommand("mute", new MuteCommand(muteManager, configManager.getMessages()));
        commandManager.registerCommand("unmute", new UnmuteCommand(muteManager, configManager.getMessages()));
        commandManager.registerCommand("warn", new WarnCommand(this, chatBroadcaster, configManager.getMessages()));
        commandManager.registerCommand("ban", new BanCommand(this, chatBroadcaster, configManager.getMessages(), banManager));
        commandManager.registerCommand("unban", new UnbanCommand(this, chatBroadcaster, configManager.getMessages()));
        commandManager.registerCommand("kick", new KickCommand(chatBroadcaster, configManager.getMessages()));

        commandManager.registerCommand("broadcast", new BroadcastCommand(configManager.getMessages()));
        commandManager.registerCommand("boardcast", new BroadcastCommand(configManager.getMessages()));
        commandManager.registerCommand("maintenance", new MaintenanceCommand(configManager.getMessages()));
        commandManager.registerCommand("maintenance-whitelist", new MaintenanceWhitelistCommand());
        commandManager.registerCommand("freeze", new FreezeCommand(freezeManager, configManager.getMessages()));
        commandManager.registerCommand("unfreeze", new UnfreezeCommand(freezeManager, configManager.getMessages()));
        commandManager.registerCommand("pvp", new PvpCommand(configManager.getMessages()));
        commandManager.registerCommand("pvp-world", new PvpWorldCommand(pvpManager, configManager.getMessages()));
        commandManager.registerCommand("view-distance", new ViewDistanceCommand(configManager.getMessages()));
        commandManager.registerCommand("simulation-distance", new SimulationDistanceCommand(configManager.getMessages()));

        commandManager.registerCommand("max-player", new MaxPlayerCommand());

        commandManager.registerCommand("cl-reload", new ReloadCommand());
        commandManager.registerCommand("cl-restart", new RestartCommand());
        commandManager.registerCommand("cl-connections", new ConnectionsCommand());
        commandManager.registerCommand("cl-info", new InfoCommand());
        commandManager.registerCommand("corelink-info", new InfoCommand());

        commandManager.registerCommand("cl-help", new HelpCommand());
        commandManager.registerCommand("corelink-help", new HelpCommand());

        // Called after the last registration so the summary includes every command above.
        commandManager.logSummary();
    }

    /**
     * Fields can still be null if onEnable stopped before assigning them, hence each null check.
     */
    @Override
    public void onDisable() {
        // Flushed ahead of storageManager.shutdown() so any flush that writes through storage runs
        // while it is still open.
        if (playerDataManager != null) {
            playerDataManager.flushAll();
        }

        if (wsServer != null) {
            wsServer.stop();
        }

        if (webhookManager != null) {
            webhookManager.stop();
        }

        // Cancels the repeating stats, rotation, update and heartbeat tasks, and the delayed
        // settings load if it has not yet run.
        Bukkit.getScheduler().cancelTasks(this);

        if (storageManager != null) {
            storageManager.shutdown();
        }
        // Logged after storage shutdown, so this line goes only to the log output and not through
        // storage.
        if (loggerService != null) {
            loggerService.info("CoreLink has been disabled cleanly.");
        }

        // The appender is detached before being stopped so the root logger no longer calls it once
        // stopped; any failure here is ignored during shutdown.
        try {
            Logger coreLogger = (Logger) LogManager.getRootLogger();
            if (customAppender != null) {
                coreLogger.removeAppender(customAppender);
                customAppender.stop();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Prints the startup banner to the console using '§' color codes embedded in the literals.
     */
    private void printAsciiArt() {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        console.sendMessage("============================================");
        console.sendMessage("§b  ____                §3_     _       _    ");
        console.sendMessage("§b / ___|___  _ __ ___ §3| |   (_)_ __ | | __");
        console.sendMessage("§b| |   / _ \\| '__/ _ \\§3| |   | | '_ \\| |/ /");
        console.sendMessage("§b| |__| (_) | | |  __/§3| |___| | | | |   < ");
        console.sendMessage("§b \\____\\___/|_|  \\___|§3|_____|_|_| |_|_|\\_\\");
        console.sendMessage("§8  A Secure REST + WebSocket Control Layer");
        console.sendMessage("§8                 By Example Dev");
        console.sendMessage("§8  Website : https://corelink.example");
        console.sendMessage("§8  Download: https://modrinth.com/plugin/corelink ");
        console.sendMessage("============================================");
    }

    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }

    /**
     * Static access point for other classes; returns null until onEnable has run.
     */
    public static CoreLinkPlugin getInstance()            { return instance; }

    public long getStartTime()                  { return startTime; }

    public ConfigManager getConfigManager() { return configManager; }

    public LoggerService getLoggerService() { return loggerService; }

    public StorageManager getStorageManager() { return storageManager; }

    public MuteManager getMuteManager() { return muteManager; }

    public FreezeManager getFreezeManager() { return freezeManager; }

    public EscalationManager getEscalationManager() { return escalationManager; }

    public MaxPlayersManager getMaxPlayersManager() { return maxPlayersManager; }

    public BanManager getBanManager() { return banManager; }

    public ServerPropertiesManager getServerPropertiesManager() { return serverPropertiesManager; }

    public BroadcastManager getBroadcastManager() { return broadcastManager; }

    public MaintenanceManager getMaintenanceManager() { return maintenanceManager; }

    public PvpManager getPvpManager() { return pvpManager; }

    public ActionManager getActionManager() { return actionManager; }

    public ChatBroadcaster getChatBroadcaster()  { return chatBroadcaster; }

    public WebhookManager getWebhookManager()    { return webhookManager; }

    public ResourceMonitor getResourceMonitor() { return resourceMonitor; }

    public DynamicCommandManager getCommandManager() { return commandManager; }

    /**
     * Returns the server object even if its async start failed; it is null only before onEnable
     * reaches its creation.
     */
    public WebSocketServer getWsServer() { return wsServer; }
    
    public RemoteManager getRemoteManager() { return remoteManager; }
}
