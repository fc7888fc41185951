/*
 * Stand-in for the game's ChunkType: a full level chunk or one still being generated.
 */
package net.minecraft.world.level.chunk.status;

public enum ChunkType {
   PROTOCHUNK,
   LEVELCHUNK
}
