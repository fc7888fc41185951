/*
 * Stand-in for the game's BlockState: one shared instance per block and property value.
 */
package net.minecraft.world.level.block.state;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {

   private final Block block;
   @Nullable
   private final String value;
   private final boolean blocksMotion;
   private final boolean liquid;

   public BlockState( Block block, @Nullable String value, boolean blocksMotion, boolean liquid ) {
      this.block = block;
      this.value = value;
      this.blocksMotion = blocksMotion;
      this.liquid = liquid;
   }

   public Block getBlock() {
      return this.block;
   }

   /**
    * The value of the block's property, or null for a block without one.
    */
   @Nullable
   public String getValue() {
      return this.value;
   }

   public boolean isAir() {
      return this.block == Blocks.AIR;
   }

   public boolean blocksMotion() {
      return this.blocksMotion;
   }

   public boolean liquid() {
      return this.liquid;
   }

   @Override
   public String toString() {
      return BuiltInRegistries.BLOCK.getKey( this.block ) + (this.value == null ? "" : "[" + this.block.getPropertyName() + "=" + this.value + "]");
   }
}
