/*
 * Captures a chunk's block states, biomes, two heightmaps and optional per-section block light
 * into a holder that can be read without touching the live world. Snapshots are built from a
 * loaded LevelChunk, from a ChunkMD's cached copy, or from saved chunk NBT. They can be written
 * and read back in two binary formats that share a header: a name-based one
 * (writeBinary/readBinary) and a compact registry-id one used by encode/decode over a
 * FriendlyByteBuf. Both formats list only non-air sections by index, then heightmaps by enum
 * ordinal, then raw light layers. Each reader must consume exactly what its writer and skip
 * helpers produce.
 */
package journeymap.common.chunk;

import com.mojang.serialization.Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.Journeymap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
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
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;

import org.apache.logging.log4j.Logger;

public class JMChunkSnapshot {

   /**
    * Header marker written first by both writers and checked first by both readers.
    */
   private static final int BINARY_MAGIC = 1246577491;
   /**
    * Version byte of the name-based format that writeBinary writes and readBinary checks.
    */
   private static final byte BINARY_FORMAT_VERSION = 1;
   /**
    * Version byte of the registry-id format that writeNetworkBinary writes and readNetworkBinary
    * requires.
    */
   private static final byte NETWORK_FORMAT_VERSION = 2;
   private static final int NBT_COMPOUND = 10;
   private static final int NBT_BYTE_ARRAY = 7;
   private static final int NBT_LIST = 9;
   private static final int NBT_LONG_ARRAY = 12;
   private static final int NBT_STRING = 8;
   /**
    * The only heightmap types captured when a snapshot is built; getHeight answers any other type
    * with minBuildHeight.
    */
   static final EnumSet<Heightmap.Types> STORED_HEIGHTMAP_TYPES = EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING);
   private static final Logger LOGGER = Journeymap.getLogger();
   private final ChunkPos chunkPos;
   /**
    * One entry per vertical section, indexed from minSectionY; entries may be null, and every
    * lookup treats a null entry as air.
    */
   private final LevelChunkSection[] sections;
   /**
    * Section Y of sections[0]; adding it to an array index gives that section's Y.
    */
   private final int minSectionY;
   /**
    * Lowest Y of the build range; heightmap offsets are measured from it, and columns or types
    * without data report it.
    */
   private final int minBuildHeight;
   private final int maxBuildHeight;
   /**
    * 256 absolute heights per type, stored at x + z * 16.
    */
   private final Map<Heightmap.Types, int[]> heightmaps;
   /**
    * One optional light layer per section array index, or null when no light was captured; single
    * entries may also be null.
    */
   @Nullable
   private final DataLayer[] blockLights;


   /**
    * Stores the arrays as given without copying, so callers hand over sections, heightmaps and
    * blockLights and must not modify them afterwards.
    */
   private JMChunkSnapshot( ChunkPos chunkPos, LevelChunkSection[] sections, int minSectionY, int minBuildHeight, int maxBuildHeight, Map<Heightmap.Types, int[]> heightmaps, @Nullable DataLayer[] blockLights ) {
      this.chunkPos = chunkPos;
      this.sections = sections;
      this.minSectionY = minSectionY;
      this.minBuildHeight = minBuildHeight;
      this.maxBuildHeight = maxBuildHeight;
      this.heightmaps = heightmaps;
      this.blockLights = blockLights;
   }

   /**
    * Builds a snapshot from a live chunk, reading each stored heightmap column by column.
    */
   public static JMChunkSnapshot fromLevelChunk( LevelChunk chunk, @Nullable DataLayer blockLight ) {
      ChunkPos chunkPos = chunk.getPos();
      LevelChunkSection[] srcSections = chunk.getSections();
      // Copies only the array of references; the LevelChunkSection objects stay shared with the
      // live chunk, so later edits to the chunk show through the snapshot.
      LevelChunkSection[] sections = Arrays.copyOf( srcSections, srcSections.length );
      int minSectionY = chunk.getMinSectionY();
      int minBuildHeight = chunk.getMinY();
      int maxBuildHeight = chunk.getMaxY();
      Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>( Heightmap.Types.class );
      Iterator<Heightmap.Types> typeIterator = STORED_HEIGHTMAP_TYPES.iterator();

      while( typeIterator.hasNext() ) {
         Heightmap.Types type = typeIterator.next();
         int[] heights = new int[256];
         Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed( type );

         for( int z = 0; z < 16; ++z ) {
            for( int x = 0; x < 16; ++x ) {
               // Same x + z * 16 layout that getHeight reads; for example, column (3, 2) lands
               // at index 35.
               heights[x + z * 16] = heightmap.getFirstAvailable( x, z );
            }
         }

         heightmaps.put( type, heights );
      }

      // The single light layer is placed at section index 0 only, and every other entry stays
      // null, so getBlockLight returns null for those indices.
      DataLayer[] blockLights = null;
      if( blockLight != null ) {
         blockLights = new DataLayer[sections.length];
         blockLights[0] = blockLight;
      }

      return new JMChunkSnapshot( chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, blockLights );
   }

   /**
    * Returns the snapshot already cached on the ChunkMD when there is one, otherwise builds one
    * from its LevelChunk. The built snapshot is returned but not stored on chunkMd here. Null
    * input, a missing chunk, or any throwable while building all yield null without logging.
    */
   @Nullable
   public static JMChunkSnapshot fromChunkMD( ChunkMD chunkMd, @Nullable DataLayer blockLight ) {
      if( chunkMd == null ) {
         return null;
      }
      JMChunkSnapshot snapshot = chunkMd.getSnapshot();
      if( snapshot != null ) {
         return snapshot;
      }
      if( !chunkMd.hasLevelChunk() ) {
         return null;
      }
      try {
         return fromLevelChunk( chunkMd.getChunk(), blockLight );
      } catch( Throwable ignored ) {
         return null;
      }
   }

   /**
    * Parses saved chunk NBT through SerializableChunkData and keeps only chunks whose status is a
    * full level chunk; any other status returns null. Section count and heights come from the
    * level, not from the tag. Any exception is logged and yields null.
    */
   @Nullable
   public static JMChunkSnapshot fromMinecraftNbt( ClientLevel level, ChunkPos chunkPos, CompoundTag chunkTag ) {
      try {
         if( SerializableChunkData.getChunkStatusFromTag( chunkTag ).getChunkType() != ChunkType.LEVELCHUNK ) {
            return null;
         } else {
            int minSectionY = level.getMinSectionY();
            int minBuildHeight = level.getMinY();
            int maxBuildHeight = level.getMaxY();
            int sectionCount = level.getSectionsCount();
            LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
            DataLayer[] blockLights = null;
            // The factory supplies the codecs that parse paletted block and biome containers
            // against the level's registries.
            PalettedContainerFactory containerFactory = PalettedContainerFactory.create( level.registryAccess() );
            SerializableChunkData serializableChunkData = SerializableChunkData.parse( level, containerFactory, chunkTag );
            boolean lightOn = serializableChunkData.lightCorrect();
            Iterator<SerializableChunkData.SectionData> sectionIterator = serializableChunkData.sectionData().iterator();

            while( sectionIterator.hasNext() ) {
               SerializableChunkData.SectionData sectionData = sectionIterator.next();
               int sectionY = sectionData.y();
               // Section Y is absolute, so subtracting minSectionY gives the array index; for
               // example, Y -2 with minSectionY -4 lands at index 2. Entries outside the level's
               // range are dropped.
               int sectionIndex = sectionY - minSectionY;
               if( sectionIndex >= 0 && sectionIndex < sections.length ) {
                  LevelChunkSection chunkSection = sectionData.chunkSection();
                  if( chunkSection != null ) {
                     sections[sectionIndex] = chunkSection;
                  }

                  // Block light is kept only when the tag says lighting is correct. The array is
                  // allocated lazily, so a chunk with no light data keeps blockLights null, which
                  // hasBlockLight reports as false.
                  if( lightOn && sectionData.blockLight() != null ) {
                     if( blockLights == null ) {
                        blockLights = new DataLayer[sections.length];
                     }

                     // The layer is copied so the snapshot does not share it with the parsed chunk
                     // data.
                     blockLights[sectionIndex] = sectionData.blockLight().copy();
                  }
               }
            }

            Map<Heightmap.Types, int[]> heightmaps = decodeHeightmaps( chunkTag, sections, minSectionY, minBuildHeight, maxBuildHeight );
            return new JMChunkSnapshot( chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, blockLights );
         }
      } catch( Exception e ) {
         LOGGER.error( "JMChunkSnapshot: error reading Minecraft chunk NBT for {}: {}", chunkPos, e.getMessage(), e );
         return null;
      }
   }

   // Uses the stored heightmaps when they are present and large enough, otherwise scans the sections.
   private static Map<Heightmap.Types, int[]> decodeHeightmaps( CompoundTag chunkTag, LevelChunkSection[] sections, int minSectionY, int minBuildHeight, int maxBuildHeight ) {
      // Stored heightmaps pack (height - minBuildHeight) in bitsPerEntry bits, enough for
      // 0..worldHeight. For minBuildHeight -64 and maxBuildHeight 320, worldHeight is 384,
      // ceillog2(385) is 9 bits, and expectedLongs is (2304 + 63) / 64 = 36.
      Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>( Heightmap.Types.class );
      int worldHeight = maxBuildHeight - minBuildHeight;
      int bitsPerEntry = Mth.ceillog2( worldHeight + 1 );
      int expectedLongs = (256 * bitsPerEntry + 63) / 64;
      // A null here means the tag has no Heightmaps compound, so every type is scanned from the
      // sections instead.
      CompoundTag storedHeightmaps = chunkTag.contains( "Heightmaps" ) ? chunkTag.getCompoundOrEmpty( "Heightmaps" ) : null;
      Iterator<Heightmap.Types> typeIterator = STORED_HEIGHTMAP_TYPES.iterator();

      while( typeIterator.hasNext() ) {
         Heightmap.Types type = typeIterator.next();
         int[] heights = null;
         if( storedHeightmaps != null ) {
            String key = type.getSerializationKey();
            if( storedHeightmaps.contains( key ) ) {
               // A missing array reads as empty, fails the length check and sends that type to the
               // scan.
               long[] packed = storedHeightmaps.getLongArray( key ).orElse( new long[0] );
               if( packed.length >= expectedLongs ) {
                  try {
                     // If SimpleBitStorage rejects the array or a read throws, heights is reset to
                     // null and this type falls back to scanHeightmap.
                     SimpleBitStorage storage = new SimpleBitStorage( bitsPerEntry, 256, packed );
                     heights = new int[256];

                     for( int i = 0; i < 256; ++i ) {
                        // Stored entries are offsets from the bottom of the world, so adding
                        // minBuildHeight restores absolute Y.
                        heights[i] = storage.get( i ) + minBuildHeight;
                     }
                  } catch( Exception e ) {
                     heights = null;
                  }
               }
            }
         }

         if( heights == null ) {
            heights = scanHeightmap( type, sections, minSectionY, minBuildHeight );
         }

         heightmaps.put( type, heights );
      }

      return heightmaps;
   }

   /**
    * For each column, walks sections from the top down and, within a section, block Y from 15 to
    * 0. It stops at the first state the type's opacity predicate accepts and records one above
    * that block. Null and all-air sections are skipped without reading blocks, and a column with
    * no match gets minBuildHeight.
    */
   private static int[] scanHeightmap( Heightmap.Types type, LevelChunkSection[] sections, int minSectionY, int minBuildHeight ) {
      int[] heights = new int[256];

      for( int z = 0; z < 16; ++z ) {
         for( int x = 0; x < 16; ++x ) {
            int result = minBuildHeight;
            sectionLoop: for( int si = sections.length - 1; si >= 0; --si ) {
               LevelChunkSection sec = sections[si];
               if( sec != null && !sec.hasOnlyAir() ) {
                  // The section's base Y: index 5 with minSectionY -4 gives 16, and a hit at by 3
                  // yields height 20.
                  int baseY = (si + minSectionY) << 4;

                  for( int by = 15; by >= 0; --by ) {
                     if( type.isOpaque().test( sec.getBlockState( x, by, z ) ) ) {
                        result = baseY + by + 1;
                        // The labelled break leaves both the block loop and the section loop once
                        // the topmost match is found.
                        break sectionLoop;
                     }
                  }
               }
            }

            heights[x + z * 16] = result;
         }
      }

      return heights;
   }

   /**
    * Writes chunk x and z as plain ints, then the registry-id payload prefixed with its varint
    * length so decode can bound its read. The payload is built in a separate byte stream first
    * because its length must come before it. Any exception is logged and not rethrown.
    */
   public void encode( FriendlyByteBuf buf ) {
      try {
         buf.writeInt( this.chunkPos.x );
         buf.writeInt( this.chunkPos.z );
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

         // Closing flushes the DataOutputStream, so the byte array taken next holds the whole
         // payload.
         try( DataOutputStream dataOut = new DataOutputStream( byteStream ) ) {
            this.writeNetworkBinary( dataOut );
         }

         byte[] payload = byteStream.toByteArray();
         buf.writeVarInt( payload.length );
         buf.writeBytes( payload );
      } catch( Exception e ) {
         LOGGER.error( "JMChunkSnapshot.encode: error serializing {}: {}", this.chunkPos, e.getMessage(), e );
      }

   }

   /**
    * Reads what encode wrote. The payload is copied into its own array before parsing, so a
    * malformed body hits end-of-stream instead of reading into later data in buf. A negative
    * length, or one larger than what remains, is logged and returns null. Other errors are logged
    * and also return null.
    */
   @Nullable
   public static JMChunkSnapshot decode( FriendlyByteBuf buf, Level level ) {
      ChunkPos chunkPos = null;

      try {
         // Java evaluates arguments left to right, so x is read before z, matching encode.
         chunkPos = new ChunkPos( buf.readInt(), buf.readInt() );
         int payloadLength = buf.readVarInt();
         if( payloadLength >= 0 && buf.readableBytes() >= payloadLength ) {
            byte[] payload = new byte[payloadLength];
            buf.readBytes( payload );

            try( DataInputStream dataIn = new DataInputStream( new ByteArrayInputStream( payload ) ) ) {
               return readNetworkBinary( dataIn, level, chunkPos );
            }
         }

         LOGGER.warn( "JMChunkSnapshot.decode: invalid payload length {} for {}", payloadLength, chunkPos );
         return null;
      } catch( Exception e ) {
         LOGGER.error( "JMChunkSnapshot.decode: error deserializing {}: {}", chunkPos, e.getMessage(), e );
         return null;
      }
   }

   // Network format: block states as registry ids and biomes as names, each with bit-packed palette indices.
   private void writeNetworkBinary( DataOutput out ) throws IOException {
      // Layout: marker int, format byte 2, then minSectionY, minBuildHeight and maxBuildHeight as
      // ints. Next comes a count byte and, per non-air section, its index byte, block states and
      // biomes. Then a heightmap count byte with an ordinal and packed offsets per map, and
      // finally a light count byte with an index byte and raw data per layer.
      out.writeInt( BINARY_MAGIC );
      out.writeByte( NETWORK_FORMAT_VERSION );
      out.writeInt( this.minSectionY );
      out.writeInt( this.minBuildHeight );
      out.writeInt( this.maxBuildHeight );
      int worldHeight = this.maxBuildHeight - this.minBuildHeight;
      // heightBits covers offsets 0..worldHeight; with worldHeight 384 this is 9 bits, so each
      // heightmap takes 36 longs. Math.max keeps the width non-negative.
      int heightBits = Math.max( 0, Mth.ceillog2( worldHeight + 1 ) );
      // Sections are counted first because the count byte must be written before the sections;
      // this count and the filter below must agree or the reader mis-parses the stream.
      int nonEmpty = 0;

      for( LevelChunkSection section : this.sections ) {
         if( section != null && !section.hasOnlyAir() ) {
            ++nonEmpty;
         }
      }

      out.writeByte( nonEmpty );

      for( int i = 0; i < this.sections.length; ++i ) {
         LevelChunkSection section = this.sections[i];
         if( section != null && !section.hasOnlyAir() ) {
            // The index written is the array position, not the section Y; readers add minSectionY
            // back where they need Y.
            out.writeByte( i );
            writeSectionBlockStatesToNetwork( out, section );
            writeSectionBiomesToNetwork( out, section );
         }
      }

      out.writeByte( this.heightmaps.size() );
      Iterator<Map.Entry<Heightmap.Types, int[]>> entryIterator = this.heightmaps.entrySet().iterator();

      while( entryIterator.hasNext() ) {
         Map.Entry<Heightmap.Types, int[]> entry = entryIterator.next();
         // The reader maps the ordinal back through Heightmap.Types.values(), so both sides need
         // the same enum order.
         out.writeByte( entry.getKey().ordinal() );
         // packValues masks each offset to heightBits, so heights must lie within
         // minBuildHeight..maxBuildHeight to round-trip.
         writePackedOffsets( out, entry.getValue(), this.minBuildHeight, heightBits );
      }

      // Layers are counted before they are written so the count byte comes first; null layers are
      // skipped, and the index byte carries each written layer's position.
      int lightCount = 0;
      if( this.blockLights != null ) {
         for( DataLayer layer : this.blockLights ) {
            if( layer != null ) {
               ++lightCount;
            }
         }
      }

      out.writeByte( lightCount );
      if( lightCount > 0 && this.blockLights != null ) {
         for( int lightIndex = 0; lightIndex < this.blockLights.length; ++lightIndex ) {
            DataLayer layer = this.blockLights[lightIndex];
            if( layer != null ) {
               out.writeByte( lightIndex );
               // The data is written raw, and both readers expect exactly 2048 bytes per layer.
               out.write( layer.getData() );
            }
         }
      }

   }

   /**
    * Checks the marker and format byte, then rebuilds sections into an array sized by the reading
    * level rather than by the writer's geometry. Sections whose index falls past that size are
    * consumed with the skip helpers so later fields stay aligned. A section that fails to parse is
    * logged and left null. A bad marker or format logs a warning and returns null, and other
    * errors are logged and return null.
    */
   @Nullable
   private static JMChunkSnapshot readNetworkBinary( DataInput in, Level level, ChunkPos chunkPos ) {
      try {
         int magic = in.readInt();
         if( magic != BINARY_MAGIC ) {
            LOGGER.warn( "JMChunkSnapshot.readNetworkBinary: bad magic 0x{} for {}", Integer.toHexString( magic ), chunkPos );
            return null;
         } else {
            byte format = in.readByte();
            if( format != NETWORK_FORMAT_VERSION ) {
               LOGGER.warn( "JMChunkSnapshot.readNetworkBinary: unsupported format {} for {}", format, chunkPos );
               return null;
            } else {
               int minSectionY = in.readInt();
               int minBuildHeight = in.readInt();
               int maxBuildHeight = in.readInt();
               int worldHeight = maxBuildHeight - minBuildHeight;
               int heightBits = Math.max( 0, Mth.ceillog2( worldHeight + 1 ) );
               int sectionCount = level.getSectionsCount();
               LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
               Registry<Biome> biomeRegistry = level.registryAccess().lookupOrThrow( Registries.BIOME );
               // Count and index bytes are read unsigned with & 255, matching writeByte of values
               // up to 255.
               int nonEmpty = in.readByte() & 255;

               for( int s = 0; s < nonEmpty; ++s ) {
                  int sectionIndex = in.readByte() & 255;
                  if( sectionIndex >= sectionCount ) {
                     skipSectionBlockStatesFromNetwork( in );
                     skipSectionBiomesFromNetwork( in );
                  } else {
                     try {
                        PalettedContainer<BlockState> blockStates = readSectionBlockStatesFromNetwork( in );
                        PalettedContainerRO<Holder<Biome>> biomes = readSectionBiomesFromNetwork( in, biomeRegistry );
                        sections[sectionIndex] = new LevelChunkSection( blockStates, biomes );
                     } catch( Exception e ) {
                        LOGGER.warn( "JMChunkSnapshot.readNetworkBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage() );
                     }
                  }
               }

               Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>( Heightmap.Types.class );
               Heightmap.Types[] allTypes = Heightmap.Types.values();
               int hmCount = in.readByte() & 255;

               for( int h = 0; h < hmCount; ++h ) {
                  int ordinal = in.readByte() & 255;
                  // The heights are read before the ordinal is checked, so an unknown ordinal
                  // still consumes its packed data and only the map entry is dropped.
                  int[] heights = readPackedOffsets( in, 256, minBuildHeight, heightBits );
                  if( ordinal < allTypes.length ) {
                     heightmaps.put( allTypes[ordinal], heights );
                  }
               }

               DataLayer[] blockLights = null;
               int lightCount = in.readByte() & 255;
               if( lightCount > 0 ) {
                  blockLights = new DataLayer[sectionCount];

                  for( int l = 0; l < lightCount; ++l ) {
                     int sectionIndex = in.readByte() & 255;
                     // Each layer is read in full even when its index is out of range, so the next
                     // entry starts at the right byte.
                     byte[] lightBytes = new byte[2048];
                     in.readFully( lightBytes );
                     if( sectionIndex < sectionCount ) {
                        blockLights[sectionIndex] = new DataLayer( lightBytes );
                     }
                  }
               }

               return new JMChunkSnapshot( chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, blockLights );
            }
         }
      } catch( Exception e ) {
         LOGGER.error( "JMChunkSnapshot.readNetworkBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e );
         return null;
      }
   }

   /**
    * Writes the name-based format 1 with the same header and the same section, heightmap and light
    * framing as the network format. Here block states are names with property strings plus 4096
    * short indices, biomes are the codec's palette names plus raw data longs, and each height is
    * one short. The RegistryAccess is needed only to build the biome codec.
    */
   public void writeBinary( DataOutput out, RegistryAccess registryAccess ) throws IOException {
      out.writeInt( BINARY_MAGIC );
      out.writeByte( BINARY_FORMAT_VERSION );
      out.writeInt( this.minSectionY );
      out.writeInt( this.minBuildHeight );
      out.writeInt( this.maxBuildHeight );
      Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = PalettedContainerFactory.create( registryAccess ).biomeContainerCodec();
      int nonEmpty = 0;

      for( LevelChunkSection section : this.sections ) {
         if( section != null && !section.hasOnlyAir() ) {
            ++nonEmpty;
         }
      }

      out.writeByte( nonEmpty );

      for( int i = 0; i < this.sections.length; ++i ) {
         LevelChunkSection section = this.sections[i];
         if( section != null && !section.hasOnlyAir() ) {
            out.writeByte( i );
            writeSectionBlockStates( out, section );
            writeSectionBiomes( out, section, biomeCodec );
         }
      }

      out.writeByte( this.heightmaps.size() );
      Iterator<Map.Entry<Heightmap.Types, int[]>> entryIterator = this.heightmaps.entrySet().iterator();

      while( entryIterator.hasNext() ) {
         Map.Entry<Heightmap.Types, int[]> entry = entryIterator.next();
         out.writeByte( entry.getKey().ordinal() );

         for( int h : entry.getValue() ) {
            // writeShort keeps the low 16 bits and readBinary's readShort sign-extends, so
            // negative heights such as -64 round-trip as long as they fit in a short.
            out.writeShort( h );
         }
      }

      int lightCount = 0;
      if( this.blockLights != null ) {
         for( DataLayer layer : this.blockLights ) {
            if( layer != null ) {
               ++lightCount;
            }
         }
      }

      out.writeByte( lightCount );
      if( lightCount > 0 && this.blockLights != null ) {
         for( int lightIndex = 0; lightIndex < this.blockLights.length; ++lightIndex ) {
            DataLayer layer = this.blockLights[lightIndex];
            if( layer != null ) {
               out.writeByte( lightIndex );
               out.write( layer.getData() );
            }
         }
      }

   }

   /**
    * Reads format 1 as written by writeBinary. Sections whose index falls past the level's count
    * are consumed by skipSectionBlockStates and skipSectionBiomes, which must mirror the writers
    * byte for byte. Parsing is isolated per section: a failure is logged and that section stays
    * null. Heightmap and light handling matches readNetworkBinary, except that heights are 256
    * plain shorts.
    */
   @Nullable
   public static JMChunkSnapshot readBinary( DataInput in, Level level, ChunkPos chunkPos ) {
      try {
         int magic = in.readInt();
         if( magic != BINARY_MAGIC ) {
            LOGGER.warn( "JMChunkSnapshot.readBinary: bad magic 0x{} for {}", Integer.toHexString( magic ), chunkPos );
            return null;
         } else {
            byte format = in.readByte();
            if( format != BINARY_FORMAT_VERSION ) {
               LOGGER.warn( "JMChunkSnapshot.readBinary: unsupported format {} for {}", format, chunkPos );
               return null;
            } else {
               int minSectionY = in.readInt();
               int minBuildHeight = in.readInt();
               int maxBuildHeight = in.readInt();
               int sectionCount = level.getSectionsCount();
               LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
               Registry<Biome> biomeRegistry = level.registryAccess().lookupOrThrow( Registries.BIOME );
               Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = PalettedContainerFactory.create( level.registryAccess() ).biomeContainerCodec();
               int nonEmpty = in.readByte() & 255;

               for( int s = 0; s < nonEmpty; ++s ) {
                  int sectionIndex = in.readByte() & 255;
                  if( sectionIndex >= sectionCount ) {
                     skipSectionBlockStates( in );
                     skipSectionBiomes( in );
                  } else {
                     try {
                        // Absolute section Y is minSectionY plus the array index.
                        PalettedContainer<BlockState> blockStates = readSectionBlockStates( in, chunkPos, minSectionY + sectionIndex );
                        PalettedContainerRO<Holder<Biome>> biomes = readSectionBiomes( in, chunkPos, biomeRegistry, biomeCodec );
                        sections[sectionIndex] = new LevelChunkSection( blockStates, biomes );
                     } catch( Exception e ) {
                        LOGGER.warn( "JMChunkSnapshot.readBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage() );
                     }
                  }
               }

               Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>( Heightmap.Types.class );
               Heightmap.Types[] allTypes = Heightmap.Types.values();
               int hmCount = in.readByte() & 255;

               for( int h = 0; h < hmCount; ++h ) {
                  int ordinal = in.readByte() & 255;
                  int[] heights = new int[256];

                  for( int j = 0; j < 256; ++j ) {
                     // readShort sign-extends, which restores the negative heights that
                     // writeBinary stored.
                     heights[j] = in.readShort();
                  }

                  if( ordinal < allTypes.length ) {
                     heightmaps.put( allTypes[ordinal], heights );
                  }
               }

               DataLayer[] blockLights = null;
               int lightCount = in.readByte() & 255;
               if( lightCount > 0 ) {
                  blockLights = new DataLayer[sectionCount];
               }

               for( int l = 0; l < lightCount; ++l ) {
                  int sectionIndex = in.readByte() & 255;
                  byte[] lightBytes = new byte[2048];
                  in.readFully( lightBytes );
                  if( blockLights != null && sectionIndex < sectionCount ) {
                     blockLights[sectionIndex] = new DataLayer( lightBytes );
                  }
               }

               return new JMChunkSnapshot( chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, blockLights );
            }
         }
      } catch( Exception e ) {
         LOGGER.error( "JMChunkSnapshot.readBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e );
         return null;
      }
   }

   public ChunkPos getChunkPos() {
      return this.chunkPos;
   }

   public int getMinBuildHeight() {
      return this.minBuildHeight;
   }

   public int getMaxBuildHeight() {
      return this.maxBuildHeight;
   }

   public int getMinSectionY() {
      return this.minSectionY;
   }

   public int getSectionCount() {
      return this.sections.length;
   }

   public LevelChunkSection[] getSections() {
      return this.sections;
   }

   /**
    * >> floors negative Y, so Y -1 with minSectionY -4 selects section index 3, and & 15 gives
    * local Y 15. Y outside the stored range, or a null section, reads as air. localX and localZ
    * are passed through unchecked and must be 0..15.
    */
   public BlockState getBlockState( int localX, int y, int localZ ) {
      int sectionIndex = (y >> 4) - this.minSectionY;
      return sectionIndex >= 0 && sectionIndex < this.sections.length && this.sections[sectionIndex] != null ? this.sections[sectionIndex].getBlockState( localX, y & 15, localZ ) : Blocks.AIR.defaultBlockState();
   }

   public BlockState getBlockState( BlockPos pos ) {
      // & 15 turns a world X or Z into the chunk-local 0..15 range, negatives included; for
      // example, X -1 becomes 15.
      return this.getBlockState( pos.getX() & 15, pos.getY(), pos.getZ() & 15 );
   }

   /**
    * Biomes are stored at quarter resolution, 4x4x4 cells per section, so each local coordinate is
    * shifted right by 2. Local (13, Y 37, 6) maps to cell (3, 1, 1) of the section holding Y 37.
    * Returns null instead of a default when the section is missing or Y is out of range.
    */
   @Nullable
   public Holder<Biome> getBiomeHolder( int localX, int y, int localZ ) {
      int sectionIndex = (y >> 4) - this.minSectionY;
      return sectionIndex >= 0 && sectionIndex < this.sections.length && this.sections[sectionIndex] != null ? this.sections[sectionIndex].getNoiseBiome( localX >> 2, (y & 15) >> 2, localZ >> 2 ) : null;
   }

   @Nullable
   public Holder<Biome> getBiomeHolder( BlockPos pos ) {
      return this.getBiomeHolder( pos.getX() & 15, pos.getY(), pos.getZ() & 15 );
   }

   public int getHeight( Heightmap.Types type, int localX, int localZ ) {
      int[] heights = this.heightmaps.get( type );
      // A type that was not captured reports minBuildHeight; the index assumes localX and localZ
      // are in 0..15.
      return heights == null ? this.minBuildHeight : heights[localX + localZ * 16];
   }

   public int getHeight( BlockPos pos ) {
      // Always reads the WORLD_SURFACE heightmap, whatever the caller's map type.
      return this.getHeight( Heightmap.Types.WORLD_SURFACE, pos.getX() & 15, pos.getZ() & 15 );
   }

   // For underground maps, finds the highest solid block with air above it within the current vertical slice.
   public int getHeight( BlockPos pos, @Nullable MapType mapType ) {
      int localX = pos.getX() & 15;
      int localZ = pos.getZ() & 15;
      if( mapType != null && mapType.isUnderground() && mapType.vSlice != null ) {
         // Slice v covers Y from v * 16 to (v + 1) * 16 - 1; vSlice 2 gives 47, which is then
         // clamped to minBuildHeight..maxBuildHeight - 1.
         int sliceMaxY = Mth.clamp( ((mapType.vSlice + 1) << 4) - 1, this.minBuildHeight, this.maxBuildHeight - 1 );

         for( int y = sliceMaxY; y >= this.minBuildHeight; --y ) {
            BlockState state = this.getBlockState( localX, y, localZ );
            // A block at the top of the build range counts as exposed, since there is no Y above
            // it to test.
            if( !state.isAir() && (y >= this.maxBuildHeight - 1 || this.getBlockState( localX, y + 1, localZ ).isAir()) ) {
               return y;
            }
         }

         // When the column is air all the way down, the slice top is returned rather than
         // minBuildHeight.
         return sliceMaxY;
      } else {
         // Surface maps, and underground maps without a slice, use the stored WORLD_SURFACE
         // height.
         return this.getHeight( pos );
      }
   }

   public boolean hasHeight( Heightmap.Types type ) {
      return this.heightmaps.containsKey( type );
   }

   /**
    * True only when at least one per-section layer is present; an allocated array holding only
    * nulls counts as no light.
    */
   public boolean hasBlockLight() {
      if( this.blockLights == null ) {
         return false;
      } else {
         for( DataLayer layer : this.blockLights ) {
            if( layer != null ) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The argument is a section array index, not a section Y; indices out of range and absent
    * layers give null.
    */
   @Nullable
   public DataLayer getBlockLight( int sectionIndex ) {
      return this.blockLights != null && sectionIndex >= 0 && sectionIndex < this.blockLights.length ? this.blockLights[sectionIndex] : null;
   }

   /**
    * Builds a palette in first-seen order while walking y, then z, then x, and records one short
    * index per block at y * 256 + z * 16 + x. The IdentityHashMap groups states by reference. Each
    * palette entry is written as its NBT Name, falling back to air, then a property count byte and
    * key/value string pairs, which readSectionBlockStates turns back into a tag. With at most 4096
    * distinct states per section, every index fits in a short.
    */
   private static void writeSectionBlockStates( DataOutput out, LevelChunkSection section ) throws IOException {
      List<BlockState> palette = new ArrayList<>();
      IdentityHashMap<BlockState, Integer> paletteIndex = new IdentityHashMap<>();
      short[] indices = new short[4096];

      for( int y = 0; y < 16; ++y ) {
         for( int z = 0; z < 16; ++z ) {
            for( int x = 0; x < 16; ++x ) {
               BlockState bs = section.getBlockState( x, y, z );
               Integer idx = paletteIndex.get( bs );
               if( idx == null ) {
                  idx = palette.size();
                  palette.add( bs );
                  paletteIndex.put( bs, idx );
               }

               indices[y * 256 + z * 16 + x] = idx.shortValue();
            }
         }
      }

      out.writeInt( palette.size() );
      Iterator<BlockState> stateIterator = palette.iterator();

      while( stateIterator.hasNext() ) {
         BlockState bs = stateIterator.next();
         CompoundTag stateTag = NbtUtils.writeBlockState( bs );
         out.writeUTF( stateTag.getStringOr( "Name", "minecraft:air" ) );
         if( stateTag.contains( "Properties" ) ) {
            CompoundTag props = stateTag.getCompoundOrEmpty( "Properties" );
            Set<String> keys = props.keySet();
            out.writeByte( keys.size() );
            Iterator<String> keyIterator = keys.iterator();

            while( keyIterator.hasNext() ) {
               String key = keyIterator.next();
               out.writeUTF( key );
               out.writeUTF( props.getStringOr( key, "" ) );
            }
         } else {
            out.writeByte( 0 );
         }
      }

      for( short s : indices ) {
         out.writeShort( s );
      }

   }

   /**
    * Encodes the biome container with the codec and copies out its palette list and packed data
    * longs. If encoding fails, the error is logged and two zero ints are written, which
    * readSectionBiomes reads as an empty palette and answers with an all-plains container. A
    * missing data array is written with length 0.
    */
   private static void writeSectionBiomes( DataOutput out, LevelChunkSection section, Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec ) throws IOException {
      CompoundTag biomeTag = (CompoundTag)biomeCodec.encodeStart( NbtOps.INSTANCE, section.getBiomes() ).resultOrPartial( err -> {
         LOGGER.error( "JMChunkSnapshot.writeBinary: encode biomes: {}", err );
      } ).orElse( null );
      if( biomeTag == null ) {
         out.writeInt( 0 );
         out.writeInt( 0 );
      } else {
         ListTag palette = biomeTag.getListOrEmpty( "palette" );
         out.writeInt( palette.size() );

         for( int pi = 0; pi < palette.size(); ++pi ) {
            out.writeUTF( palette.getStringOr( pi, "minecraft:plains" ) );
         }

         long[] biomeData = biomeTag.contains( "data" ) ? biomeTag.getLongArray( "data" ).orElse( new long[0] ) : new long[0];
         out.writeInt( biomeData.length );

         for( long l : biomeData ) {
            out.writeLong( l );
         }

      }
   }

   /**
    * Uses the same palette walk as writeSectionBlockStates, but writes entries as block-state
    * registry ids in varints and bit-packs the indices at the smallest width that fits the
    * palette. A one-entry palette uses 0 bits and writes no longs, so the reader gives every block
    * palette entry 0. A 5-entry palette needs ceillog2(5) = 3 bits, so 4096 indices take 192
    * longs.
    */
   private static void writeSectionBlockStatesToNetwork( DataOutput out, LevelChunkSection section ) throws IOException {
      List<BlockState> palette = new ArrayList<>();
      IdentityHashMap<BlockState, Integer> paletteIndex = new IdentityHashMap<>();
      int[] indices = new int[4096];
      int dataIndex = 0;

      for( int y = 0; y < 16; ++y ) {
         for( int z = 0; z < 16; ++z ) {
            for( int x = 0; x < 16; ++x ) {
               BlockState blockState = section.getBlockState( x, y, z );
               Integer paletteEntry = paletteIndex.get( blockState );
               if( paletteEntry == null ) {
                  paletteEntry = palette.size();
                  palette.add( blockState );
                  paletteIndex.put( blockState, paletteEntry );
               }

               indices[dataIndex++] = paletteEntry;
            }
         }
      }

      writeVarInt( out, palette.size() );
      Iterator<BlockState> stateIterator = palette.iterator();

      while( stateIterator.hasNext() ) {
         BlockState blockState = stateIterator.next();
         // Ids only round-trip when the reading side's Block.BLOCK_STATE_REGISTRY assigns the same
         // ids; a negative id is clamped to 0 before writing.
         int stateId = Block.BLOCK_STATE_REGISTRY.getId( blockState );
         writeVarInt( out, Math.max( 0, stateId ) );
      }

      int bitsPerEntry = palette.size() <= 1 ? 0 : Mth.ceillog2( palette.size() );
      out.writeByte( bitsPerEntry );
      writePackedValues( out, indices, bitsPerEntry );
   }

   /**
    * Walks the 64 quarter-resolution cells in y, z, x order and writes the palette as identifier
    * strings; a holder without a key is written as plains. Width is chosen as for blocks, so 3
    * biomes need 2 bits and take 2 longs.
    */
   private static void writeSectionBiomesToNetwork( DataOutput out, LevelChunkSection section ) throws IOException {
      List<Holder<Biome>> palette = new ArrayList<>();
      IdentityHashMap<Holder<Biome>, Integer> paletteIndex = new IdentityHashMap<>();
      int[] indices = new int[64];
      int index = 0;

      for( int y = 0; y < 4; ++y ) {
         for( int z = 0; z < 4; ++z ) {
            for( int x = 0; x < 4; ++x ) {
               Holder<Biome> biomeHolder = section.getNoiseBiome( x, y, z );
               Integer paletteEntry = paletteIndex.get( biomeHolder );
               if( paletteEntry == null ) {
                  paletteEntry = palette.size();
                  palette.add( biomeHolder );
                  paletteIndex.put( biomeHolder, paletteEntry );
               }

               indices[index++] = paletteEntry;
            }
         }
      }

      writeVarInt( out, palette.size() );
      Iterator<Holder<Biome>> biomeIterator = palette.iterator();

      while( biomeIterator.hasNext() ) {
         Holder<Biome> biomeHolder = biomeIterator.next();
         Identifier biomeId = biomeHolder.unwrapKey().orElse( Biomes.PLAINS ).identifier();
         out.writeUTF( biomeId.toString() );
      }

      int bitsPerEntry = palette.size() <= 1 ? 0 : Mth.ceillog2( palette.size() );
      out.writeByte( bitsPerEntry );
      writePackedValues( out, indices, bitsPerEntry );
   }

   /**
    * Rebuilds each palette entry as a Name/Properties tag and resolves it through NbtUtils against
    * the block registry. A state whose parse throws is logged and replaced by air, so later
    * indices still line up. The 1..4096 clamp only sizes the list initially, while paletteSize
    * drives the loop. Indices are read unsigned, any past the palette end become air, and the
    * container is filled in the writer's y, z, x order.
    */
   private static PalettedContainer<BlockState> readSectionBlockStates( DataInput in, ChunkPos pos, int sectionY ) throws Exception {
      int paletteSize = in.readInt();
      DefaultedRegistry<Block> blockLookup = BuiltInRegistries.BLOCK;
      List<BlockState> palette = new ArrayList<>( Math.max( 1, Math.min( paletteSize, 4096 ) ) );

      for( int pi = 0; pi < paletteSize; ++pi ) {
         CompoundTag stateTag = new CompoundTag();
         stateTag.putString( "Name", in.readUTF() );
         int numProps = in.readByte() & 255;
         if( numProps > 0 ) {
            CompoundTag props = new CompoundTag();

            for( int j = 0; j < numProps; ++j ) {
               props.putString( in.readUTF(), in.readUTF() );
            }

            stateTag.put( "Properties", props );
         }

         try {
            palette.add( NbtUtils.readBlockState( blockLookup, stateTag ) );
         } catch( Exception e ) {
            LOGGER.warn( "JMChunkSnapshot.readBinary: unknown block state in palette at {}: {}", pos, e.getMessage() );
            palette.add( Blocks.AIR.defaultBlockState() );
         }
      }

      PalettedContainer<BlockState> blockStates = new PalettedContainer<>( Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates( Block.BLOCK_STATE_REGISTRY ) );

      for( int y = 0; y < 16; ++y ) {
         for( int z = 0; z < 16; ++z ) {
            for( int x = 0; x < 16; ++x ) {
               int idx = in.readShort() & 65535;
               BlockState bs = idx < palette.size() ? palette.get( idx ) : Blocks.AIR.defaultBlockState();
               blockStates.set( x, y, z, bs );
            }
         }
      }

      return blockStates;
   }

   /**
    * Rebuilds the tag shape the codec produced in writeSectionBiomes, a palette string list plus
    * an optional data long array, and parses it back. All dataLen longs are consumed: the buffer
    * starts at up to 64 entries and doubles when more arrive. An empty palette short-circuits to a
    * container filled with plains. A parse failure is logged and raised as an IOException, which
    * the caller's per-section catch handles.
    */
   private static PalettedContainerRO<Holder<Biome>> readSectionBiomes( DataInput in, ChunkPos pos, Registry<Biome> biomeRegistry, Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec ) throws Exception {
      int paletteSize = in.readInt();
      ListTag biomePaletteTag = new ListTag();

      for( int pi = 0; pi < paletteSize; ++pi ) {
         biomePaletteTag.add( StringTag.valueOf( in.readUTF() ) );
      }

      int dataLen = in.readInt();
      long[] biomeData = new long[Math.max( 0, Math.min( dataLen, 64 ) )];

      for( int i = 0; i < dataLen; ++i ) {
         if( i >= biomeData.length ) {
            biomeData = Arrays.copyOf( biomeData, biomeData.length * 2 );
         }
         biomeData[i] = in.readLong();
      }

      if( paletteSize == 0 ) {
         return new PalettedContainer<>( biomeRegistry.get( Biomes.PLAINS ).orElseThrow(), Strategy.createForBiomes( biomeRegistry.asHolderIdMap() ) );
      } else {
         CompoundTag biomeTag = new CompoundTag();
         biomeTag.put( "palette", biomePaletteTag );
         if( biomeData.length > 0 ) {
            biomeTag.putLongArray( "data", biomeData );
         }

         return biomeCodec.parse( NbtOps.INSTANCE, biomeTag ).resultOrPartial( e -> {
            LOGGER.warn( "JMChunkSnapshot.readBinary: biome decode error at {}: {}", pos, e );
         } ).orElseThrow( () -> new IOException( "Failed to decode biome palette for " + pos ) );
      }
   }

   /**
    * Resolves each varint id with byId and substitutes air for unknown ids, then unpacks 4096
    * indices at the written width. With 0 bits every index is 0, so the whole section becomes
    * palette entry 0, or air if the palette is empty.
    */
   private static PalettedContainer<BlockState> readSectionBlockStatesFromNetwork( DataInput in ) throws IOException {
      int paletteSize = readVarInt( in );
      List<BlockState> palette = new ArrayList<>( Math.max( 1, Math.min( paletteSize, 4096 ) ) );

      for( int pi = 0; pi < paletteSize; ++pi ) {
         int stateId = readVarInt( in );
         BlockState blockState = Block.BLOCK_STATE_REGISTRY.byId( stateId );
         palette.add( blockState != null ? blockState : Blocks.AIR.defaultBlockState() );
      }

      int bitsPerEntry = in.readByte() & 255;
      int[] indices = readPackedValues( in, 4096, bitsPerEntry );
      PalettedContainer<BlockState> blockStates = new PalettedContainer<>( Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates( Block.BLOCK_STATE_REGISTRY ) );
      int dataIndex = 0;

      for( int y = 0; y < 16; ++y ) {
         for( int z = 0; z < 16; ++z ) {
            for( int x = 0; x < 16; ++x ) {
               int paletteIndex = indices[dataIndex++];
               BlockState blockState = paletteIndex < palette.size() ? palette.get( paletteIndex ) : Blocks.AIR.defaultBlockState();
               blockStates.set( x, y, z, blockState );
            }
         }
      }

      return blockStates;
   }

   /**
    * Parses each name as an Identifier and looks it up in the level's biome registry, substituting
    * plains for unknown names; a malformed name throws, and the caller drops the section. Indices
    * past the palette also become plains. Cells are set in the writer's y, z, x order.
    */
   private static PalettedContainerRO<Holder<Biome>> readSectionBiomesFromNetwork( DataInput in, Registry<Biome> biomeRegistry ) throws IOException {
      int paletteSize = readVarInt( in );
      Holder.Reference<Biome> defaultBiome = biomeRegistry.get( Biomes.PLAINS ).orElseThrow();
      List<Holder<Biome>> palette = new ArrayList<>( Math.max( 1, Math.min( paletteSize, 64 ) ) );

      for( int pi = 0; pi < paletteSize; ++pi ) {
         Identifier biomeId = Identifier.parse( in.readUTF() );
         ResourceKey<Biome> biomeKey = ResourceKey.create( Registries.BIOME, biomeId );
         Holder.Reference<Biome> biomeHolder = biomeRegistry.get( biomeKey ).orElse( null );
         palette.add( biomeHolder != null ? biomeHolder : defaultBiome );
      }

      PalettedContainer<Holder<Biome>> biomes = new PalettedContainer<>( defaultBiome, Strategy.createForBiomes( biomeRegistry.asHolderIdMap() ) );
      int bitsPerEntry = in.readByte() & 255;
      int[] indices = readPackedValues( in, 64, bitsPerEntry );
      int index = 0;

      for( int y = 0; y < 4; ++y ) {
         for( int z = 0; z < 4; ++z ) {
            for( int x = 0; x < 4; ++x ) {
               int idx = indices[index++];
               biomes.set( x, y, z, idx < palette.size() ? palette.get(idx) : defaultBiome );
            }
         }
      }

      return biomes;
   }

   /**
    * Consumes exactly what writeSectionBlockStates writes without resolving anything: palette
    * names and property pairs, then 4096 shorts. Any change to that writer's layout must be
    * repeated here.
    */
   private static void skipSectionBlockStates( DataInput in ) throws IOException {
      int paletteSize = in.readInt();

      for( int i = 0; i < paletteSize; ++i ) {
         in.readUTF();
         int numProps = in.readByte() & 255;

         for( int j = 0; j < numProps; ++j ) {
            in.readUTF();
            in.readUTF();
         }
      }

      for( int i = 0; i < 4096; ++i ) {
         in.readShort();
      }

   }

   /**
    * Mirrors writeSectionBiomes: palette strings, then a length-prefixed run of longs.
    */
   private static void skipSectionBiomes( DataInput in ) throws IOException {
      int paletteSize = in.readInt();

      for( int pi = 0; pi < paletteSize; ++pi ) {
         in.readUTF();
      }

      int dataLen = in.readInt();

      for( int i = 0; i < dataLen; ++i ) {
         in.readLong();
      }

   }

   /**
    * Consumes the varint palette and then the packed longs, whose count follows from the width
    * byte as in getPackedLongCount.
    */
   private static void skipSectionBlockStatesFromNetwork( DataInput in ) throws IOException {
      int paletteSize = readVarInt( in );

      for( int pi = 0; pi < paletteSize; ++pi ) {
         readVarInt( in );
      }

      int bitsPerEntry = in.readByte() & 255;
      skipPackedValues( in, 4096, bitsPerEntry );
   }

   /**
    * Same as the block skip, but for the string biome palette and the 64 packed cell indices.
    */
   private static void skipSectionBiomesFromNetwork( DataInput in ) throws IOException {
      int paletteSize = readVarInt( in );

      for( int pi = 0; pi < paletteSize; ++pi ) {
         in.readUTF();
      }

      int bitsPerEntry = in.readByte() & 255;
      skipPackedValues( in, 64, bitsPerEntry );
   }

   // 7 bits per byte, high bit set while more bytes follow.
   private static void writeVarInt( DataOutput out, int value ) throws IOException {
      // Loops while any bit above the low 7 remains, so 300 is written as 172 (44 plus the
      // continuation bit) and then 2. The unsigned shift makes a negative value take five bytes
      // and stop.
      while( (value & -128) != 0 ) {
         out.writeByte( value & 127 | 128 );
         value >>>= 7;
      }

      out.writeByte( value );
   }

   /**
    * Accepts at most five bytes, at shifts 0, 7, 14, 21 and 28; a fifth byte that still has the
    * continuation bit set throws.
    */
   private static int readVarInt( DataInput in ) throws IOException {
      int value = 0;
      int position = 0;

      byte currentByte;
      for( ; position < 32; position += 7 ) {
         currentByte = in.readByte();
         value |= (currentByte & 127) << position;
         if( (currentByte & 128) == 0 ) {
            return value;
         }
      }

      throw new IOException( "VarInt is too big" );
   }

   /**
    * No count is written first, because readers derive it from size and width.
    */
   private static void writePackedValues( DataOutput out, int[] values, int bitsPerEntry ) throws IOException {
      for( long value : packValues( values, bitsPerEntry ) ) {
         out.writeLong( value );
      }

   }

   // Values may straddle two longs.
   private static int[] readPackedValues( DataInput in, int size, int bitsPerEntry ) throws IOException {
      int[] values = new int[size];
      // A width of 0 means the writer wrote no longs, so every value is 0.
      int packedLongCount = getPackedLongCount( size, bitsPerEntry );
      if( packedLongCount == 0 ) {
         return values;
      } else {
         long[] packed = new long[packedLongCount];

         for( int i = 0; i < packed.length; ++i ) {
            packed[i] = in.readLong();
         }

         long mask = (1L << bitsPerEntry) - 1L;

         for( int i = 0; i < size; ++i ) {
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 63;
            long value = packed[longIndex] >>> bitOffset;
            // At 9 bits, entry 7 starts at bit 63, so its lowest bit comes from the top of long 0
            // and its other 8 bits from the bottom of long 1, shifted left by 1.
            if( bitOffset + bitsPerEntry > 64 ) {
               value |= packed[longIndex + 1] << 64 - bitOffset;
            }

            values[i] = (int)(value & mask);
         }

         return values;
      }
   }

   /**
    * Reads and discards the same number of longs that readPackedValues would consume for this size
    * and width.
    */
   private static void skipPackedValues( DataInput in, int size, int bitsPerEntry ) throws IOException {
      for( int i = 0; i < getPackedLongCount( size, bitsPerEntry ); ++i ) {
         in.readLong();
      }

   }

   /**
    * Stores heights relative to baseValue so they fit a non-negative width; a height of -64 with
    * base -64 becomes 0.
    */
   private static void writePackedOffsets( DataOutput out, int[] values, int baseValue, int bitsPerEntry ) throws IOException {
      int[] offsets = new int[values.length];

      for( int i = 0; i < values.length; ++i ) {
         offsets[i] = values[i] - baseValue;
      }

      writePackedValues( out, offsets, bitsPerEntry );
   }

   /**
    * Adds baseValue back to each unpacked offset, inverting writePackedOffsets.
    */
   private static int[] readPackedOffsets( DataInput in, int size, int baseValue, int bitsPerEntry ) throws IOException {
      int[] offsets = readPackedValues( in, size, bitsPerEntry );

      for( int i = 0; i < offsets.length; ++i ) {
         offsets[i] += baseValue;
      }

      return offsets;
   }

   /**
    * Lays entries end to end from bit 0 of long 0 with no padding, the layout readPackedValues
    * expects. Each value is masked first, so only its low bitsPerEntry bits are kept.
    */
   private static long[] packValues( int[] values, int bitsPerEntry ) {
      int packedLongCount = getPackedLongCount( values.length, bitsPerEntry );
      long[] packed = new long[packedLongCount];
      if( packedLongCount == 0 ) {
         return packed;
      } else {
         long mask = (1L << bitsPerEntry) - 1L;

         for( int i = 0; i < values.length; ++i ) {
            long value = values[i] & mask;
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 63;
            // Bits shifted past bit 63 are lost here, and the next step places them in the
            // following long.
            packed[longIndex] |= value << bitOffset;
            if( bitOffset + bitsPerEntry > 64 ) {
               packed[longIndex + 1] |= value >>> 64 - bitOffset;
            }
         }

         return packed;
      }
   }

   /**
    * Rounds size * bitsPerEntry up to whole longs, and a width of 0 gives 0 longs; for example,
    * 256 heights at 9 bits give (2304 + 63) / 64 = 36.
    */
   private static int getPackedLongCount( int size, int bitsPerEntry ) {
      return bitsPerEntry <= 0 ? 0 : (size * bitsPerEntry + 63) / 64;
   }
}
