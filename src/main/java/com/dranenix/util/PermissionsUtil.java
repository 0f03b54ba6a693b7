/*
 * Answers whether a player may use a permission node by asking the server's permissions module.
 * Both entry points reduce a PlayerRef to its UUID, then allow everything to members of a group
 * named OP in any case, before any node is checked. For other players, reflection calls the first
 * of several known method names that accepts (UUID, String) or (String, String); as a last step it
 * scans the module's public methods. Every failure, including a missing module, becomes false, so
 * a denied answer cannot tell a refusal from an error.
 */
package com.dranenix.util;

import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Centralized permission checks.
 *
 * <ul>
 *   <li><b>OP bypasses all</b>: a player in the <b>OP</b> group (case-insensitive)
 *       is always allowed.</li>
 *   <li>Permission nodes are checked via PermissionsModule where possible.</li>
 * </ul>
 *
 * <p>This class uses reflection to try several permission method signatures
 * so it does not hard-depend on a specific server build.
 */
public final class PermissionsUtil {
    private PermissionsUtil() {}

    /**
     * Returns true as soon as one node is granted, checking nodes in the given order. A null or
     * empty array gives false, and null entries are never granted.
     */
    public static boolean hasAny(PlayerRef player, String... nodes) {
        if (nodes == null || nodes.length == 0) return false;
        for (String n : nodes) {
            if (hasPermission(player, n)) return true;
        }
        return false;
    }

    public static boolean hasPermission(PlayerRef player, String node) {
        if (player == null) return false;
        try {
            // Exceptions from reading the UUID or from the check are turned into false.
            return hasPermission(player.getUuid(), node);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean hasPermission(UUID uuid, String node) {
        if (uuid == null) return false;
        if (node == null || node.isBlank()) return false;
        // The OP check runs before the node lookup, so an OP player is allowed even for nodes the
        // module would refuse.
        if (isOp(uuid)) return true;

        try {
            PermissionsModule pm = PermissionsModule.get();
            if (pm == null) return false;

            // Try common method signatures.
            Boolean r;

            // The first call that returns a Boolean ends the search even when that value is false.
            // Later names are tried only when earlier ones do not exist or do not return a
            // Boolean.
            r = tryCallBooleanExact(pm, "hasPermission", uuid, node);
            if (r != null) return r;

            r = tryCallBooleanExact(pm, "userHasPermission", uuid, node);
            if (r != null) return r;

            r = tryCallBooleanExact(pm, "hasUserPermission", uuid, node);
            if (r != null) return r;

            r = tryCallBooleanExact(pm, "checkPermission", uuid, node);
            if (r != null) return r;

            // Last-resort: scan for "perm" methods and try common parameter orders.
            r = tryCallBooleanByScanning(pm, uuid, node);
            // No answer from scanning counts as not granted.
            return r != null && r;

        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isOp(PlayerRef player) {
        if (player == null) return false;
        try {
            return isOp(player.getUuid());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isOp(UUID uuid) {
        if (uuid == null) return false;
        try {
            PermissionsModule pm = PermissionsModule.get();
            if (pm == null) return false;
            // Only group names are compared; permissions attached to the group play no part here.
            Set<String> groups = pm.getGroupsForUser(uuid);
            if (groups == null || groups.isEmpty()) return false;
            for (String g : groups) {
                if (g != null && g.equalsIgnoreCase("OP")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // -------------------------
    // Reflection helpers
    // -------------------------

    private static Boolean tryCallBooleanExact(Object target, String methodName, UUID uuid, String node) {
        Method m;
        try {
            // Only public methods with exactly these parameter types are found. A missing method,
            // a failed call or a non-Boolean result moves on to the String form, and null means
            // neither form gave an answer.
            m = target.getClass().getMethod(methodName, UUID.class, String.class);
            Object r = m.invoke(target, uuid, node);
            if (r instanceof Boolean b) return b;
        } catch (Throwable ignored) {
            // ignored
        }

        // Some providers accept String UUID
        try {
            m = target.getClass().getMethod(methodName, String.class, String.class);
            Object r = m.invoke(target, uuid.toString(), node);
            if (r instanceof Boolean b) return b;
        } catch (Throwable ignored) {
            // ignored
        }

        return null;
    }

    /**
     * Walks the public methods in the order getMethods gives, which is not fixed, and returns the
     * first Boolean any candidate call yields, or null if none does.
     */
    private static Boolean tryCallBooleanByScanning(Object target, UUID uuid, String node) {
        try {
            Method[] methods = target.getClass().getMethods();
            for (Method m : methods) {
                String name = m.getName();
                if (name == null) continue;
                String lname = name.toLowerCase();
                // Candidates are methods whose lower-cased name contains perm, that return boolean
                // or Boolean, and that take two to five parameters.
                if (!lname.contains("perm")) continue;

                Class<?> rt = m.getReturnType();
                if (rt != boolean.class && rt != Boolean.class) continue;

                Class<?>[] pts = m.getParameterTypes();
                if (pts == null || pts.length < 2 || pts.length > 5) continue;

                // Build candidate values per parameter type
                // (UUID, String, boolean, int/long); other types get null.
                List<Object[]> argOptions = new ArrayList<>();
                // Each parameter gets a list of values to try; types without a list get a single
                // null.
                for (Class<?> pt : pts) {
                    if (pt == UUID.class) argOptions.add(new Object[]{uuid});
                    else if (pt == String.class) argOptions.add(new Object[]{node, uuid.toString(), ""});
                    else if (pt == boolean.class || pt == Boolean.class) argOptions.add(new Object[]{true, false});
                    else if (pt == int.class || pt == Integer.class) argOptions.add(new Object[]{0});
                    else if (pt == long.class || pt == Long.class) argOptions.add(new Object[]{0L});
                    else argOptions.add(new Object[]{null});
                }

                // Try all combinations (bounded) using an index counter.
                int[] idx = new int[argOptions.size()];
                // Counts through every combination like an odometer, with the last parameter
                // changing fastest. For (UUID, String) the list sizes are 1 and 3, giving (uuid,
                // node), (uuid, uuid text) and (uuid, empty); after the third, the carry runs past
                // the first position and the loop stops. Five String parameters would allow 243
                // combinations, but the cap stops at 60.
                int tries = 0;
                int maxTries = 60;
                while (tries < maxTries) {
                    Object[] args = new Object[argOptions.size()];
                    for (int i = 0; i < argOptions.size(); i++) {
                        Object[] opts = argOptions.get(i);
                        // Math.min is only a bound here, since the counter keeps idx[i] below the
                        // list length.
                        args[i] = opts[Math.min(idx[i], opts.length - 1)];
                    }
                    try {
                        // A call that throws, e.g. because of a null argument, just moves on to
                        // the next combination.
                        Object r = m.invoke(target, args);
                        if (r instanceof Boolean b) return b;
                    } catch (Throwable ignored) {
                        // try next
                    }
                    // increment mixed-radix counter
                    boolean carry = true;
                    for (int p = idx.length - 1; p >= 0; p--) {
                        int max = argOptions.get(p).length;
                        idx[p]++;
                        if (idx[p] < max) {
                            carry = false;
                            break;
                        }
                        idx[p] = 0;
                    }
                    tries++;
                    // A carry out of the leftmost position means every combination has been tried.
                    if (carry) break;
                }
            }
        } catch (Throwable ignored) {
            // ignored
        }
        return null;
    }
}
