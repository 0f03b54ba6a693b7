/* Stand-in for the game server's API (not the real server): operators (group OP) and permission nodes granted to single players. */
package com.hypixel.hytale.server.core.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static volatile PermissionsModule instance = new PermissionsModule();

    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return instance;
    }

    public static void reset() {
        instance = new PermissionsModule();
    }

    public Set<String> getGroupsForUser(UUID uuid) {
        return operators.contains(uuid) ? Set.of("OP", "Default") : Set.of("Default");
    }

    public void setOperator(UUID uuid, boolean operator) {
        if (operator) operators.add(uuid); else operators.remove(uuid);
    }

    public void grant(UUID uuid, String node) {
        granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(node.toLowerCase(Locale.ROOT));
    }

    /** Operators hold every node; others hold a node granted to them or a granted parent node ("a.b" covers "a.b.c"). */
    public boolean hasPermission(UUID uuid, String node) {
        if (operators.contains(uuid)) return true;
        Set<String> nodes = granted.getOrDefault(uuid, Set.of());
        String n = node.toLowerCase(Locale.ROOT);
        while (true) {
            if (nodes.contains(n) || nodes.contains(n + ".*")) return true;
            int dot = n.lastIndexOf('.');
            if (dot < 0) return nodes.contains("*");
            n = n.substring(0, dot);
        }
    }
}
