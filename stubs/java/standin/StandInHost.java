/*
 * The stand-in Hytale host (not the real server). It reads the plug-in manifest, constructs the
 * plug-in, loads its configs, runs setup and start, then takes one line at a time until `stop` or
 * the end of input and runs the plug-in's shutdown:
 *   join NAME | leave NAME | op NAME | NAME /command args | console /command args
 *   NAME ui Key=Value ... | sleep SECONDS | stop
 * Every message, page and HUD change and log line is printed. `--plugin Group:Name` on the command
 * line reports that plug-in present to the plug-in manager; `--mongo PORT` starts the in-memory
 * MongoDB stand-in (MongoStandIn) on that port first.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Runs one plug-in through a scripted session: start loads it from manifest.json, execute handles
 * one input line, and stop disconnects every online player before shutdown. All output goes
 * through print, which also appends it to a transcript kept for the JVM's life, and error counts
 * each report.
 */
public final class StandInHost {
    private static final StringBuffer TRANSCRIPT = new StringBuffer();
    private static final AtomicInteger ERRORS = new AtomicInteger();
    private static volatile PrintStream out = System.out;

    private final List<String> presentPlugins;
    private World world;
    private JavaPlugin plugin;

    public StandInHost(List<String> presentPlugins) {
        this.presentPlugins = presentPlugins;
    }

