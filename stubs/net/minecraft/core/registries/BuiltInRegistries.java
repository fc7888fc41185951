/*
 * Stand-in for the game's BuiltInRegistries: the block registry, filled by Blocks.
 */
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {

   public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>( Registries.BLOCK, Identifier.parse( "air" ) );
}
