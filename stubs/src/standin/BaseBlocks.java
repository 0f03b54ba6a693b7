/* Stand-in game server (not the real one): the base game's blocks, registered before any pack. */
package standin;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

final class BaseBlocks {
    static final String[] HOSTS = {"Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic", "Magma"};

    private BaseBlocks() {
    }

    static void register() {
        for (String key : new String[] {"Rock_Bedrock", "Soil_Dirt", "Soil_Grass", "Soil_Sand", "Soil_Snow",
                "Soil_Ash", "Water", "Lava", "Wood_Planks"}) {
            BlockType.register(key, null);
        }
        for (String host : HOSTS) BlockType.register("Rock_" + host, null);
        for (String family : ChunkGenerator.ORE_FAMILIES) {
            for (String host : HOSTS) BlockType.register("Ore_" + family + "_" + host, null);
        }
    }
}
