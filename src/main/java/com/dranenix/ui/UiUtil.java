/*
 * Opens this library's custom UI pages for a player. Each method returns true when a page was
 * shown or updated, and false so callers can fall back to chat. Each opener first checks that the
 * page's .ui document exists in a loaded asset pack, then gets the Player component and its
 * PageManager. It then either updates an open page of the same kind in place, or closes another
 * page from this library and opens a new one. Pages from other packages block the command-driven
 * openers. The retrogen prompt instead replaces whatever page is open and logs its failures, with
 * repeats limited by two shared static fields. Every exception is caught and turned into false.
 */
package com.dranenix.ui;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEventType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.commands.TpCommand;
import com.dranenix.util.PermissionsUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class UiUtil {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Together with the next field, this records the last logged prompt failure and when it was
     * logged, so the same reason is not logged again within five seconds.
     */
    private static volatile long lastRetrogenPromptUiFailureAtMs = 0L;
    private static volatile String lastRetrogenPromptUiFailure = "";

    private UiUtil() {
    }

    /**
     * Text page. If an OreGenTextPage is already open, its title, body and footer are replaced in
     * place instead of opening a new page. Otherwise a new one opens, provided the current page
     * belongs to this library or no page is open.
     */
    public static boolean openTextPage(CommandContext ctx,
                                       Store<EntityStore> store,
                                       Ref<EntityStore> ref,
                                       PlayerRef playerRef,
                                       World world,
                                       String title,
                                       String body,
                                       String footer) {
        try {
            if (!isUiDocumentAvailable("OreGenLibrary_TextPage.ui")) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] UI not available (asset pack not loaded yet). Falling back to chat."));
                return false;
            }
            // Looks up the Player component on the entity. Null means the entity is not a player
            // or has no such component, so no page manager is available.
            Player playerEntity = store.getComponent(ref, Player.getComponentType());
            if (playerEntity == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: Player component missing."));
                return false;
            }

            PageManager pm = playerEntity.getPageManager();
            if (pm == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: PageManager missing."));
                return false;
            }

            CustomUIPage current = pm.getCustomPage();
            // Updating the open page keeps it on screen and avoids closing and reopening it.
            if (current instanceof OreGenTextPage textPage) {
                textPage.setText(title, body, footer);
                return true;
            }

            if (current != null) {
                // Ownership is decided by the class-name prefix. Pages from other packages are
                // never closed here, so the player must close them before trying again.
                if (!current.getClass().getName().startsWith("com.dranenix.")) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Close your currently open custom UI page first, then try again."));
                    return false;
                }
                // Another page from this library is cleared with Page.None before the new page
                // opens.
                pm.setPage(ref, store, Page.None);
            }

            pm.openCustomPage(ref, store, new OreGenTextPage(playerRef, CustomPageLifetime.CanDismiss, title, body, footer));
            return true;
        } catch (Throwable t) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Failed to open UI page; falling back to chat. (" + t + ")"));
            return false;
        }
    }

    /**
     * Follows the same steps as openTextPage for OreGenGuidePage, and checks the same
     * OreGenLibrary_TextPage.ui document.
     */
    public static boolean openGuidePage(CommandContext ctx,
                                        Store<EntityStore> store,
                                        Ref<EntityStore> ref,
                                        PlayerRef playerRef,
                                        World world,
                                        String title,
                                        String body,
                                        String footer) {
        try {
            if (!isUiDocumentAvailable("OreGenLibrary_TextPage.ui")) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] UI not available (asset pack not loaded yet). Falling back to chat."));
                return false;
            }

            Player playerEntity = store.getComponent(ref, Player.getComponentType());
            if (playerEntity == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: Player component missing."));
                return false;
            }

            PageManager pm = playerEntity.getPageManager();
            if (pm == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: PageManager missing."));
                return false;
            }

            CustomUIPage current = pm.getCustomPage();
            if (current instanceof OreGenGuidePage guidePage) {
                guidePage.setText(title, body, footer);
                return true;
            }

            if (current != null) {
                if (!current.getClass().getName().startsWith("com.dranenix.")) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Close your currently open custom UI page first, then try again."));
                    return false;
                }
                pm.setPage(ref, store, Page.None);
            }

            pm.openCustomPage(ref, store, new OreGenGuidePage(playerRef, CustomPageLifetime.CanDismiss, title, body, footer));
            return true;
        } catch (Throwable t) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Failed to open UI page; falling back to chat. (" + t + ")"));
            return false;
        }
    }

    /**
     * Biomes page. An open one receives the new mode and radius through setModeAndInputs.
     * Otherwise a new page is built with them.
     */
    public static boolean openBiomesPage(CommandContext ctx,
                                         Store<EntityStore> store,
                                         Ref<EntityStore> ref,
                                         PlayerRef playerRef,
                                         World world,
                                         OreGenBiomesPage.Mode mode,
                                         int radiusChunks) {
        try {
            if (!isUiDocumentAvailable("OreGenLibrary_BiomesPage.ui")) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] UI not available (asset pack not loaded yet). Falling back to chat."));
                return false;
            }

            Player playerEntity = store.getComponent(ref, Player.getComponentType());
            if (playerEntity == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: Player component missing."));
                return false;
            }

            PageManager pm = playerEntity.getPageManager();
            if (pm == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: PageManager missing."));
                return false;
            }

            CustomUIPage current = pm.getCustomPage();
            if (current instanceof OreGenBiomesPage biomesPage) {
                biomesPage.setModeAndInputs(mode, radiusChunks);
                return true;
            }

            if (current != null) {
                if (!current.getClass().getName().startsWith("com.dranenix.")) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Close your currently open custom UI page first, then try again."));
                    return false;
                }
                pm.setPage(ref, store, Page.None);
            }

            pm.openCustomPage(ref, store, new OreGenBiomesPage(playerRef, CustomPageLifetime.CanDismiss, mode, radiusChunks));
            return true;
        } catch (Throwable t) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Failed to open UI page; falling back to chat. (" + t + ")"));
            return false;
        }
    }

    /**
     * Unlike the other openers, this one never updates an open Ores page in place. It always
     * closes any page from this library and opens a new OreGenOresPage built from plugin.
     */
    public static boolean openOresPage(CommandContext ctx,
                                       Store<EntityStore> store,
                                       Ref<EntityStore> ref,
                                       PlayerRef playerRef,
                                       World world,
                                       OreGenLibraryPlugin plugin) {
        try {
            if (!isUiDocumentAvailable("OreGenLibrary_OresPage.ui")) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] UI not available (asset pack not loaded yet). Falling back to chat."));
                return false;
            }

            Player playerEntity = store.getComponent(ref, Player.getComponentType());
            if (playerEntity == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: Player component missing."));
                return false;
            }

            PageManager pm = playerEntity.getPageManager();
            if (pm == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Could not open UI: PageManager missing."));
                return false;
            }

            CustomUIPage current = pm.getCustomPage();
            if (current instanceof OreGenOresPage) {
                // An already open Ores page is closed and opened fresh.
                pm.setPage(ref, store, Page.None);
            } else if (current != null) {
                if (!current.getClass().getName().startsWith("com.dranenix.")) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Close your currently open custom UI page first, then try again."));
                    return false;
                }
                pm.setPage(ref, store, Page.None);
            }

            OreGenOresPage page = new OreGenOresPage(playerRef, CustomPageLifetime.CanDismiss, plugin);
            pm.openCustomPage(ref, store, page);

            // For operators, probe the page's ores once it is open; the result is fed back to the page.
            if (plugin != null && world != null && PermissionsUtil.isOp(playerRef)) {
                try {
                    // The page is marked as probing, and its ore keys are copied, before the probe
                    // starts.
                    page.markOpenProbeInProgress();
                    List<String> oreKeys = page.getAllOreKeysSnapshot();
                    TpCommand.startOresOpenProbe(world, store, ref, playerRef, plugin, oreKeys, page::applyOpenProbeResult);
                } catch (Throwable ignored) {
                }
            }
            return true;
        } catch (Throwable t) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Failed to open UI page; falling back to chat. (" + t + ")"));
            return false;
        }
    }

    /**
     * There is no command context here, so failures go to the server log through
     * logRetrogenPromptUiFailure instead of chat. The document check runs before the null checks,
     * so a missing document is reported even when the arguments are null.
     */
    public static boolean openRetrogenPromptPage(Store<EntityStore> store,
                                                 Ref<EntityStore> ref,
                                                 PlayerRef playerRef,
                                                 OreGenLibraryPlugin plugin,
                                                 String summary,
                                                 boolean hasDeferredOption) {
        try {
            if (!isUiDocumentAvailable("OreGenLibrary_RetrogenPromptPage.ui")) {
                logRetrogenPromptUiFailure("UI doc missing: OreGenLibrary_RetrogenPromptPage.ui not found in loaded asset packs");
                return false;
            }
            if (store == null || ref == null || playerRef == null || plugin == null) {
                logRetrogenPromptUiFailure("UI open skipped: missing store/ref/player/plugin");
                return false;
            }

            Player playerEntity = store.getComponent(ref, Player.getComponentType());
            if (playerEntity == null) {
                logRetrogenPromptUiFailure("UI open skipped: Player component missing");
                return false;
            }

            PageManager pm = playerEntity.getPageManager();
            if (pm == null) {
                logRetrogenPromptUiFailure("UI open skipped: PageManager missing");
                return false;
            }

            CustomUIPage current = pm.getCustomPage();
            // Any open page is dismissed, including pages from other packages, which the
            // command-driven openers refuse to touch.
            if (current != null) {
                // The prompt replaces any custom page that is currently open.
                dismissCurrentCustomPage(pm, ref, store);
            }

            RetrogenPromptPage page = new RetrogenPromptPage(plugin, playerRef, summary, hasDeferredOption);
            pm.openCustomPage(ref, store, page);
            return true;
        } catch (Throwable t) {
            logRetrogenPromptUiFailure("UI open exception: " + t);
            return false;
        }
    }

    /**
     * Blank reasons are dropped. A reason equal to the last one logged within 5000 ms is skipped.
     * For example, the same reason at t=0 and t=3000 is logged once, and at t=6000 it is logged
     * again. A different reason is always logged and starts a new window.
     */
    private static void logRetrogenPromptUiFailure(String reason) {
        if (reason == null || reason.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (reason.equals(lastRetrogenPromptUiFailure) && (now - lastRetrogenPromptUiFailureAtMs) < 5000L) {
            return;
        }
        lastRetrogenPromptUiFailure = reason;
        lastRetrogenPromptUiFailureAtMs = now;
        LOGGER.atInfo().log("[OreGenLibrary] Retrogen prompt UI: %s", reason);
    }

    /**
     * First sends a Dismiss event through the page manager, then clears the page with Page.None
     * only if a custom page is still set. Each step has its own try block, so a failure in the
     * first does not prevent the second.
     */
    private static void dismissCurrentCustomPage(PageManager pm, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (pm == null || ref == null || store == null) {
            return;
        }

        try {
            pm.handleLegacyCustomPageEvent(ref, store, new CustomPageEvent(CustomPageEventType.Dismiss, ""));
        } catch (Throwable ignored) {
            // Fall through to the explicit page reset.
        }

        try {
            if (pm.getCustomPage() != null) {
                pm.setPage(ref, store, Page.None);
            }
        } catch (Throwable ignored) {
            // Best-effort only.
        }
    }

    /**
     * Looks in each loaded asset pack's root for Common/UI/Custom/Pages/<uiFileName> as a regular
     * file, and returns true on the first match. No asset module, no matching pack or any
     * exception gives false, which callers treat as UI not available.
     */
    private static boolean isUiDocumentAvailable(String uiFileName) {
        try {
            AssetModule am = AssetModule.get();
            if (am == null) return false;

            for (AssetPack p : am.getAssetPacks()) {
                if (p == null) continue;
                Path root = p.getRoot();
                if (root == null) continue;
                Path doc = root.resolve("Common/UI/Custom/Pages/").resolve(uiFileName);
                if (Files.isRegularFile(doc)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
