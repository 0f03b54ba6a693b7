/*
 * A guide page that shows title, body and footer text and offers four buttons, each writing a
 * documentation file to disk through DocExporter. build lays out the page and binds each button to
 * an action string. A click comes back through handleDataEvent, which reads that action from the
 * event data, runs the matching export, records the result in exportStatus and rebuilds so the
 * footer shows it. setText changes the text and rebuilds the same way.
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
import com.dranenix.util.DocExporter;

import java.nio.file.Path;

/**
 * Modder guide text page with buttons that export documentation templates to disk.
 */
public final class OreGenGuidePage extends CustomUIPage {
  private String title;
  private String body;
  private String footer;
  /**
   * Holds the result of the last export, or empty until one has run; build shows it under the
   * footer.
   */
  private String exportStatus;

  public OreGenGuidePage(final PlayerRef playerRef, final CustomPageLifetime lifetime, final String title, final String body, final String footer) {
    super(playerRef, lifetime);
    this.title = title;
    this.body = body;
    this.footer = footer;
    this.exportStatus = "";
  }

  /**
   * A null argument keeps the current value, so a caller can change one field alone. Any failure
   * from the rebuild is ignored.
   */
  public void setText(final String title, final String body, final String footer) {
    if (title != null) this.title = title;
    if (body != null) this.body = body;
    if (footer != null) this.footer = footer;
    try { rebuild(); } catch (Throwable ignored) {}
  }

  @Override
  public void build(
      final Ref<EntityStore> playerRef,
      final UICommandBuilder ui,
      final UIEventBuilder events,
      final Store<EntityStore> store) {

    // Appends the layout whose elements the selectors below address.
    ui.append("Pages/OreGenLibrary_TextPage.ui");

    // Show the export button bar
    try { ui.set("#ButtonBar.Visible", true); } catch (Throwable ignored) {}

    // Bind export buttons
    bind(events, "#BtnExportExampleXml", "export:example");
    bind(events, "#BtnExportXmlRefHtml", "export:xmlref");
    bind(events, "#BtnExportExampleModStructure", "export:examplemod");
    bind(events, "#BtnExportXmlBuilder", "export:xmlbuilder");

    ui.set("#PageTitle.Text", title != null ? title : "OreGenLibrary -- Modder Guide");
    ui.set("#BodyText.Text", body != null ? body : "");

    // For example, footer "Done" and status "Wrote: /x" give "Done\nWrote: /x"; a blank status
    // leaves the footer unchanged.
    final String footerText = (footer != null ? footer : "");
    // The last export status, if any, is appended below the footer
    ui.set("#FooterText.Text", footerText + (exportStatus != null && !exportStatus.isBlank() ? "\n" + exportStatus : ""));
  }

  @Override
  public void handleDataEvent(
      final Ref<EntityStore> playerRef,
      final Store<EntityStore> store,
      final String data) {

    if (data == null || data.isEmpty()) return;
    // The data is JSON text carrying the action string bound to the clicked button.
    final String action = JsonTiny.getString(data, "action");
    if (action == null || action.isEmpty()) return;

    // An unrecognised action leaves exportStatus unchanged, but the page is still rebuilt.
    try {
      if (action.equals("export:example")) {
        final Path p = DocExporter.exportExampleCustomOreTypes();
        exportStatus = "Wrote: " + p.toAbsolutePath().normalize();
      } else if (action.equals("export:xmlref")) {
        final Path p = DocExporter.exportXmlReference();
        exportStatus = "Wrote: " + p.toAbsolutePath().normalize();
      } else if (action.equals("export:examplemod")) {
        final Path p = DocExporter.exportExampleModStructure();
        exportStatus = "Wrote: " + p.toAbsolutePath().normalize();
      } else if (action.equals("export:xmlbuilder")) {
        final Path p = DocExporter.exportXmlBuilder();
        exportStatus = "Wrote: " + p.toAbsolutePath().normalize();
      }
    } catch (Throwable t) {
      // Any error, not just an exception, is caught and shown in the footer, using the throwable's
      // string form.
      exportStatus = "Export failed: " + t;
    }

    try { rebuild(); } catch (Throwable ignored) {}
  }

  /**
   * Activating the element with this selector sends back an object whose "action" field holds the
   * given action.
   */
  private static void bind(final UIEventBuilder events, final String selector, final String action) {
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        selector,
        EventData.of("action", action),
        false);
  }

  /**
   * Pulls one string value out of flat JSON by scanning text rather than parsing the full
   * document.
   */
  private static final class JsonTiny {
    private static String getString(final String json, final String key) {
      if (json == null || key == null) return null;
      final String k = "\"" + key + "\"";
      // Takes the first place the quoted key appears anywhere in the text.
      int i = json.indexOf(k);
      if (i < 0) return null;
      i = json.indexOf(':', i + k.length());
      if (i < 0) return null;
      i++;
      while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
      // Returns null when the value is not a string, such as a number or null.
      if (i >= json.length() || json.charAt(i) != '"') return null;
      i++;
      final StringBuilder sb = new StringBuilder();
      boolean esc = false;
      while (i < json.length()) {
        final char c = json.charAt(i);
        // A backslash keeps the next character as it is, so the value a\"b reads as a"b.
        if (esc) { sb.append(c); esc = false; }
        else {
          if (c == '\\') esc = true;
          else if (c == '"') break;
          else sb.append(c);
        }
        i++;
      }
      // Without a closing quote, everything read up to the end of the text is returned.
      return sb.toString();
    }
  }
}