    public static void main(String[] args) throws Exception {
        List<String> plugins = new ArrayList<>();
        // Flags are read in pairs, so a trailing flag without a value is ignored; --mongo starts
        // its server before the plug-in loads.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--plugin")) {
                plugins.add(args[i + 1]);
            } else if (args[i].equals("--mongo")) {
                MongoStandIn.start(Integer.parseInt(args[i + 1]));
            }
        }
        StandInHost host = new StandInHost(plugins);
        host.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && host.execute(line)) {
            // each line is run by execute
        }
        host.stop();
        System.exit(0);
    }

    public static synchronized void print(String line) {
        TRANSCRIPT.append(line).append('\n');
        out.println(line);
    }

    public static void error(String message) {
        ERRORS.incrementAndGet();
        print("[ERROR] " + message);
    }

    /** Everything printed so far in this JVM. */
    public static String transcript() {
        return TRANSCRIPT.toString();
    }

    public static int errorCount() {
        return ERRORS.get();
    }

    public void start() throws Exception {
        // Resetting removes the default console handlers, so each log record is printed once,
        // through print, into the transcript.
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] [" + record.getLoggerName() + "] "
                        + formatter.formatMessage(record)
                        + (record.getThrown() != null ? " (" + record.getThrown() + ")" : ""));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        HytaleServer.get().getPluginManager().clear();
        presentPlugins.forEach(id -> HytaleServer.get().getPluginManager().markLoaded(PluginIdentifier.fromString(id)));

        JsonObject manifest;
        try (InputStream in = StandInHost.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("manifest.json not found among the plug-in's resources");
            }
            manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String group = manifest.get("Group").getAsString();
        String name = manifest.get("Name").getAsString();
        Path dataDirectory = Path.of("mods", group + "_" + name);
        print("[host] loading " + group + ":" + name + " (" + manifest.get("Main").getAsString() + ")");
        world = new World("default");
        // The Main class needs a public constructor taking JavaPluginInit; all configs load before
        // setup, and setup runs before start.
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(name, dataDirectory));
        for (Config<?> config : plugin.getConfigs()) {
            config.load().join();
        }
        plugin.runSetup();
        plugin.runStart();
        print("[host] " + name + " started");
    }

    public void stop() {
        for (PlayerRef player : Universe.get().getPlayers()) {
            leave(player);
        }
        plugin.runShutdown();
        world.shutdown();
        print("[host] stopped");
    }

    /** Runs one input line; false once the line is `stop`. */
    public boolean execute(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        print("> " + trimmed);
        // Splitting into at most three words keeps everything after the second word intact in
        // words[2], such as the pairs of `alice ui A=1 B=2`.
        String[] words = trimmed.split("\\s+", 3);
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> join(words[1]);
                case "leave" -> leave(findPlayer(words[1]));
                case "op" -> findPlayer(words[1]).setOperator(true);
                case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                default -> {
                    CommandSender sender = words[0].equals("console") ? new ConsoleSender() : findPlayer(words[0]);
                    String rest = trimmed.substring(words[0].length()).strip();
                    if (rest.startsWith("/")) {
                        runCommand(sender, rest.substring(1));
                    } else if (words.length > 1 && words[1].equals("ui") && sender instanceof PlayerRef player) {
                        sendPageEvent(player, words.length > 2 ? words[2] : "");
                    } else {
                        error("unknown input: " + trimmed);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            error(e.toString());
        }
        return true;
    }

    private PlayerRef findPlayer(String name) {
        return Universe.get().getPlayers().stream()
                .filter(player -> player.getUsername().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player online named " + name));
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Ref<EntityStore> ref = new Ref<>(world.getEntityStore());
        PlayerRef playerRef = new PlayerRef(uuid, name, ref);
        world.getEntityStore().putComponent(ref, PlayerRef.getComponentType(), playerRef);
        world.getEntityStore().putComponent(ref, Player.getComponentType(), new Player(playerRef));
        Universe.get().addPlayer(playerRef);
        print("[host] " + name + " joined (" + uuid + ")");
        plugin.getEventRegistry().dispatch(new PlayerConnectEvent(playerRef));
    }

    private void leave(PlayerRef playerRef) {
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(playerRef));
        Universe.get().removePlayer(playerRef.getUuid());
        world.getEntityStore().removeEntity(playerRef.getReference());
        print("[host] " + playerRef.getUsername() + " left");
    }

    private void runCommand(CommandSender sender, String input) {
        List<String> words = new ArrayList<>(Arrays.asList(input.strip().split("\\s+")));
        AbstractCommand command = plugin.getCommandRegistry().getCommands().stream()
                .filter(candidate -> matches(candidate, words.get(0)))
                .findFirst()
                .orElse(null);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words.get(0)));
            return;
        }
        words.remove(0);
        List<AbstractCommand> chain = new ArrayList<>(List.of(command));
        // Subcommands are matched greedily; the first word that matches no subcommand of the
        // current command ends the descent and starts the arguments.
        while (!words.isEmpty()) {
            AbstractCommand sub = command.getSubCommands().values().stream()
                    .filter(candidate -> matches(candidate, words.get(0)))
                    .findFirst()
                    .orElse(null);
            if (sub == null) {
                break;
            }
            command = sub;
            chain.add(sub);
            words.remove(0);
        }
        for (AbstractCommand link : chain) {
            // Every command on the chain must pass; a player passes a link in the
            // hytale:Adventurer group whatever its permission.
            boolean adventurer = sender instanceof PlayerRef && link.getPermissionGroups().contains("hytale:Adventurer");
            if (link.getPermission() != null && !adventurer && !sender.hasPermission(link.getPermission())) {
                sender.sendMessage(Message.raw("You do not have permission to use this command!"));
                return;
            }
        }
        if (!words.isEmpty() && !command.allowsExtraArguments()) {
            sender.sendMessage(Message.raw("Wrong number of arguments for /" + input.strip()));
            return;
        }
        CompletableFuture<Void> future = command.acceptCall(new CommandContext(sender, input.strip()));
        try {
            future.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            error("command /" + input.strip() + " failed: " + e);
        }
    }

    private static boolean matches(AbstractCommand command, String word) {
        return command.getName().equalsIgnoreCase(word)
                || command.getAliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(word));
    }

    private void sendPageEvent(PlayerRef playerRef, String pairs) throws InterruptedException {
        Player player = world.getEntityStore().getComponent(playerRef.getReference(), Player.getComponentType());
        if (!(player.getPageManager().getCustomPage() instanceof InteractiveCustomUIPage<?> page)) {
            error(playerRef.getUsername() + " has no interactive page open");
            return;
        }
        JsonObject data = new JsonObject();
        for (String pair : pairs.split("\\s+")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                data.addProperty(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The event runs on the world thread while this thread waits for it, for up to 60 seconds.
        world.execute(() -> {
            try {
                handle(page, playerRef, data);
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            error("page event failed: " + e);
        }
    }

    private <T> void handle(InteractiveCustomUIPage<T> page, PlayerRef playerRef, JsonObject data) {
        page.handleDataEvent(playerRef.getReference(), world.getEntityStore(),
                page.getEventDataCodec().decode(data, new ExtraInfo()));
    }

    /** The server console: it has every permission. */
    private static final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(Message message) {
            print("[console] " + message.getRawText());
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
