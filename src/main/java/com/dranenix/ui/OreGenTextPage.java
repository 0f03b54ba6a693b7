/*
 * Shows a page with a fixed layout holding a title, a body and a footer. setText stores the three
 * strings and tries to redraw right away; build writes the stored values into the template's
 * labels.
 */
package com.dranenix.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.BasicCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Simple text viewer page with a title, body and footer.
 */
public class OreGenTextPage extends BasicCustomUIPage {

    private String title;
    private String body;
    private String footer;

    public OreGenTextPage(PlayerRef playerRef, CustomPageLifetime lifetime, String title, String body, String footer) {
        super(playerRef, lifetime);
        setText(title, body, footer);
    }

    public void setText(String title, String body, String footer) {
        // Null becomes "" so build never sets a label to null.
        this.title = title != null ? title : "";
        this.body = body != null ? body : "";
        this.footer = footer != null ? footer : "";

        // If this page is currently open, update it live.
        try {
            // Calling this before the page is open is fine: the exception is ignored and build
            // uses the stored text later.
            rebuild();
        } catch (Throwable ignored) {
            // Not open yet; build() will use the latest values.
        }
    }

    @Override
    public void build(UICommandBuilder ui) {
        // The template must be appended first, because the three labels below are set by their ids
        // in it.
        ui.append("Pages/OreGenLibrary_TextPage.ui");
        ui.set("#PageTitle.Text", title);
        ui.set("#BodyText.Text", body);
        ui.set("#FooterText.Text", footer);
    }
}
