// Stand-in for the server API: every command of the server, by label.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandMap {

    // Lowercased labels, each also as "prefix:label". The plug-in removes entries by reflection, so
    // the field keeps this name.
    private final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * Adds the command under its name and aliases. A label that is already held keeps its command.
     */
    public void register(String prefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());

        for (String label : labels) {
            knownCommands.putIfAbsent(label.toLowerCase(), command);
            knownCommands.putIfAbsent((prefix + ":" + label).toLowerCase(), command);
        }

        command.commandMap = this;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    /**
     * Runs a command line, with or without its slash. False when its first word names no command.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = words(commandLine, 0);
        Command command = getCommand(words[0]);

        if (command == null) {
            return false;
        }

        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /**
     * Completes the last argument of a command line; a trailing space gives an empty last word.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = words(commandLine, -1);
        Command command = getCommand(words[0]);

        if (command == null || words.length < 2) {
            return List.of();
        }

        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private String[] words(String commandLine, int limit) {
        return (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", limit);
    }
}
