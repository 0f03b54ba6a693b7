/* Stand-in for the game server's API (not the real server): an event a client sends about its open custom page. */
package com.hypixel.hytale.protocol.packets.interface_;

public class CustomPageEvent {
    public final CustomPageEventType type;
    public final String data;

    public CustomPageEvent(CustomPageEventType type, String data) {
        this.type = type;
        this.data = data;
    }
}
