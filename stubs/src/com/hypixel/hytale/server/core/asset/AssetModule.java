/* Stand-in for the game server's API (not the real server): the asset packs the server has loaded. */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class AssetModule {
    private static volatile AssetModule instance;

    private final List<AssetPack> packs = new CopyOnWriteArrayList<>();
    private final Consumer<AssetPack> onRegistered;

    public AssetModule(Consumer<AssetPack> onRegistered) {
        this.onRegistered = onRegistered;
    }

    public static AssetModule get() {
        return instance;
    }

    public static void set(AssetModule module) {
        instance = module;
    }

    public List<AssetPack> getAssetPacks() {
        return packs;
    }

    public AssetPack getAssetPack(String name) {
        for (AssetPack p : packs) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    /** Loads a pack from a folder or jar/zip and registers its assets. */
    public void registerPack(String name, Path path, PluginManifest manifest) throws IOException {
        AssetPack pack = new AssetPack(name, path, manifest);
        packs.add(pack);
        onRegistered.accept(pack);
    }

    public void close() {
        for (AssetPack p : packs) p.close();
    }
}
