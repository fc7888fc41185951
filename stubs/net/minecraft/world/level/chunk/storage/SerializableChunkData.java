/*
 * Stand-in for the game's SerializableChunkData: a chunk as the game saves it in NBT. "Status"
 * names how far the chunk got, "isLightOn" whether its light is correct, "sections" holds one
 * compound per section with "Y", "block_states", "biomes" and an optional "BlockLight", and
 * "Heightmaps" holds each heightmap type's offsets from the bottom of the world in
 * SimpleBitStorage longs.
 */
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public record SerializableChunkData( boolean lightCorrect, List<SectionData> sectionData ) {

   /**
    * chunkSection is null for an entry with neither block states nor biomes.
    */
   public record SectionData( int y, @Nullable LevelChunkSection chunkSection, @Nullable DataLayer blockLight ) {
   }

   public static ChunkStatus getChunkStatusFromTag( CompoundTag tag ) {
      return "minecraft:full".equals( tag.getStringOr( "Status", "" ) ) ? ChunkStatus.FULL : ChunkStatus.EMPTY;
   }

   /**
    * Throws when a container does not parse. A section missing its block states is air, one
    * missing its biomes is plains.
    */
   public static SerializableChunkData parse( Level level, PalettedContainerFactory containerFactory, CompoundTag tag ) {
      Registry<Biome> biomeRegistry = level.registryAccess().lookupOrThrow( Registries.BIOME );
      Codec<PalettedContainer<BlockState>> blockCodec = containerFactory.blockStatesContainerCodec();
      Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = containerFactory.biomeContainerCodec();
      List<SectionData> sections = new ArrayList<>();
      for( Tag entry : tag.getListOrEmpty( "sections" ) ) {
         CompoundTag sectionTag = (CompoundTag)entry;
         LevelChunkSection section = null;
         if( sectionTag.contains( "block_states" ) || sectionTag.contains( "biomes" ) ) {
            PalettedContainer<BlockState> states = sectionTag.contains( "block_states" ) ? read( blockCodec, sectionTag.getCompoundOrEmpty( "block_states" ) ) : new PalettedContainer<>( Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates( Block.BLOCK_STATE_REGISTRY ) );
            PalettedContainerRO<Holder<Biome>> biomes = sectionTag.contains( "biomes" ) ? read( biomeCodec, sectionTag.getCompoundOrEmpty( "biomes" ) ) : new PalettedContainer<>( biomeRegistry.get( Biomes.PLAINS ).orElseThrow(), Strategy.createForBiomes( biomeRegistry.asHolderIdMap() ) );
            section = new LevelChunkSection( states, biomes );
         }
         sections.add( new SectionData( sectionTag.getByteOr( "Y", (byte)0 ), section, sectionTag.getByteArray( "BlockLight" ).map( DataLayer::new ).orElse( null ) ) );
      }
      return new SerializableChunkData( tag.getBooleanOr( "isLightOn", false ), sections );
   }

   /**
    * Saves a live chunk as a full one with correct light, taking each section's block light from
    * blockLight by section index where one is given; this is the host's side of the format.
    */
   public static CompoundTag write( LevelChunk chunk, @Nullable DataLayer[] blockLight ) {
      PalettedContainerFactory containerFactory = PalettedContainerFactory.create( chunk.getLevel().registryAccess() );
      Codec<PalettedContainer<BlockState>> blockCodec = containerFactory.blockStatesContainerCodec();
      Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = containerFactory.biomeContainerCodec();
      CompoundTag tag = new CompoundTag();
      tag.putString( "Status", "minecraft:full" );
      tag.putBoolean( "isLightOn", true );
      ListTag sections = new ListTag();
      for( int i = 0; i < chunk.getSections().length; ++i ) {
         LevelChunkSection section = chunk.getSections()[i];
         CompoundTag sectionTag = new CompoundTag();
         sectionTag.putByte( "Y", (byte)(chunk.getMinSectionY() + i) );
         sectionTag.put( "block_states", encode( blockCodec, section.getStates() ) );
         sectionTag.put( "biomes", encode( biomeCodec, section.getBiomes() ) );
         if( blockLight != null && blockLight[i] != null ) {
            sectionTag.putByteArray( "BlockLight", blockLight[i].getData() );
         }
         sections.add( sectionTag );
      }
      tag.put( "sections", sections );

      CompoundTag heightmaps = new CompoundTag();
      int bits = Mth.ceillog2( chunk.getMaxY() - chunk.getMinY() + 1 );
      for( Heightmap.Types type : Heightmap.Types.values() ) {
         Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed( type );
         SimpleBitStorage storage = new SimpleBitStorage( bits, 256 );
         for( int i = 0; i < 256; ++i ) {
            storage.set( i, heightmap.getFirstAvailable( i & 15, i >> 4 ) - chunk.getMinY() );
         }
         heightmaps.putLongArray( type.getSerializationKey(), storage.getRaw() );
      }
      tag.put( "Heightmaps", heightmaps );
      return tag;
   }

   private static <T> T read( Codec<T> codec, Tag tag ) {
      return codec.parse( NbtOps.INSTANCE, tag ).resultOrPartial( error -> {
         throw new IllegalStateException( error );
      } ).orElseThrow();
   }

   private static <T> Tag encode( Codec<T> codec, T value ) {
      return codec.encodeStart( NbtOps.INSTANCE, value ).resultOrPartial( error -> {
         throw new IllegalStateException( error );
      } ).orElseThrow();
   }
}
