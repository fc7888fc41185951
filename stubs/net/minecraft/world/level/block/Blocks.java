/*
 * Stand-in for the game's Blocks: air and the few blocks the example and tests place.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Blocks {

   public static final Block AIR = register( "air", new Block( false, false, null ) );
   public static final Block STONE = register( "stone", new Block( true, false, null ) );
   /**
    * y is listed first so that it is the default; the game orders these states x, y, z, with y as
    * the default.
    */
   public static final Block OAK_LOG = register( "oak_log", new Block( true, false, "axis", "y", "x", "z" ) );
   public static final Block SHORT_GRASS = register( "short_grass", new Block( false, false, null ) );
   public static final Block WATER = register( "water", new Block( false, true, null ) );

   private static Block register( String name, Block block ) {
      return BuiltInRegistries.BLOCK.register( ResourceKey.create( Registries.BLOCK, Identifier.parse( name ) ), block );
   }
}
