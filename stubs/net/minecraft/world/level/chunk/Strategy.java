/*
 * Stand-in for the game's paletted container Strategy: the id map that numbers the values, and
 * the side of the cube, 16 for block states and 4 for biomes.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;

public record Strategy<T>( IdMapper<T> ids, int side ) {

   public static <T> Strategy<T> createForBlockStates( IdMapper<T> ids ) {
      return new Strategy<>( ids, 16 );
   }

   public static <T> Strategy<T> createForBiomes( IdMapper<T> ids ) {
      return new Strategy<>( ids, 4 );
   }
}
