/*
 * Stand-in for the game's Registries: the keys of the registries the snapshot uses.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public final class Registries {

   public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey( Identifier.parse( "block" ) );
   public static final ResourceKey<Registry<Biome>> BIOME = ResourceKey.createRegistryKey( Identifier.parse( "worldgen/biome" ) );
}
