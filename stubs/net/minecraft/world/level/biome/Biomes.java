/*
 * Stand-in for the game's Biomes: the keys of the biomes the example and tests use.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {

   public static final ResourceKey<Biome> PLAINS = ResourceKey.create( Registries.BIOME, Identifier.parse( "plains" ) );
   public static final ResourceKey<Biome> DESERT = ResourceKey.create( Registries.BIOME, Identifier.parse( "desert" ) );
}
