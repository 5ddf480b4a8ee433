/*
 * Lets admins define chat commands at runtime: each is a named list of delayed console commands,
 * stored in the plugin config and registered on the server's command map. The /simplecommands
 * handler (onCommand and onTabComplete) edits the entries under commands.<name>, which hold an
 * access value and a list of actions. It then saves the config and registers or unregisters the
 * matching SimpleDynamicCommand. When a player runs a custom command, SimpleDynamicCommand calls
 * executeCustomCommand, which rereads the config, checks access, fills placeholders and dispatches
 * each action from the console, at once or after a scheduled delay. The fields commandMap and
 * registeredCommands are shared state: commandMap must be set in onEnable before any registration,
 * and registeredCommands holds only commands this plugin registered itself.
 */
package de.VelreLia.simpleCommands;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the plugin and as the executor and tab completer of its own admin command, and also
 * hosts the logic that the dynamic commands call back into.
 */
public class SimpleCommands extends JavaPlugin implements TabExecutor {

    private static final String CREDIT_MINECRAFT = "ExampleCrafter";
    private static final String CREDIT_DISCORD = "example_member";

    /**
     * Taken from the server in onEnable; every register and unregister path uses it, so nothing
     * may register before onEnable has run.
     */
    private CommandMap commandMap;
    /**
     * Maps each lowercase custom name to the Command object this plugin put into the command map;
     * it is what tells our own commands apart from foreign ones and what unregistering works from.
     */
    private final Map<String, Command> registeredCommands = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled default config only if none exists yet, so later getConfig calls have
        // a file to back them.
        saveDefaultConfig();

        commandMap = Bukkit.getServer().getCommandMap();

