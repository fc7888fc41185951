/*
 * Stand-in for the game's BlockPos: a block's world coordinates.
 */
package net.minecraft.core;

public class BlockPos {

   private final int x;
   private final int y;
   private final int z;

   public BlockPos( int x, int y, int z ) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getZ() {
      return this.z;
   }
}
