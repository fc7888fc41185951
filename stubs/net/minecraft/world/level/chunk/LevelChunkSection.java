/*
 * Stand-in for the game's LevelChunkSection: 16 x 16 x 16 block states and 4 x 4 x 4 biomes.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {

   private final PalettedContainer<BlockState> states;
   private final PalettedContainerRO<Holder<Biome>> biomes;

   public LevelChunkSection( PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes ) {
      this.states = states;
      this.biomes = biomes;
   }

   public BlockState getBlockState( int x, int y, int z ) {
      return this.states.get( x, y, z );
   }

   /**
    * Returns nothing here, where the game's section gives back the state it replaced.
    */
   public void setBlockState( int x, int y, int z, BlockState state ) {
      this.states.set( x, y, z, state );
   }

   public Holder<Biome> getNoiseBiome( int x, int y, int z ) {
      return this.biomes.get( x, y, z );
   }

   public PalettedContainer<BlockState> getStates() {
      return this.states;
   }

   public PalettedContainerRO<Holder<Biome>> getBiomes() {
      return this.biomes;
   }

   /**
    * Whether every block the section holds now is air.
    */
   public boolean hasOnlyAir() {
      for( int i = 0; i < 4096; ++i ) {
         if( !this.states.get( i & 15, i >> 8, i >> 4 & 15 ).isAir() ) {
            return false;
         }
      }
      return true;
   }
}
