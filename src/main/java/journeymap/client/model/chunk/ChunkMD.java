/*
 * Pairs a LevelChunk, fixed at construction and possibly null, with a snapshot that callers set
 * and read; nothing here builds or clears that snapshot. JMChunkSnapshot.fromChunkMD returns the
 * cached snapshot when one is set, and otherwise builds one from the chunk without storing it.
 */
package journeymap.client.model.chunk;

import javax.annotation.Nullable;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Per-chunk holder: the loaded LevelChunk, when there is one, and the snapshot its owner cached.
 */
public class ChunkMD {

   @Nullable
   private final LevelChunk chunk;
   @Nullable
   private JMChunkSnapshot snapshot;

   public ChunkMD( @Nullable LevelChunk chunk ) {
      this.chunk = chunk;
   }

   public boolean hasLevelChunk() {
      return this.chunk != null;
   }

   @Nullable
   public LevelChunk getChunk() {
      return this.chunk;
   }

   @Nullable
   public JMChunkSnapshot getSnapshot() {
      return this.snapshot;
   }

   public void setSnapshot( @Nullable JMChunkSnapshot snapshot ) {
      this.snapshot = snapshot;
   }
}
