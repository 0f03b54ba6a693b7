/*
 * Stand-in for the game server's API (not the real server): the custom page a player has open. It
 * plays the client's part too: it keeps the values the page set on its document's elements, prints
 * the page, and turns a click or typed text on a bound element into the page's event.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEventType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class PageManager {
    private final Ref<EntityStore> ref;
    private final Consumer<String> out;
    private final Function<String, String> documents;
    private volatile CustomUIPage page;
    private String documentPath;
    private UiDocument document;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, UIEventBuilder.Binding> bindings = new LinkedHashMap<>();

    /** documents maps a document path such as Pages/X.ui to its text, or null when no loaded pack has it. */
    public PageManager(Ref<EntityStore> ref, Consumer<String> out, Function<String, String> documents) {
        this.ref = ref;
        this.out = out;
        this.documents = documents;
    }

    public CustomUIPage getCustomPage() {
        return page;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage newPage) {
        if (page != null) dismiss();
        page = newPage;
        newPage.manager = this;
        show(newPage);
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page target) {
        if (target == Page.None && page != null) dismiss();
    }

    public void handleLegacyCustomPageEvent(Ref<EntityStore> ref, Store<EntityStore> store, CustomPageEvent event) {
        if (page == null) return;
        if (event.type == CustomPageEventType.Dismiss) {
            dismiss();
        } else {
            page.receiveEvent(ref, store, event.data);
        }
    }

    synchronized void show(CustomUIPage p) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        p.build(ref, ui, events, ref.getStore());
        documentPath = null;
        document = null;
        values.clear();
        bindings.clear();
        apply(ui, events);
        print();
    }

    synchronized void update(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        if (clear) bindings.clear();
        apply(ui, events);
        print();
    }

    /** Closes the open page; the page hears of it through onDismiss. */
    public void dismiss() {
        CustomUIPage p = page;
        if (p == null) return;
        page = null;
        out.accept("[page] closed");
        p.onDismiss(ref, ref.getStore());
    }

    private void apply(UICommandBuilder ui, UIEventBuilder events) {
        for (UICommandBuilder.Command c : ui.getCommands()) {
            if (c.op().equals("append")) {
                String text = documents.apply((String) c.value());
                if (text == null) throw new IllegalStateException("UI document not found: " + c.value());
                documentPath = (String) c.value();
                document = UiDocument.parse(text);
            } else {
                element(c.selector());
                values.put(c.selector(), c.value());
            }
        }
        for (UIEventBuilder.Binding b : events.getBindings()) {
            element(b.selector() + ".");
            bindings.put(b.type() + " " + b.selector(), b);
        }
    }

    private UiDocument.Element element(String selector) {
        if (document == null) throw new IllegalStateException("No document appended before " + selector);
        int dot = selector.indexOf('.');
        String id = selector.substring(1, dot < 0 ? selector.length() : dot);
        UiDocument.Element e = document.get(id);
        if (!selector.startsWith("#") || e == null) {
            throw new IllegalStateException("Unknown element " + selector + " in " + documentPath);
        }
        return e;
    }

    /** The current value of a property, such as #PageTitle.Text: the last value set, else the document's default. */
    public synchronized Object get(String selector) {
        if (values.containsKey(selector)) return values.get(selector);
        UiDocument.Element e = document == null ? null : element(selector);
        return e == null ? null : e.defaults.get(selector.substring(selector.indexOf('.') + 1));
    }

    public synchronized boolean isShown(String id) {
        for (UiDocument.Element e = document.get(id); e != null; e = e.parent) {
            if (e.id != null && "false".equals(String.valueOf(get("#" + e.id + ".Visible")))) return false;
        }
        return document.get(id) != null;
    }

    /** Clicks a shown element bound to an Activating event; returns an error text or null. */
    public String click(String selector) {
        return fire(CustomUIEventBindingType.Activating, selector);
    }

    /** Types text into a shown field and sends its ValueChanged event when bound; returns an error text or null. */
    public String type(String selector, String text) {
        synchronized (this) {
            if (page == null) return "No page is open.";
            if (!isShown(element(selector + ".Value").id)) return selector + " is not shown.";
            values.put(selector + ".Value", text);
        }
        return bindings.containsKey(CustomUIEventBindingType.ValueChanged + " " + selector)
                ? fire(CustomUIEventBindingType.ValueChanged, selector) : null;
    }

    private String fire(CustomUIEventBindingType type, String selector) {
        CustomUIPage p;
        String json;
        synchronized (this) {
            p = page;
            if (p == null) return "No page is open.";
            UIEventBuilder.Binding b = bindings.get(type + " " + selector);
            if (b == null) return selector + " has no " + type + " binding.";
            if (!isShown(selector.substring(1))) return selector + " is not shown.";
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : b.data().getEntries().entrySet()) {
                data.put(e.getKey(), e.getKey().startsWith("@") ? get(e.getValue()) : e.getValue());
            }
            json = new Gson().toJson(data);
        }
        p.receiveEvent(ref, ref.getStore(), json);
        return null;
    }

    /** Prints the shown elements that carry text or events, in document order. */
    private void print() {
        out.accept("[page] " + documentPath);
        for (UiDocument.Element e : document.getElements()) {
            if (e.id == null || !isShown(e.id)) continue;
            StringBuilder line = new StringBuilder("[page] ");
            for (UiDocument.Element p = e.parent; p != null; p = p.parent) line.append("  ");
            line.append('#').append(e.id);
            Object text = get("#" + e.id + ".Text");
            Object value = values.get("#" + e.id + ".Value");
            boolean clickable = bindings.containsKey(CustomUIEventBindingType.Activating + " #" + e.id);
            boolean input = bindings.containsKey(CustomUIEventBindingType.ValueChanged + " #" + e.id);
            if (text == null && value == null && !clickable && !input) continue;
            if (text != null) line.append(": ").append(String.valueOf(text).replace("\n", "\n[page]     "));
            if (value != null) line.append(" [value: ").append(value).append(']');
            if (clickable) line.append(" [click]");
            if (input) line.append(" [type]");
            out.accept(line.toString());
        }
    }
}
