/* Stand-in for the game server's API (not the real server): a loaded asset pack (a folder, or a jar/zip read in place). */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.server.core.plugin.PluginManifest;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class AssetPack {
    private final String name;
    private final Path packLocation;
    private final Path root;
    private final FileSystem fileSystem;
    private final PluginManifest manifest;

    public AssetPack(String name, Path packLocation, PluginManifest manifest) throws IOException {
        this.name = name;
        this.packLocation = packLocation;
        this.manifest = manifest;
        if (Files.isDirectory(packLocation)) {
            this.fileSystem = null;
            this.root = packLocation;
        } else {
            this.fileSystem = FileSystems.newFileSystem(packLocation);
            this.root = fileSystem.getPath("/");
        }
    }

    public String getName() {
        return name;
    }

    /** The pack's folder or archive file on disk. */
    public Path getPackLocation() {
        return packLocation;
    }

    /** The root of the pack's contents (inside the archive for a jar/zip). */
    public Path getRoot() {
        return root;
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public void close() {
        try {
            if (fileSystem != null) fileSystem.close();
        } catch (IOException ignored) {
        }
    }
}
