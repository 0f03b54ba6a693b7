/* Stand-in for the game server's API (not the real server): codecs of the subtypes of one base type, by type id. */
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecMapCodec<T> {
    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public void register(String id, Class<? extends T> type, BuilderCodec<? extends T> codec) {
        codecs.put(id, codec);
    }

    /** A new instance of the type registered under the id, or null. */
    public T create(String id) {
        BuilderCodec<? extends T> codec = codecs.get(id);
        return codec == null ? null : codec.decode(null);
    }

    public void clear() {
        codecs.clear();
    }
}
