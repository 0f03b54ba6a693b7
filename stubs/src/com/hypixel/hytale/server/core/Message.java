/* Stand-in for the game server's API (not the real server): a chat message. */
package com.hypixel.hytale.server.core;

public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text == null ? "" : text);
    }

    public String getRawText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
