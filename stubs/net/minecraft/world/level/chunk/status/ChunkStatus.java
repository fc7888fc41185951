/*
 * Stand-in for the game's ChunkStatus: how far a saved chunk got; only a full one is a level
 * chunk.
 */
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
   EMPTY( ChunkType.PROTOCHUNK ),
   FULL( ChunkType.LEVELCHUNK );

   private final ChunkType chunkType;

   ChunkStatus( ChunkType chunkType ) {
      this.chunkType = chunkType;
   }

   public ChunkType getChunkType() {
      return this.chunkType;
   }
}
