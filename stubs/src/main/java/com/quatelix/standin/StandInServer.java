// Stand-in for the Paper server: loads the plug-in from its jar as Paper does and drives it from a console.
// It also stands in for Mojang's profile API, GET /users/profiles/minecraft/<name>, on loopback.
package com.quatelix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private static final String PROFILES = "/users/profiles/minecraft/";

    private final PrintStream out;
    private final HttpServer mojang = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    /** Mojang profiles by lowercase name: Mojang ignores a name's case. */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** Online players by lowercase name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(plain(message));
        }
    };

    public StandInServer(File pluginJar, File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        mojang.createContext(PROFILES, this::answerProfile);
        mojang.start();
        System.setProperty("crackguard.mojang-url", "http://127.0.0.1:" + mojang.getAddress().getPort() + PROFILES);
        Bukkit.setServer(this);
        plugins.put("floodgate", new Plugin() {
        });

        URLClassLoader loader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            // Only command names are read from plugin.yml, so aliases, usage and permission
            // entries have no effect here, unlike Bukkit, which applies them.
            commands.put((String) command, new PluginCommand((String) command));
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    /** Loads the plug-in jar given first, then reads the console until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), new File("plugins"), System.out);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.equals("stop"); line = console.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2])
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
            case "quit" -> quit(getPlayerExact(words[1]));
            case "account" -> {
                JsonObject profile = new JsonObject();
                profile.addProperty("id", words[2].replace("-", ""));
                profile.addProperty("name", words[1]);
                accounts.put(words[1].toLowerCase(), profile);
            }
            case "tab" -> {
                String[] args = words.length > 2 ? Arrays.copyOfRange(words, 2, words.length) : new String[]{""};
                PluginCommand command = command(words[1]);
                out.println(command.getTabCompleter().onTabComplete(console, command, words[1], args));
            }
            default -> command(words[0]).getExecutor()
                    .onCommand(console, command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void stop() {
        plugin.onDisable();
        mojang.stop(0);
    }

    private void answerProfile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PROFILES.length());
        JsonObject profile = accounts.get(name.toLowerCase());
        if (profile == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = profile.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private PluginCommand command(String name) {
        PluginCommand command = commands.get(name);
        if (command == null) throw new IllegalArgumentException("Unknown command: " + name);
        return command;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers non-public handlers
        // declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(annotation.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    private void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A handler that throws ends the event and the error propagates here, unlike
                // Bukkit, which logs the error and still calls the remaining handlers.
                throw new IllegalStateException(e);
            }
        }
    }

    private void join(String name, UUID uuid) {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        // Pre-login runs off the main thread, as on Paper.
        CompletableFuture.runAsync(() -> callEvent(login)).join();
        if (login.kickMessage() != null) {
            out.println(name + " could not join: " + plain(login.kickMessage()));
            return;
        }
        StandInPlayer player = new StandInPlayer(name, uuid);
        players.put(name.toLowerCase(), player);
        callEvent(new PlayerJoinEvent(player));
        out.println(name + " joined as " + plain(player.displayName) + ", listed as " + plain(player.listName));
    }

    private void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A connected player: not op, so it has no permissions. */
    private class StandInPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private Component displayName;
        private Component listName;

        StandInPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
            this.displayName = Component.text(name);
            this.listName = displayName;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every check fails, unlike Bukkit, where a non-op player still holds permissions
            // whose default is true.
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("to " + name + ": " + plain(message));
        }

        @Override
        public void kick(Component message) {
            // Prints and quits at once with no kick event, unlike Bukkit, which first fires
            // PlayerKickEvent and lets it be cancelled.
            out.println(name + " was kicked: " + plain(message));
            quit(this);
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public void playerListName(Component name) {
            this.listName = name;
        }
    }
}
