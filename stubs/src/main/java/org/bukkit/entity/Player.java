// Stand-in for the server API: a player on the server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final UUID uniqueId;
    private final World world = new World("world");
    private final Location location = new Location(0, 64, 0);
    private boolean op;

    public Player(String name) {
        super(name);
        // Derived from the name, as on a server without sign-in.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Operators hold every permission, other players none.
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void updateCommands() {
        Logger.getLogger("Server").info("Command-Liste an " + getName() + " gesendet.");
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }
}
