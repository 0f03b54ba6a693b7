/* Stand-in for the game server's API (not the real server): registers a plug-in's commands, naming their permission nodes after the plug-in. */
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {
    private final String permissionPrefix;

    public CommandRegistry(String permissionPrefix) {
        this.permissionPrefix = permissionPrefix;
    }

    public void registerCommand(AbstractCommand command) {
        command.assignPermission(permissionPrefix + ".command");
        CommandManager.get().register(command);
    }
}