        PluginCommand pluginCommand = getCommand("simplecommands");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
        }

        // Migration has to run before registration so that entries in the old list format already
        // have actions when they are registered and later executed.
        migrateOldConfigFormat();
        registerAllCustomCommands();
        // Resends the command tree to players already online, so custom commands appear in their
        // client-side suggestions without a rejoin.
        updateOnlinePlayerCommands();

        getLogger().info("SimpleCommands wurde aktiviert!");
        getLogger().info("Created by " + CREDIT_MINECRAFT + " | Discord: " + CREDIT_DISCORD);
    }

    @Override
    public void onDisable() {
        // Removes the custom labels from the command map so a later enable can register them again
        // without finding them taken.
        unregisterAllCustomCommands();
        saveConfig();

        getLogger().info("SimpleCommands wurde deaktiviert!");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning false is left only for a foreign command; every other path returns true so the
        // server never prints the usage text on top of our own messages.
        if (!command.getName().equalsIgnoreCase("simplecommands")) {
            return false;
        }

        if (!sender.hasPermission("simplecommands.admin")) {
            send(sender, "Dafür hast du keine Rechte.", NamedTextColor.RED);
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand is lowercased, so "/sc CREATE" and "/sc create" behave the same; anything
        // unknown falls through to the help text.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create" -> createCommand(sender, args);
            case "add" -> addAction(sender, args);
            case "setaccess" -> setAccess(sender, args);
            case "remove" -> removeAction(sender, args);
            case "delete" -> deleteCommand(sender, args);
            case "list" -> listCommands(sender);
            case "info" -> infoCommand(sender, args);
            case "reload" -> reloadSimpleCommands(sender);
            case "credits" -> sendCredits(sender);
            case "help" -> sendHelp(sender);
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Expects args laid out as create, name, access, delay, then the command words; for "/sc
     * create hi everyone 0s msg %player% hey" the name is "hi", access "everyone", delay 0 and the
     * stored command "msg %player% hey".
     */
    private void createCommand(CommandSender sender, String[] args) {
        if (args.length < 5) {
            send(sender, "Benutzung: /sc create <name> <everyone|op> <delay> <command>", NamedTextColor.YELLOW);
            send(sender, "Beispiel: /sc create hi everyone 0s msg %player% hey", NamedTextColor.GRAY);
            send(sender, "Delay-Beispiele: 0ms, 500ms, 5s, 2m, 1h", NamedTextColor.GRAY);
            return;
        }

        // Lowercases the name and strips slashes, so "/Hi" is stored and registered as "hi".
        String name = cleanCommandName(args[1]);
        String access = args[2].toLowerCase();
        String delayInput = args[3];

        if (!isValidCustomCommandName(name)) {
            send(sender, "Der Name darf nur Buchstaben, Zahlen, _ und - enthalten.", NamedTextColor.RED);
            return;
        }

        if (isReservedCommandName(name)) {
            send(sender, "Diesen Namen kannst du nicht benutzen.", NamedTextColor.RED);
            return;
        }

        if (!isValidAccess(access)) {
            send(sender, "Access muss everyone oder op sein.", NamedTextColor.RED);
            return;
        }

        Long delayMs = parseDelayToMilliseconds(delayInput);
        if (delayMs == null) {
            send(sender, "Ungültige Verzögerung. Nutze z.B. 0ms, 500ms, 5s, 2m oder 1h.", NamedTextColor.RED);
            return;
        }

        // The config is checked first, for an existing SimpleCommand; the command map is checked
        // second, for a label owned by something else, which is only refused if this plugin did
        // not register it.
        if (getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es schon.", NamedTextColor.RED);
            return;
        }

        Command existingCommand = commandMap.getCommand(name);
        if (existingCommand != null && !registeredCommands.containsKey(name)) {
            send(sender, "Es gibt bereits einen Server-Command mit diesem Namen.", NamedTextColor.RED);
            return;
        }

        // Everything from index 4 onward is joined with single spaces, so the target command may
        // contain any number of words.
        String minecraftCommand = joinArgs(args, 4);
        minecraftCommand = removeSlash(minecraftCommand);

        List<Map<String, Object>> actions = new ArrayList<>();
        actions.add(createActionMap(delayMs, minecraftCommand));

        // The config is written and saved before registration, because the registered command
        // reads its actions from the config each time it runs.
        getConfig().set("commands." + name + ".access", access);
        getConfig().set("commands." + name + ".actions", actions);
        saveConfig();

        registerCustomCommand(name);
        updateOnlinePlayerCommands();

        send(sender, "SimpleCommand /" + name + " wurde erstellt.", NamedTextColor.GREEN);
    }

    /**
     * Only the config changes here; no re-registration is needed because executeCustomCommand
     * reads the actions list at run time.
     */
    private void addAction(CommandSender sender, String[] args) {
        if (args.length < 4) {
            send(sender, "Benutzung: /sc add <name> <delay> <command>", NamedTextColor.YELLOW);
            send(sender, "Beispiel: /sc add hi 5s say %player% hat /hi benutzt", NamedTextColor.GRAY);
            return;
        }

        String name = cleanCommandName(args[1]);
        String delayInput = args[2];

        if (!getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        Long delayMs = parseDelayToMilliseconds(delayInput);
        if (delayMs == null) {
            send(sender, "Ungültige Verzögerung. Nutze z.B. 0ms, 500ms, 5s, 2m oder 1h.", NamedTextColor.RED);
            return;
        }

        String minecraftCommand = joinArgs(args, 3);
        minecraftCommand = removeSlash(minecraftCommand);

        // getActions returns a fresh mutable list, so appending to it and writing it back replaces
        // the whole stored list.
        List<Map<String, Object>> actions = getActions(name);
        actions.add(createActionMap(delayMs, minecraftCommand));

        getConfig().set("commands." + name + ".actions", actions);
        saveConfig();

        send(sender, "Aktion wurde zu /" + name + " hinzugefügt.", NamedTextColor.GREEN);
    }

    private void setAccess(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Benutzung: /sc setaccess <name> <everyone|op>", NamedTextColor.YELLOW);
            return;
        }

        String name = cleanCommandName(args[1]);
        String access = args[2].toLowerCase();

        if (!getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        if (!isValidAccess(access)) {
            send(sender, "Access muss everyone oder op sein.", NamedTextColor.RED);
            return;
        }

        // Takes effect at once, since the access value is reread from the config on every
        // execution.
        getConfig().set("commands." + name + ".access", access);
        saveConfig();

        send(sender, "/" + name + " darf jetzt benutzt werden von: " + access, NamedTextColor.GREEN);
    }

    private void removeAction(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Benutzung: /sc remove <name> <nummer>", NamedTextColor.YELLOW);
            return;
        }

        String name = cleanCommandName(args[1]);

        if (!getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        int number;

        try {
            number = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            send(sender, "Bitte gib eine gültige Nummer ein.", NamedTextColor.RED);
            return;
        }

        // Numbers are 1-based, matching the numbering printed by info; number 2 removes list index
        // 1, and 0 or anything past the size is refused.
        List<Map<String, Object>> actions = getActions(name);

        if (number < 1 || number > actions.size()) {
            send(sender, "Diese Nummer gibt es nicht.", NamedTextColor.RED);
            return;
        }

        Map<String, Object> removedAction = actions.remove(number - 1);
        getConfig().set("commands." + name + ".actions", actions);
        saveConfig();

        send(sender, "Aktion entfernt: " + removedAction.get("command"), NamedTextColor.GREEN);
    }

    private void deleteCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Benutzung: /sc delete <name>", NamedTextColor.YELLOW);
            return;
        }

        String name = cleanCommandName(args[1]);

        if (!getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        // Setting the path to null removes the whole entry, access and actions included.
        getConfig().set("commands." + name, null);
        saveConfig();

        // If the name was never registered by this plugin, unregisterCustomCommand leaves the
        // command map untouched.
        unregisterCustomCommand(name);
        updateOnlinePlayerCommands();

        send(sender, "/" + name + " wurde gelöscht.", NamedTextColor.GREEN);
    }

    private void listCommands(CommandSender sender) {
        send(sender, "SimpleCommands by " + CREDIT_MINECRAFT + " | Discord: " + CREDIT_DISCORD, NamedTextColor.DARK_GRAY);

        ConfigurationSection section = getConfig().getConfigurationSection("commands");

        if (section == null || section.getKeys(false).isEmpty()) {
            send(sender, "Es gibt noch keine SimpleCommands.", NamedTextColor.YELLOW);
            return;
        }

        send(sender, "SimpleCommands:", NamedTextColor.GREEN);

        for (String name : section.getKeys(false)) {
            // A missing access value is shown as everyone, the same default that execution uses.
            String access = getConfig().getString("commands." + name + ".access", "everyone");
            int actionAmount = getActions(name).size();

            send(sender, "- /" + name + " [" + access + "] " + actionAmount + " Aktion(en)", NamedTextColor.GRAY);
        }
    }

    private void infoCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "Benutzung: /sc info <name>", NamedTextColor.YELLOW);
            return;
        }

        String name = cleanCommandName(args[1]);

        if (!getConfig().contains("commands." + name)) {
            send(sender, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        String access = getConfig().getString("commands." + name + ".access", "everyone");
        List<Map<String, Object>> actions = getActions(name);

        send(sender, "Info für /" + name + ":", NamedTextColor.GOLD);
        send(sender, "Access: " + access, NamedTextColor.YELLOW);
        send(sender, "Created by " + CREDIT_MINECRAFT + " | Discord: " + CREDIT_DISCORD, NamedTextColor.DARK_GRAY);

        if (actions.isEmpty()) {
            send(sender, "Keine Aktionen gespeichert.", NamedTextColor.RED);
            return;
        }

        for (int i = 0; i < actions.size(); i++) {
            Map<String, Object> action = actions.get(i);
            // Delays are shown in the largest unit that divides them evenly, so the output matches
            // what formatDelay produces.
            long delayMs = getDelayFromAction(action);
            String actionCommand = String.valueOf(action.getOrDefault("command", ""));

            send(sender, (i + 1) + ". [" + formatDelay(delayMs) + "] " + actionCommand, NamedTextColor.GRAY);
        }
    }

    /**
     * The order matters: the config is reread and migrated first, then every old registration is
     * dropped and the current entries are registered, so renamed or deleted entries vanish and new
     * ones appear.
     */
    private void reloadSimpleCommands(CommandSender sender) {
        reloadConfig();
        migrateOldConfigFormat();
        unregisterAllCustomCommands();
        registerAllCustomCommands();
        updateOnlinePlayerCommands();

        send(sender, "SimpleCommands wurde neu geladen.", NamedTextColor.GREEN);
    }

    private void sendCredits(CommandSender sender) {
        send(sender, "SimpleCommands Credits", NamedTextColor.GOLD);
        send(sender, "Minecraft: " + CREDIT_MINECRAFT, NamedTextColor.YELLOW);
        send(sender, "Discord: " + CREDIT_DISCORD, NamedTextColor.YELLOW);
    }

    private void registerAllCustomCommands() {
        ConfigurationSection section = getConfig().getConfigurationSection("commands");

        if (section == null) {
            return;
        }

        // Only top-level keys are taken, so each direct child of commands becomes one command
        // name.
        for (String name : section.getKeys(false)) {
            registerCustomCommand(name);
        }
    }

    private void registerCustomCommand(String name) {
        String commandName = cleanCommandName(name);

        // Already registered by this plugin: returning early keeps a reload or a repeated create
        // from adding a second Command object for the same name.
        if (registeredCommands.containsKey(commandName)) {
            return;
        }

        // A label that resolves to a command this plugin did not register is left alone and only
        // logged, so plugin or vanilla commands are never shadowed.
        Command existingCommand = commandMap.getCommand(commandName);

        if (existingCommand != null && !registeredCommands.containsKey(commandName)) {
            getLogger().warning("Der Command /" + commandName + " existiert bereits und wurde nicht registriert.");
            return;
        }

        Command customCommand = new SimpleDynamicCommand(this, commandName);
        // The fallback prefix simplecommands makes the command reachable both as /name and as
        // /simplecommands:name, which is why both labels are removed later.
        commandMap.register("simplecommands", customCommand);
        registeredCommands.put(commandName, customCommand);
    }

    private void unregisterCustomCommand(String name) {
        String commandName = cleanCommandName(name);
        Command command = registeredCommands.remove(commandName);

        // A name skipped at registration belongs to another command, so its labels stay.
        if (command == null) {
            return;
        }

        // Detaching the Command object alone does not clear the map's label lookup, so both labels
        // are also removed from knownCommands directly.
        command.unregister(commandMap);

        removeKnownCommand(commandName);
        removeKnownCommand("simplecommands:" + commandName);
    }

    private void unregisterAllCustomCommands() {
        // The keys are copied first because unregisterCustomCommand removes entries from
        // registeredCommands while the loop runs, which would break iteration over the live key
        // set.
        List<String> commandNames = new ArrayList<>(registeredCommands.keySet());

        for (String commandName : commandNames) {
            unregisterCustomCommand(commandName);
        }

        registeredCommands.clear();
    }

    /**
     * Reads everything from the config at call time, so edits made with add, remove or setaccess
     * apply to the very next run without re-registering.
     */
    private void executeCustomCommand(Player player, String commandName) {
        commandName = cleanCommandName(commandName);

        if (!getConfig().contains("commands." + commandName)) {
            send(player, "Diesen SimpleCommand gibt es nicht.", NamedTextColor.RED);
            return;
        }

        String access = getConfig().getString("commands." + commandName + ".access", "everyone");

        // Access is checked against operator status only; any value other than op, everyone
        // included, lets every player through.
        if (access.equalsIgnoreCase("op") && !player.isOp()) {
            send(player, "Diesen Command dürfen nur Operator benutzen.", NamedTextColor.RED);
            return;
        }

        List<Map<String, Object>> actions = getActions(commandName);

        if (actions.isEmpty()) {
            send(player, "Dieser SimpleCommand hat keine Aktionen.", NamedTextColor.RED);
            return;
        }

        // Every delay counts from the moment of invocation, not from the previous action; with
        // actions at 5s and 2s, the 2s one runs first. Actions with no delay run synchronously in
        // list order.
        for (Map<String, Object> action : actions) {
            long delayMs = getDelayFromAction(action);
            String savedCommand = String.valueOf(action.getOrDefault("command", ""));

            // Blank commands are skipped; getActions turns a missing command into an empty string,
            // so this is where such entries drop out.
            if (savedCommand.isBlank()) {
                continue;
            }

            // Placeholders are filled in now, while the player is present, so a delayed action
            // uses the name and position from the moment of invocation.
            String withPlaceholders = applyPlaceholders(savedCommand, player);
            String finalCommand = removeSlash(withPlaceholders);

            if (delayMs <= 0) {
                dispatchConsoleCommand(finalCommand);
            } else {
                long ticks = millisecondsToTicks(delayMs);

                // The lambda captures finalCommand, a per-iteration local, so each scheduled task
                // keeps its own command string.
                Bukkit.getScheduler().runTaskLater(this, () -> dispatchConsoleCommand(finalCommand), ticks);
            }
        }
    }

    private void dispatchConsoleCommand(String command) {
        // Runs with console rights, so the saved commands can do things the invoking player could
        // not do directly.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Normalises each stored map into a fresh one with a Long delay and a String command. A
     * numeric delay is kept as is, a string such as "5s" is parsed, and anything else or an
     * unparseable string becomes 0. The list returned is new and mutable, so callers may edit it
     * and write it back.
     */
    private List<Map<String, Object>> getActions(String commandName) {
        List<Map<?, ?>> rawActions = getConfig().getMapList("commands." + commandName + ".actions");
        List<Map<String, Object>> actions = new ArrayList<>();

        for (Map<?, ?> rawAction : rawActions) {
            Object delayObject = rawAction.get("delay");
            Object commandObject = rawAction.get("command");
            long delay = 0;
            String actionCommand = "";

            if (delayObject instanceof Number number) {
                delay = number.longValue();
            } else if (delayObject instanceof String string) {
                Long parsedDelay = parseDelayToMilliseconds(string);
                delay = parsedDelay == null ? 0 : parsedDelay;
            }

            if (commandObject != null) {
                actionCommand = String.valueOf(commandObject);
            }

            Map<String, Object> action = new HashMap<>();
            action.put("delay", delay);
            action.put("command", actionCommand);

            actions.add(action);
        }

        return actions;
    }

    private Map<String, Object> createActionMap(long delayMs, String command) {
        Map<String, Object> action = new HashMap<>();

        action.put("delay", delayMs);
        action.put("command", command);

        return action;
    }

    /**
     * Accepts the same shapes as getActions, so it also copes with maps that have not been
     * normalised; any other type yields 0, meaning run immediately.
     */
    private long getDelayFromAction(Map<String, Object> action) {
        Object delayObject = action.get("delay");

        if (delayObject instanceof Number number) {
            return number.longValue();
        }

        if (delayObject instanceof String string) {
            Long parsedDelay = parseDelayToMilliseconds(string);
            return parsedDelay == null ? 0 : parsedDelay;
        }

        return 0;
    }

    /**
     * Returns milliseconds, or null for null, blank, negative or unrecognised input. A comma is
     * read as a decimal point, so "1,5s" becomes 1500; a bare number is taken as milliseconds, so
     * "250" is 250.
     */
    private Long parseDelayToMilliseconds(String input) {
        if (input == null) {
            return null;
        }

        String value = input.trim().toLowerCase().replace(",", ".");

        if (value.isBlank()) {
            return null;
        }

        try {
            // The pattern allows no sign, so "-5" fails here and, ending in no known unit, returns
            // null.
            if (value.matches("\\d+(\\.\\d+)?")) {
                double milliseconds = Double.parseDouble(value);
                return Math.round(milliseconds);
            }

            // The ms suffix must be tested before s, because "500ms" also ends in s and would
            // otherwise be read as "500m" seconds and fail.
            if (value.endsWith("ms")) {
                return parseNumberWithUnit(value, "ms", 1L);
            }

            if (value.endsWith("sek")) {
                return parseNumberWithUnit(value, "sek", 1000L);
            }

            if (value.endsWith("sec")) {
                return parseNumberWithUnit(value, "sec", 1000L);
            }

            // For "2.5s" the number part is "2.5", which gives round(2.5 * 1000) = 2500.
            if (value.endsWith("s")) {
                return parseNumberWithUnit(value, "s", 1000L);
            }

            if (value.endsWith("min")) {
                return parseNumberWithUnit(value, "min", 60000L);
            }

            if (value.endsWith("m")) {
                return parseNumberWithUnit(value, "m", 60000L);
            }

            if (value.endsWith("std")) {
                return parseNumberWithUnit(value, "std", 3600000L);
            }

            if (value.endsWith("h")) {
                return parseNumberWithUnit(value, "h", 3600000L);
            }

            return null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Cuts off the suffix and multiplies the rest; for "2m" with multiplier 60000 that is 120000.
     * An empty number part, as in "s" alone, or a negative number gives null.
     */
    private Long parseNumberWithUnit(String input, String unit, long multiplier) {
        String numberPart = input.substring(0, input.length() - unit.length());

        if (numberPart.isBlank()) {
            return null;
        }

        double number = Double.parseDouble(numberPart);

        if (number < 0) {
            return null;
        }

        return Math.round(number * multiplier);
    }

    // One server tick is 50 ms; at least one tick is always waited.
    private long millisecondsToTicks(long milliseconds) {
        // The division rounds up: 500 ms gives 10 ticks, 75 ms gives ceil(1.5) = 2, and 1 ms gives
        // 1.
        return Math.max(1, (long) Math.ceil(milliseconds / 50.0));
    }

    /**
     * Picks the largest unit that divides evenly: 7200000 gives "2h", 90000 gives "90s" because it
     * is no whole number of minutes, and 1500 gives "1500ms". Zero or less is shown as "0s".
     */
    private String formatDelay(long delayMs) {
        if (delayMs <= 0) {
            return "0s";
        }

        if (delayMs % 3600000 == 0) {
            return (delayMs / 3600000) + "h";
        }

        if (delayMs % 60000 == 0) {
            return (delayMs / 60000) + "m";
        }

        if (delayMs % 1000 == 0) {
            return (delayMs / 1000) + "s";
        }

        return delayMs + "ms";
    }

    private String applyPlaceholders(String command, Player player) {
        // Replacements run in this order and are plain text, not patterns; for a player named
        // PlayerOne, "msg %player% hey" becomes "msg PlayerOne hey". Coordinates are block
        // coordinates, and @s is also turned into the player's name.
        return command
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%world%", player.getWorld().getName())
                .replace("%x%", String.valueOf(player.getLocation().getBlockX()))
                .replace("%y%", String.valueOf(player.getLocation().getBlockY()))
                .replace("%z%", String.valueOf(player.getLocation().getBlockZ()))
                .replace("@s", player.getName());
    }

    /**
     * Converts entries that still hold a plain string list under .commands into actions with delay
     * 0, with any leading slash dropped. Entries that already have actions, or whose old list is
     * empty, are left as they are, and the file is saved only if something changed.
     */
    private void migrateOldConfigFormat() {
        ConfigurationSection section = getConfig().getConfigurationSection("commands");

        if (section == null) {
            return;
        }

        boolean changed = false;

        for (String name : section.getKeys(false)) {
            String oldPath = "commands." + name + ".commands";
            String newPath = "commands." + name + ".actions";

            if (getConfig().contains(newPath)) {
                continue;
            }

            List<String> oldCommands = getConfig().getStringList(oldPath);

            if (oldCommands.isEmpty()) {
                continue;
            }

            List<Map<String, Object>> actions = new ArrayList<>();

            for (String oldCommand : oldCommands) {
                actions.add(createActionMap(0, removeSlash(oldCommand)));
            }

            getConfig().set(newPath, actions);
            // The old key is removed so that the entry has only one source of actions afterwards.
            getConfig().set(oldPath, null);
            changed = true;
        }

        if (changed) {
            saveConfig();
            getLogger().info("Alte Config wurde automatisch in das neue Action-System umgewandelt.");
        }
    }

    // Removes the entry from the command map's internal knownCommands map via reflection.
    private void removeKnownCommand(String commandName) {
        try {
            // The field is looked up on the runtime class of the map, walking up through its
            // superclasses, because the field may be declared in a parent class.
            Field knownCommandsField = findField(commandMap.getClass(), "knownCommands");

            if (knownCommandsField == null) {
                getLogger().warning("knownCommands Feld wurde nicht gefunden.");
                return;
            }

            knownCommandsField.setAccessible(true);

            Object object = knownCommandsField.get(commandMap);

            if (!(object instanceof Map<?, ?> knownCommands)) {
                return;
            }

            // Keys are removed in lowercase, the same form in which the names were registered.
            knownCommands.remove(commandName.toLowerCase());
        } catch (Exception exception) {
            getLogger().warning("Konnte /" + commandName + " nicht aus knownCommands entfernen.");
        }
    }

    /**
     * Tries getDeclaredField on each class from the given one up to Object, returning the first
     * match, or null once the hierarchy runs out.
     */
    private Field findField(Class<?> clazz, String fieldName) {
        Class<?> currentClass = clazz;

        while (currentClass != null) {
            try {
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }

        return null;
    }

    private void updateOnlinePlayerCommands() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.updateCommands();
        }
    }

    private boolean isValidAccess(String access) {
        return access.equalsIgnoreCase("everyone") || access.equalsIgnoreCase("op");
    }

    private boolean isReservedCommandName(String name) {
        // Compared case-insensitively, and only against the exact names listed here; create runs
        // this check after the name has been cleaned.
        return name.equalsIgnoreCase("simplecommands")
                || name.equalsIgnoreCase("sc")
                || name.equalsIgnoreCase("minecraft")
                || name.equalsIgnoreCase("bukkit")
                || name.equalsIgnoreCase("paper")
                || name.equalsIgnoreCase("plugins")
                || name.equalsIgnoreCase("pl")
                || name.equalsIgnoreCase("reload")
                || name.equalsIgnoreCase("stop")
                || name.equalsIgnoreCase("restart")
                || name.equalsIgnoreCase("op")
                || name.equalsIgnoreCase("deop");
    }

    private boolean isValidCustomCommandName(String name) {
        // Needs at least one character, so an empty name, or one that was only slashes before
        // cleaning, is refused.
        return name.matches("[a-zA-Z0-9_-]+");
    }

    private String cleanCommandName(String name) {
        // Removes every slash, not just a leading one, so "a/b" becomes "ab".
        return name.toLowerCase().replace("/", "");
    }

    private String removeSlash(String command) {
        // Only one leading slash is dropped, so "//say" becomes "/say".
        if (command.startsWith("/")) {
            return command.substring(1);
        }

        return command;
    }

    private String joinArgs(String[] args, int startIndex) {
        StringBuilder builder = new StringBuilder();

        for (int i = startIndex; i < args.length; i++) {
            if (i > startIndex) {
                builder.append(" ");
            }

            builder.append(args[i]);
        }

        return builder.toString();
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "SimpleCommands Hilfe:", NamedTextColor.GOLD);
        send(sender, "Created by " + CREDIT_MINECRAFT + " | Discord: " + CREDIT_DISCORD, NamedTextColor.DARK_GRAY);
        send(sender, "/sc create <name> <everyone|op> <delay> <command>", NamedTextColor.YELLOW);
        send(sender, "/sc add <name> <delay> <command>", NamedTextColor.YELLOW);
        send(sender, "/sc setaccess <name> <everyone|op>", NamedTextColor.YELLOW);
        send(sender, "/sc remove <name> <nummer>", NamedTextColor.YELLOW);
        send(sender, "/sc delete <name>", NamedTextColor.YELLOW);
        send(sender, "/sc list", NamedTextColor.YELLOW);
        send(sender, "/sc info <name>", NamedTextColor.YELLOW);
        send(sender, "/sc reload", NamedTextColor.YELLOW);
        send(sender, "/sc credits", NamedTextColor.YELLOW);
        send(sender, "Delay: 0ms, 500ms, 5s, 2m, 1h", NamedTextColor.GRAY);
    }

    private void send(CommandSender sender, String message, NamedTextColor color) {
        sender.sendMessage(Component.text(message, color));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Players without the admin permission get no suggestions at all, which matches onCommand
        // refusing them.
        if (!sender.hasPermission("simplecommands.admin")) {
            return List.of();
        }

        // args.length is the position being typed: 1 is the subcommand, 2 the name, 3 and 4 the
        // later arguments, with the suggestions chosen per subcommand.
        if (args.length == 1) {
            return filter(List.of("create", "add", "setaccess", "remove", "delete", "list", "info", "reload", "credits", "help"), args[0]);
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("add") || subCommand.equals("setaccess") || subCommand.equals("remove") || subCommand.equals("delete") || subCommand.equals("info")) {
                return filter(getCustomCommandNames(), args[1]);
            }
        }

        if (args.length == 3) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("create") || subCommand.equals("setaccess")) {
                return filter(List.of("everyone", "op"), args[2]);
            }

            // For add the delay is the third argument, while for create it is the fourth, after
            // access.
            if (subCommand.equals("add")) {
                return filter(List.of("0ms", "500ms", "1s", "5s", "10s", "1m", "1h"), args[2]);
            }
        }

        if (args.length == 4) {
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("create")) {
                return filter(List.of("0ms", "500ms", "1s", "5s", "10s", "1m", "1h"), args[3]);
            }
        }

        return List.of();
    }

    private List<String> getCustomCommandNames() {
        ConfigurationSection section = getConfig().getConfigurationSection("commands");

        if (section == null) {
            return List.of();
        }

        // Copied into a new list so that filter receives an independent snapshot of the config
        // keys.
        return new ArrayList<>(section.getKeys(false));
    }

    /**
     * Case-insensitive prefix match that keeps the original spelling and order of the options; an
     * empty input matches every option.
     */
    private List<String> filter(List<String> options, String input) {
        String lowerInput = input.toLowerCase();
        List<String> result = new ArrayList<>();

        for (String option : options) {
            if (option.toLowerCase().startsWith(lowerInput)) {
                result.add(option);
            }
        }

        return result;
    }

    /**
     * One instance is created per custom name. It holds no actions itself and defers to the plugin
     * on every call, so config edits take effect without rebuilding it.
     */
    private static class SimpleDynamicCommand extends Command {

        private final SimpleCommands plugin;
        private final String commandName;

        public SimpleDynamicCommand(SimpleCommands plugin, String commandName) {
            super(commandName);

            this.plugin = plugin;
            this.commandName = commandName;

            setDescription("SimpleCommand /" + commandName);
            setUsage("/" + commandName);
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // Only players can run these commands, because the placeholders need a player's name,
            // world and location.
            if (sender instanceof Player player) {
                plugin.executeCustomCommand(player, commandName);
                return true;
            }

            plugin.send(sender, "Dieser Command kann nur von Spielern benutzt werden.", NamedTextColor.RED);
            return true;
        }
    }
}
