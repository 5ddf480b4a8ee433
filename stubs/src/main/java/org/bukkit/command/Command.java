// Stand-in for the server API: a command that a command map runs by its labels.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases = List.of();
    private String description = "";
    private String usage = "";

    // The map this command is registered to. Unregistering only detaches it; the map keeps its
    // labels.
    CommandMap commandMap;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != commandMap) {
            return false;
        }

        this.commandMap = null;
        return true;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
