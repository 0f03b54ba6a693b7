/*
 * Stand-in for the game server's API (not the real server): reads a page document of the form
 *   Type #Id { Property: value; Type #Child { ... } }
 * (// comments, "quoted" values) into its elements, their parents and default property values.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UiDocument {
    public static final class Element {
        public final String type;
        public final String id;
        public final Element parent;
        public final Map<String, String> defaults = new LinkedHashMap<>();

        Element(String type, String id, Element parent) {
            this.type = type;
            this.id = id;
            this.parent = parent;
        }
    }

    private final List<Element> elements = new ArrayList<>();
    private final Map<String, Element> byId = new LinkedHashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private UiDocument() {
    }

    /** Parses the text; throws IllegalArgumentException when it is not a well-formed document. */
    public static UiDocument parse(String text) {
        UiDocument doc = new UiDocument();
        doc.tokenize(text);
        while (doc.pos < doc.tokens.size()) doc.element(null);
        return doc;
    }

    public List<Element> getElements() {
        return elements;
    }

    public Element get(String id) {
        return byId.get(id);
    }

    private void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("//", i)) {
                while (i < text.length() && text.charAt(i) != '\n') i++;
            } else if ("{}:;".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                while (i < text.length() && text.charAt(i) != '"') {
                    char d = text.charAt(i++);
                    if (d == '\\' && i < text.length()) {
                        char e = text.charAt(i++);
                        sb.append(e == 'n' ? '\n' : e);
                    } else {
                        sb.append(d);
                    }
                }
                if (i >= text.length()) throw new IllegalArgumentException("Unclosed string");
                i++;
                tokens.add(sb.toString());
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && "{}:;\"".indexOf(text.charAt(i)) < 0) i++;
                tokens.add(text.substring(start, i));
            }
        }
    }

    private String next(String what) {
        if (pos >= tokens.size()) throw new IllegalArgumentException("Expected " + what + " at end of document");
        return tokens.get(pos++);
    }

    private void element(Element parent) {
        String type = next("element type");
        String id = null;
        if (pos < tokens.size() && tokens.get(pos).startsWith("#")) id = next("id").substring(1);
        if (!"{".equals(next("{"))) throw new IllegalArgumentException("Expected { after " + type);
        Element e = new Element(type, id, parent);
        elements.add(e);
        if (id != null && byId.put(id, e) != null) throw new IllegalArgumentException("Duplicate id #" + id);
        while (true) {
            if (pos >= tokens.size()) throw new IllegalArgumentException("Unclosed element " + type);
            if ("}".equals(tokens.get(pos))) {
                pos++;
                return;
            }
            if (pos + 1 < tokens.size() && ":".equals(tokens.get(pos + 1))) {
                String name = next("property");
                pos++;
                String value = next("value");
                if (!";".equals(next(";"))) throw new IllegalArgumentException("Expected ; after " + name);
                e.defaults.put(name, value.startsWith("\"") ? value.substring(1) : value);
            } else {
                element(e);
            }
        }
    }
}
