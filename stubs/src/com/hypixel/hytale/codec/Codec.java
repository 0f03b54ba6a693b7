/* Stand-in for the game server's API (not the real server): turns a plain decoded value (string, map) into a typed one. */
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = raw -> raw == null ? null : String.valueOf(raw);

    T decode(Object raw);
}
