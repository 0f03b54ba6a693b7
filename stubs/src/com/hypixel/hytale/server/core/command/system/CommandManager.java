/* Stand-in for the game server's API (not the real server): finds a typed command by name or alias, parses its arguments and runs it. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandManager {
    private static volatile CommandManager instance = new CommandManager();

    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public static CommandManager get() {
        return instance;
    }

    public static void reset() {
        instance = new CommandManager();
    }

    public void register(AbstractCommand command) {
        commands.add(command);
    }

    /** Runs a command line (with or without a leading '/') as the player; completes once it has run. */
    public CompletableFuture<Void> handleCommand(PlayerRef sender, String commandLine) {
        List<String> tokens = tokenize(commandLine.strip().replaceFirst("^/", ""));
        if (tokens.isEmpty()) return CompletableFuture.completedFuture(null);
        AbstractCommand command = null;
        for (AbstractCommand c : commands) {
            if (c.matches(tokens.get(0))) command = c;
        }
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + tokens.get(0)));
            return CompletableFuture.completedFuture(null);
        }
        int next = 1;
        // Only the command that runs is checked, so a sub-command may be allowed where its collection is not.
        while (!command.getSubCommands().isEmpty()) {
            AbstractCommand sub = next < tokens.size() && !tokens.get(next).startsWith("--")
                    ? command.getSubCommands().get(tokens.get(next).toLowerCase(Locale.ROOT)) : null;
            if (sub == null) {
                if (!command.canUse(sender)) return denied(sender);
                String what = next < tokens.size() ? "Unknown sub-command '" + tokens.get(next) + "'. " : "";
                sender.sendMessage(Message.raw(what + "Usage: " + command.usage()));
                return CompletableFuture.completedFuture(null);
            }
            command = sub;
            next++;
        }
        if (!command.canUse(sender)) return denied(sender);
        Map<String, Object> values = new HashMap<>();
        Set<String> flags = new HashSet<>();
        for (String token : tokens.subList(next, tokens.size())) {
            String error = parseArgument(command, token, values, flags);
            if (error != null) {
                sender.sendMessage(Message.raw(error + " Usage: " + command.usage()));
                return CompletableFuture.completedFuture(null);
            }
        }
        return command.run(new CommandContext(sender, values, flags));
    }

    private static CompletableFuture<Void> denied(PlayerRef sender) {
        sender.sendMessage(Message.raw("You do not have permission to use this command."));
        return CompletableFuture.completedFuture(null);
    }

    private static String parseArgument(AbstractCommand command, String token, Map<String, Object> values, Set<String> flags) {
        if (!token.startsWith("--")) return "Unexpected argument '" + token + "'.";
        int eq = token.indexOf('=');
        String name = (eq < 0 ? token.substring(2) : token.substring(2, eq)).toLowerCase(Locale.ROOT);
        if (eq < 0) {
            if (!command.flagArgs.containsKey(name)) return "Unknown flag --" + name + ".";
            flags.add(name);
            return null;
        }
        DefaultArg<?> arg = command.defaultArgs.get(name);
        if (arg == null) return "Unknown argument --" + name + ".";
        try {
            values.put(name, arg.parse(token.substring(eq + 1)));
            return null;
        } catch (IllegalArgumentException e) {
            return "Invalid value for --" + name + ": " + e.getMessage() + ".";
        }
    }

    /** Splits on white space; double quotes group text (and are dropped). */
    static List<String> tokenize(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
