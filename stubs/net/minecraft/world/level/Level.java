/*
 * Stand-in for the game's Level: its registries and its build range, from minY up to, but not
 * including, minY + height, in sections of 16 blocks.
 */
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public abstract class Level {

   private final RegistryAccess registryAccess;
   private final int minY;
   private final int height;

   protected Level( RegistryAccess registryAccess, int minY, int height ) {
      this.registryAccess = registryAccess;
      this.minY = minY;
      this.height = height;
   }

   public RegistryAccess registryAccess() {
      return this.registryAccess;
   }

   public int getMinY() {
      return this.minY;
   }

   /**
    * The top of the build range: 320 for a level from -64 of height 384.
    */
   public int getMaxY() {
      return this.minY + this.height;
   }

   public int getMinSectionY() {
      return this.minY >> 4;
   }

   public int getSectionsCount() {
      return this.height >> 4;
   }
}
