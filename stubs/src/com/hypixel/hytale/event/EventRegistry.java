/* Stand-in for the game server's API (not the real server): registers handlers on the server's one event bus and dispatches events to them. */
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class EventRegistry {
    private record Handler(Class<?> type, EventPriority priority, long order, Consumer<Object> sync,
                           Function<CompletableFuture<Object>, CompletableFuture<Object>> async) {
    }

    /**
     * One list is shared by every registry, and handlers leave it only through clearAll, whereas
     * the server drops a plugin's handlers when that plugin shuts down.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    public <E> void register(Class<E> type, Consumer<E> handler) {
        add(type, EventPriority.NORMAL, handler, null);
    }

    public <E> void registerGlobal(EventPriority priority, Class<E> type, Consumer<E> handler) {
        add(type, priority, handler, null);
    }

    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
        add(type, EventPriority.NORMAL, handler, null);
    }

    public <E> void registerAsyncGlobal(EventPriority priority, Class<E> type,
                                        Function<CompletableFuture<E>, CompletableFuture<E>> handler) {
        add(type, priority, null, handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void add(Class<?> type, EventPriority priority, Consumer<?> sync, Function<?, ?> async) {
        HANDLERS.add(new Handler(type, priority, HANDLERS.size(), (Consumer) sync, (Function) async));
    }

    private static List<Handler> handlersFor(Object event) {
        List<Handler> out = new ArrayList<>();
        for (Handler h : HANDLERS) {
            if (h.type.isInstance(event)) out.add(h);
        }
        out.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        return out;
    }

    /** Runs every handler of the event, synchronous and asynchronous, in priority order, and returns when all are done. */
    public static <E> E dispatch(E event) {
        CompletableFuture<Object> future = CompletableFuture.completedFuture(event);
        for (Handler h : handlersFor(event)) {
            if (h.sync != null) {
                future = future.thenApply(e -> {
                    h.sync.accept(e);
                    return e;
                });
            } else {
                future = h.async.apply(future);
            }
        }
        future.join();
        return event;
    }

    public static void clearAll() {
        HANDLERS.clear();
    }
}
