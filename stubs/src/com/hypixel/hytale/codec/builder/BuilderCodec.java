/* Stand-in for the game server's API (not the real server): builds an object from a map of keyed fields through a supplier and setters. */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {
    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void apply(T target, Object raw) {
            setter.accept(target, key.getCodec().decode(raw));
        }
    }

    private final Class<T> type;
    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.type = type;
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(type, constructor);
    }

    /**
     * The parent is ignored, so its fields are not decoded into the subtype, unlike the server's
     * codec, which inherits them.
     */
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor, BuilderCodec<? super T> parent) {
        return new Builder<>(type, constructor);
    }

    public Class<T> getType() {
        return type;
    }

    /** Creates a new instance; with a map, sets each field whose key the map holds. */
    @Override
    public T decode(Object raw) {
        T value = constructor.get();
        if (raw instanceof Map<?, ?> map) {
            for (Field<T, ?> f : fields) {
                if (map.containsKey(f.key().getKey())) f.apply(value, map.get(f.key().getKey()));
            }
        }
        return value;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> constructor) {
            this.type = type;
            this.constructor = constructor;
        }

        /**
         * The getter is ignored: this stub only decodes, while the server's codec also uses
         * getters to encode.
         */
        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, constructor, List.copyOf(fields));
        }
    }
}
