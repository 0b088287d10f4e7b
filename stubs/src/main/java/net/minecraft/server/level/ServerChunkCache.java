// Stand-in for Minecraft's ServerChunkCache: only the chunk map it holds.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }
}
