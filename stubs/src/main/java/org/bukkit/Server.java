// Stand-in for the server API: the server, and the console program that does a server's part for
// one plug-in. It loads the plug-in named by plugin.yml, ticks 20 times a second and runs each typed
// line as the console or, written "<player>: <line>", as that player.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final CommandMap commandMap = new CommandMap();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public Server() {
        Bukkit.server = this;

        // This say sends only the joined words; the game's own say puts the sender's name in
        // brackets before them.
        commandMap.register("minecraft", new Command("say") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                Component text = Component.text(String.join(" ", args));
                console.sendMessage(text);
                players.values().forEach(player -> player.sendMessage(text));
                return true;
            }
        });

        commandMap.register("minecraft", new Command("op") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                for (String name : args) {
                    getPlayer(name).setOp(true);
                    sender.sendMessage(Component.text(name + " ist jetzt Operator."));
                }
                return true;
            }
        });
    }

    /**
     * Registers the commands of plugin.yml under the plug-in's name, creates its main class with
     * the data folder pluginsFolder/name and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(File pluginsFolder) throws IOException, ReflectiveOperationException {
        ClassLoader loader = Server.class.getClassLoader();
        Map<String, Object> description;

        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(input);
        }

        String name = (String) description.get("name");
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());

        commands.forEach((label, properties) -> {
            // Only aliases are read from plugin.yml here; Bukkit also applies each command's
            // description, usage and permission.
            PluginCommand command = new PluginCommand(label);
            command.setAliases((List<String>) properties.getOrDefault("aliases", List.of()));
            commandMap.register(name, command);
        });

        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onEnable();
    }

    public void disable() {
        // Only onDisable runs here; disabling in Bukkit also cancels the plug-in's scheduled
        // tasks.
        plugin.onDisable();
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // A player joins the first time he is named.
    public Player getPlayer(String name) {
        // Bukkit's getPlayer gives null for a name no online player has; here every name yields a
        // player.
        return players.computeIfAbsent(name, Player::new);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }

        sender.sendMessage(Component.text("Unbekannter Befehl: " + commandLine.split(" ")[0]));
        return false;
    }

    /**
     * Runs one typed line. "tab <line>" prints the completions of that line instead.
     */
    public void type(String line) {
        CommandSender sender = console;
        Matcher matcher = PLAYER_LINE.matcher(line);

        if (matcher.matches()) {
            sender = getPlayer(matcher.group(1));
            line = matcher.group(2);
        }

        if (line.startsWith("tab ")) {
            List<String> completions = commandMap.tabComplete(sender, line.substring(4));
            System.out.println("[" + sender.getName() + "] Tab: " + String.join(", ", completions));
        } else if (!line.isBlank()) {
            dispatchCommand(sender, line);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");

        Server server = new Server();
        server.load(new File("plugins"));

        // Typed lines and ticks both lock the server, so a task never runs in the middle of a line.
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (server) {
                server.getScheduler().advance(1);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;

        while ((line = input.readLine()) != null && !List.of("stop", "/stop").contains(line.strip())) {
            synchronized (server) {
                server.type(line);
            }
        }

        ticker.shutdownNow();

        synchronized (server) {
            server.disable();
        }
    }
}
