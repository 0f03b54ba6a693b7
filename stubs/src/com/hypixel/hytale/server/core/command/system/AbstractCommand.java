/* Stand-in for the game server's API (not the real server): common base of commands, with aliases, sub-commands, arguments and a permission. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    final Map<String, FlagArg> flagArgs = new LinkedHashMap<>();
    final Map<String, DefaultArg<?>> defaultArgs = new LinkedHashMap<>();
    private GameMode permissionGroup;
    private boolean requiresPermission = true;
    private String permission;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void addAliases(String... more) {
        aliases.addAll(List.of(more));
    }

    public boolean matches(String token) {
        if (name.equalsIgnoreCase(token)) return true;
        for (String a : aliases) {
            if (a.equalsIgnoreCase(token)) return true;
        }
        return false;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public Map<String, AbstractCommand> getSubCommands() {
        return subCommands;
    }

    public void setPermissionGroup(GameMode group) {
        this.permissionGroup = group;
    }

    public void requireNoPermission() {
        this.requiresPermission = false;
    }

    /** False does what requireNoPermission() does. */
    public void setPermissionRequired(boolean required) {
        this.requiresPermission = required;
    }

    public FlagArg withFlagArg(String argName, String argDescription) {
        FlagArg arg = new FlagArg(argName);
        flagArgs.put(argName.toLowerCase(Locale.ROOT), arg);
        return arg;
    }

    public <D> DefaultArg<D> withDefaultArg(String argName, String argDescription, ArgumentType<D> type,
                                            D defaultValue, String defaultValueDescription) {
        DefaultArg<D> arg = new DefaultArg<>(argName, type, defaultValue);
        defaultArgs.put(argName.toLowerCase(Locale.ROOT), arg);
        return arg;
    }

    /**
     * Gives this command (and its sub-commands) the node prefix + "." + name, lower-cased; a
     * sub-command without a permission group of its own gets this command's.
     */
    void assignPermission(String prefix) {
        permission = (prefix + "." + name).toLowerCase(Locale.ROOT);
        for (AbstractCommand sub : subCommands.values()) {
            if (sub.permissionGroup == null) sub.permissionGroup = permissionGroup;
            sub.assignPermission(permission);
        }
    }

    /** Allowed with no permission required, for a player in the permission group's game mode, or with the node. */
    public boolean canUse(PlayerRef player) {
        if (!requiresPermission) return true;
        if (permissionGroup != null && player.getGameMode() == permissionGroup) return true;
        return permission == null || PermissionsModule.get().hasPermission(player.getUuid(), permission);
    }

    public String usage() {
        StringBuilder sb = new StringBuilder("/" + name);
        if (!subCommands.isEmpty()) sb.append(" <").append(String.join("|", subCommands.keySet())).append('>');
        for (String f : flagArgs.keySet()) sb.append(" [--").append(f).append(']');
        for (String d : defaultArgs.keySet()) sb.append(" [--").append(d).append("=<value>]");
        return sb.toString();
    }

    /** Runs the command for a player whose arguments were parsed into ctx; completes when it has run. */
    protected abstract CompletableFuture<Void> run(CommandContext ctx);
}
