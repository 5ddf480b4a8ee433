// Stand-in for the server API: the server console.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {

    public ConsoleCommandSender() {
        super("CONSOLE");
    }

    // The console holds every permission.
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
