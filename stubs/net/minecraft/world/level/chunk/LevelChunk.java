/*
 * Stand-in for the game's LevelChunk: a loaded chunk, one section for each of its level's, all
 * air and plains until blocks and biomes are set.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {

   private final Level level;
   private final ChunkPos pos;
   private final LevelChunkSection[] sections;

   public LevelChunk( Level level, ChunkPos pos ) {
      this.level = level;
      this.pos = pos;
      this.sections = new LevelChunkSection[level.getSectionsCount()];
      Registry<Biome> biomes = level.registryAccess().lookupOrThrow( Registries.BIOME );
      Holder<Biome> plains = biomes.get( Biomes.PLAINS ).orElseThrow();
      for( int i = 0; i < this.sections.length; ++i ) {
         this.sections[i] = new LevelChunkSection( new PalettedContainer<>( Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates( Block.BLOCK_STATE_REGISTRY ) ), new PalettedContainer<>( plains, Strategy.createForBiomes( biomes.asHolderIdMap() ) ) );
      }
   }

   public Level getLevel() {
      return this.level;
   }

   public ChunkPos getPos() {
      return this.pos;
   }

   public LevelChunkSection[] getSections() {
      return this.sections;
   }

   public int getMinSectionY() {
      return this.level.getMinSectionY();
   }

   public int getMinY() {
      return this.level.getMinY();
   }

   public int getMaxY() {
      return this.level.getMaxY();
   }

   /**
    * Local x and z, world y.
    */
   public BlockState getBlockState( int x, int y, int z ) {
      // A y outside the build range throws here, where the game's LevelChunk gives air for it.
      return this.sections[(y >> 4) - this.getMinSectionY()].getBlockState( x, y & 15, z );
   }

   public void setBlockState( BlockPos pos, BlockState state ) {
      this.sections[(pos.getY() >> 4) - this.getMinSectionY()].setBlockState( pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state );
   }

   public Heightmap getOrCreateHeightmapUnprimed( Heightmap.Types type ) {
      // A new heightmap is made on every call here, where the game keeps one per type in the chunk
      // and returns that one.
      return new Heightmap( this, type );
   }
}
