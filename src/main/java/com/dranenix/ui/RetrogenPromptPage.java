/*
 * Shows a dismissible retrogen prompt with the given summary text and up to three buttons, and
 * sends the player's choice back to the plugin. build loads the UI document, fills in the body
 * text, hides the deferred-option button when there is no deferred option, and binds each button
 * to an event that carries an "action" value. handleDataEvent reads that value with a small string
 * scanner, reports the matching decision to the plugin and closes the page. The decided flag links
 * the two handlers, so onDismiss reports a dismissal only when no button choice was handled first.
 */
package com.dranenix.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;

public final class RetrogenPromptPage extends CustomUIPage {
    private final OreGenLibraryPlugin plugin;
    private final String summary;
    private final boolean hasDeferredOption;
    /**
     * Set just before close() by each of the three button actions, so a dismissal that follows a
     * choice is not reported to the plugin a second time.
     */
    private boolean decided;

    public RetrogenPromptPage(OreGenLibraryPlugin plugin,
                              PlayerRef playerRef,
                              String summary,
                              boolean hasDeferredOption) {
        super(playerRef, CustomPageLifetime.CanDismiss);
        this.plugin = plugin;
        // A null summary becomes an empty string, so build always passes a string to the body
        // text.
        this.summary = summary != null ? summary : "";
        this.hasDeferredOption = hasDeferredOption;
    }

    @Override
    public void build(Ref<EntityStore> playerRef, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        ui.append("Pages/OreGenLibrary_RetrogenPromptPage.ui");
        ui.set("#PromptBody.Text", summary);
        // The accept-with-declined button shows only when hasDeferredOption is true, so otherwise
        // the UI never sends the accept_with_declined action.
        ui.set("#BtnAcceptWithDeclined.Visible", hasDeferredOption);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#BtnAccept", EventData.of("action", "accept"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BtnAcceptWithDeclined", EventData.of("action", "accept_with_declined"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BtnDecline", EventData.of("action", "decline"), false);
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> playerRef, Store<EntityStore> store, String data) {
        // A missing key, a value that is not a string, or null data gives null. A null or blank
        // action is ignored and the page stays open.
        String action = JsonTiny.getString(data, "action");
        if (action == null || action.isBlank()) {
            return;
        }

        if (plugin == null) {
            return;
        }

        // Actions match regardless of case. An unknown action passes all three checks, does
        // nothing and leaves the page open.
        if ("accept".equalsIgnoreCase(action)) {
            decided = true;
            plugin.handlePendingRetrogenPromptResponse(this.playerRef, OreGenLibraryPlugin.RetrogenPromptDecision.ACCEPT_CURRENT);
            close();
            return;
        }

        if ("accept_with_declined".equalsIgnoreCase(action)) {
            decided = true;
            plugin.handlePendingRetrogenPromptResponse(this.playerRef, OreGenLibraryPlugin.RetrogenPromptDecision.ACCEPT_WITH_DECLINED);
            close();
            return;
        }

        if ("decline".equalsIgnoreCase(action)) {
            decided = true;
            plugin.handlePendingRetrogenPromptResponse(this.playerRef, OreGenLibraryPlugin.RetrogenPromptDecision.DECLINE);
            close();
        }
    }

    @Override
    public void onDismiss(Ref<EntityStore> playerRef, Store<EntityStore> store) {
        super.onDismiss(playerRef, store);
        if (!decided && plugin != null) {
            plugin.handleRetrogenPromptDismissed(this.playerRef);
        }
    }

    private static final class JsonTiny {
        private static String getString(String json, String key) {
            if (json == null || key == null) return null;
            String k = "\"" + key + "\"";
            int i = json.indexOf(k);
            if (i < 0) return null;
            i = json.indexOf(':', i + k.length());
            if (i < 0) return null;
            i++;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != '"') return null;
            i++;
            StringBuilder sb = new StringBuilder();
            boolean esc = false;
            for (; i < json.length(); i++) {
                char c = json.charAt(i);
                if (esc) {
                    sb.append(c);
                    esc = false;
                    continue;
                }
                if (c == '\\') {
                    esc = true;
                    continue;
                }
                if (c == '"') break;
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
