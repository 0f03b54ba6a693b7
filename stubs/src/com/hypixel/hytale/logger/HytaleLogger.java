/* Stand-in for the game server's API (not the real server): a named logger writing formatted lines to the server console. */
package com.hypixel.hytale.logger;

import java.util.function.Consumer;

public class HytaleLogger {
    /** Where log lines go; the launcher points it at its output. */
    private static volatile Consumer<String> sink = System.out::println;

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String cls = stack.length > 1 ? stack[1].getClassName() : "?";
        return new HytaleLogger(cls.substring(cls.lastIndexOf('.') + 1));
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public static void setSink(Consumer<String> newSink) {
        sink = newSink;
    }

    public Api atInfo() {
        return new Api("INFO", null);
    }

    public Api atWarning() {
        return new Api("WARN", null);
    }

    public Api atSevere() {
        return new Api("SEVERE", null);
    }

    public final class Api {
        private final String level;
        private final Throwable cause;

        private Api(String level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable throwable) {
            return new Api(level, throwable);
        }

        public void log(String message) {
            write(message);
        }

        public void log(String format, Object... args) {
            String text;
            try {
                text = args == null || args.length == 0 ? format : String.format(format, args);
            } catch (RuntimeException e) {
                text = format;
            }
            write(text);
        }

        /**
         * The cause is shown only by its toString, with no stack trace, unlike the server's
         * logger, which logs the throwable with its trace.
         */
        private void write(String text) {
            sink.accept("[" + level + "] [" + name + "] " + text + (cause == null ? "" : " (" + cause + ")"));
        }
    }
}
