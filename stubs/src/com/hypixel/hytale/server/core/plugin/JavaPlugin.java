/* Stand-in for the game server's API (not the real server): base class of a plug-in, with the registries it registers into. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.CodecMapCodec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.nio.file.Path;
import java.util.Locale;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.manifest.getName());
        this.commandRegistry = new CommandRegistry(
                (init.manifest.getGroup() + "." + init.manifest.getName()).toLowerCase(Locale.ROOT));
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public PluginManifest getManifest() {
        return init.manifest;
    }

    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(init.manifest.getGroup(), init.manifest.getName());
    }

    public Path getFile() {
        return init.file;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }
}
