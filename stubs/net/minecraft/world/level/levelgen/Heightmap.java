/*
 * Stand-in for the game's Heightmap: per column, one above the highest block that the type
 * counts, read from the chunk's blocks when asked.
 */
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {

   private final LevelChunk chunk;
   private final Types type;

   public Heightmap( LevelChunk chunk, Types type ) {
      this.chunk = chunk;
      this.type = type;
   }

   /**
    * The chunk's minimum Y where no block of the column counts.
    */
   public int getFirstAvailable( int x, int z ) {
      for( int y = this.chunk.getMaxY() - 1; y >= this.chunk.getMinY(); --y ) {
         if( this.type.isOpaque().test( this.chunk.getBlockState( x, y, z ) ) ) {
            return y + 1;
         }
      }
      return this.chunk.getMinY();
   }

   public enum Types {
      WORLD_SURFACE( state -> !state.isAir() ),
      MOTION_BLOCKING( state -> state.blocksMotion() || state.liquid() );

      private final Predicate<BlockState> isOpaque;

      Types( Predicate<BlockState> isOpaque ) {
         this.isOpaque = isOpaque;
      }

      public String getSerializationKey() {
         return this.name();
      }

      public Predicate<BlockState> isOpaque() {
         return this.isOpaque;
      }
   }
}
