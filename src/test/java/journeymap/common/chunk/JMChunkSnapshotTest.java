/*
 * Checks each way of building a snapshot against one made from a live chunk: from a ChunkMD,
 * through the network buffer, through the binary stream, and from saved chunk NBT. chunk()
 * rebuilds the same fixture on every call and live() wraps it with LIGHT. assertSameLookups
 * compares every column, Y, heightmap type and section light, so a reader passes only if it
 * answers like the live snapshot. Other tests feed short or mislabelled input and expect null, or
 * read into SMALLER_LEVEL to show how each reader treats sections and biomes that level cannot
 * hold.
 */
package journeymap.common.chunk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;

class JMChunkSnapshotTest {

   private static final Registry<Biome> BIOMES = biomes( Biomes.PLAINS, Biomes.DESERT );
   private static final ClientLevel LEVEL = level( BIOMES, 384 );
   /**
    * One section fewer than LEVEL, and no desert.
    */
   private static final ClientLevel SMALLER_LEVEL = level( biomes( Biomes.PLAINS ), 368 );
   /**
    * Shared by reference, so tests can check with assertSame that a snapshot keeps the very layer
    * it was given.
    */
   private static final DataLayer LIGHT = new DataLayer( filled( 0x5A ) );
   /**
    * Chunk (3,-2) starts at world X 48 and Z -32, so world (49, y, -32) is local (1, y, 0).
    */
   private static final ChunkPos POS = new ChunkPos( 3, -2 );

   @SafeVarargs
   private static Registry<Biome> biomes( ResourceKey<Biome>... keys ) {
      Registry<Biome> biomes = new Registry<>( Registries.BIOME );
      for( ResourceKey<Biome> key : keys ) {
         biomes.register( key, new Biome() );
      }
      return biomes;
   }

   private static ClientLevel level( Registry<Biome> biomes, int height ) {
      return new ClientLevel( new RegistryAccess( biomes ), -64, height );
   }

   private static byte[] filled( int value ) {
      byte[] bytes = new byte[2048];
      Arrays.fill( bytes, (byte)value );
      return bytes;
   }

   /**
    * Stone at (0, -64..60, 0) under short grass, an x-axis log at (1, 10, 0), water at (2, 21, 0),
    * stone at (3, 40, 3) and at the top of the range at (5, 319, 5) in section index 23, and
    * desert in the first biome cell of section index 3 (Y -16).
    */
   private static LevelChunk chunk() {
      LevelChunk chunk = new LevelChunk( LEVEL, POS );
      for( int y = -64; y < 61; ++y ) {
         chunk.setBlockState( new BlockPos( 0, y, 0 ), Blocks.STONE.defaultBlockState() );
      }
      chunk.setBlockState( new BlockPos( 0, 61, 0 ), Blocks.SHORT_GRASS.defaultBlockState() );
      chunk.setBlockState( new BlockPos( 1, 10, 0 ), Blocks.OAK_LOG.getState( "x" ) );
      chunk.setBlockState( new BlockPos( 2, 21, 0 ), Blocks.WATER.defaultBlockState() );
      chunk.setBlockState( new BlockPos( 3, 40, 3 ), Blocks.STONE.defaultBlockState() );
      // Y 319 is the top block of section 23, the section SMALLER_LEVEL has no room for.
      chunk.setBlockState( new BlockPos( 5, 319, 5 ), Blocks.STONE.defaultBlockState() );
      ((PalettedContainer<Holder<Biome>>)chunk.getSections()[3].getBiomes()).set( 0, 0, 0, BIOMES.get( Biomes.DESERT ).orElseThrow() );
      return chunk;
   }

   /**
    * A new chunk and snapshot on every call; only LIGHT is shared.
    */
   private static JMChunkSnapshot live() {
      return JMChunkSnapshot.fromLevelChunk( chunk(), LIGHT );
   }

   /**
    * Walks all 16 x 16 columns, every heightmap type and each Y of LEVEL's range. Block states and
    * biomes must be the identical objects, while light layers need only be equal in content.
    */
   private static void assertSameLookups( JMChunkSnapshot expected, JMChunkSnapshot actual ) {
      assertNotNull( actual );
      for( int x = 0; x < 16; ++x ) {
         for( int z = 0; z < 16; ++z ) {
            for( Heightmap.Types type : Heightmap.Types.values() ) {
               assertEquals( expected.getHeight( type, x, z ), actual.getHeight( type, x, z ), type + " at " + x + ", " + z );
            }
            for( int y = -64; y < 320; ++y ) {
               assertSame( expected.getBlockState( x, y, z ), actual.getBlockState( x, y, z ) );
               // Both binary formats leave all-air sections out, so those read back with no biome.
               Holder<Biome> biome = actual.getBiomeHolder( x, y, z );
               if( biome != null ) {
                  assertSame( expected.getBiomeHolder( x, y, z ), biome );
               }
            }
         }
      }
      // Sections are counted from expected; assertArrayEquals treats two null layers as equal.
      for( int i = 0; i < expected.getSectionCount(); ++i ) {
         assertArrayEquals( data( expected.getBlockLight( i ) ), data( actual.getBlockLight( i ) ) );
      }
   }

   private static byte[] data( DataLayer layer ) {
      return layer == null ? null : layer.getData();
   }

   private static FriendlyByteBuf encoded( JMChunkSnapshot snapshot ) {
      FriendlyByteBuf buf = new FriendlyByteBuf( Unpooled.buffer() );
      snapshot.encode( buf );
      return buf;
   }

   private static byte[] written( JMChunkSnapshot snapshot ) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Always written with LEVEL's registry access, even when the bytes are later read into
      // SMALLER_LEVEL.
      snapshot.writeBinary( new DataOutputStream( bytes ), LEVEL.registryAccess() );
      return bytes.toByteArray();
   }

   private static JMChunkSnapshot read( byte[] bytes, ClientLevel level ) {
      return JMChunkSnapshot.readBinary( new DataInputStream( new ByteArrayInputStream( bytes ) ), level, POS );
   }

   /**
    * A marker int followed by a format byte.
    */
   private static byte[] header( int marker, int format ) {
      // Big-endian: 0x0BADCAFE gives the bytes 0B AD CA FE, then the format byte follows, five
      // bytes in all.
      return new byte[]{ (byte)(marker >>> 24), (byte)(marker >>> 16), (byte)(marker >>> 8), (byte)marker, (byte)format };
   }

   /**
    * Builds the network layout by hand (chunk X and Z as ints, a VarInt byte count, then the
    * payload), so a test can declare a length that disagrees with the bytes.
    */
   private static JMChunkSnapshot decodePayload( int declaredLength, byte[] payload ) {
      FriendlyByteBuf buf = new FriendlyByteBuf( Unpooled.buffer() );
      buf.writeInt( POS.x );
      buf.writeInt( POS.z );
      buf.writeVarInt( declaredLength );
      buf.writeBytes( payload );
      return JMChunkSnapshot.decode( buf, LEVEL );
   }

   @Test
   void fromLevelChunkAnswersLookups() {
      JMChunkSnapshot snapshot = live();

      // World (49,10,-32) is local (1,10,0), where the x-axis log stands.
      assertSame( Blocks.OAK_LOG.getState( "x" ), snapshot.getBlockState( new BlockPos( 49, 10, -32 ) ) );
      assertSame( Blocks.STONE.defaultBlockState(), snapshot.getBlockState( 0, -64, 0 ) );
      // Y 320 is one past LEVEL's top and reads as air; its biome, checked below, is null.
      assertTrue( snapshot.getBlockState( 0, 320, 0 ).isAir() );
      // Local (1,-15,1) falls in section 3's first biome cell (X and Z 0..3, Y -16..-13), the only
      // desert one; (5,-15,5) is in the next cell and stays plains.
      assertEquals( Biomes.DESERT, snapshot.getBiomeHolder( new BlockPos( 49, -15, -31 ) ).unwrapKey().orElseThrow() );
      assertEquals( Biomes.PLAINS, snapshot.getBiomeHolder( 5, -15, 5 ).unwrapKey().orElseThrow() );
      assertNull( snapshot.getBiomeHolder( 0, 320, 0 ) );

      // Heights sit one above the top counted block. Grass at 61 gives WORLD_SURFACE 62;
      // MOTION_BLOCKING passes over the grass and gives 61 from the stone at 60; water at 21 gives
      // 22.
      assertEquals( 62, snapshot.getHeight( Heightmap.Types.WORLD_SURFACE, 0, 0 ) );
      assertEquals( 61, snapshot.getHeight( Heightmap.Types.MOTION_BLOCKING, 0, 0 ) );
      assertEquals( 22, snapshot.getHeight( Heightmap.Types.MOTION_BLOCKING, 2, 0 ) );
      // The BlockPos overload gives 320, one above the stone at 319; an empty column gives the
      // minimum Y, -64.
      assertEquals( 320, snapshot.getHeight( new BlockPos( 5, 0, 5 ) ) );
      assertEquals( -64, snapshot.getHeight( Heightmap.Types.WORLD_SURFACE, 9, 9 ) );

      MapType slice2 = new MapType( true, 2 );
      // Slice 2 spans Y 32..47: column (3,3) answers 40, its stone's own Y, and empty column (9,9)
      // answers 47, the slice top.
      assertEquals( 40, snapshot.getHeight( new BlockPos( 3, 0, 3 ), slice2 ) );
      assertEquals( 47, snapshot.getHeight( new BlockPos( 9, 0, 9 ), slice2 ) );
      // Slice 30 would start at Y 480, above the level, and column (5,5) then answers 319.
      assertEquals( 319, snapshot.getHeight( new BlockPos( 5, 0, 5 ), new MapType( true, 30 ) ) );
      // Underground with no slice answers like the surface map.
      assertEquals( 62, snapshot.getHeight( new BlockPos( 0, 0, 0 ), new MapType( true, null ) ) );
      assertEquals( 62, snapshot.getHeight( new BlockPos( 0, 0, 0 ), new MapType( false, null ) ) );

      assertTrue( snapshot.hasBlockLight() );
      // The given layer comes back itself for section 0; section 1 has none.
      assertSame( LIGHT, snapshot.getBlockLight( 0 ) );
      assertNull( snapshot.getBlockLight( 1 ) );
      assertFalse( JMChunkSnapshot.fromLevelChunk( chunk(), null ).hasBlockLight() );
   }

   @Test
   void fromChunkMDGivesCachedSnapshotOrBuildsOne() {
      ChunkMD chunkMd = new ChunkMD( chunk() );
      JMChunkSnapshot built = JMChunkSnapshot.fromChunkMD( chunkMd, LIGHT );
      assertSameLookups( live(), built );
      // Building from the chunk does not fill the ChunkMD's cache.
      assertNull( chunkMd.getSnapshot() );

      chunkMd.setSnapshot( built );
      // Once cached, the snapshot comes back as is, even with null light.
      assertSame( built, JMChunkSnapshot.fromChunkMD( chunkMd, null ) );

      // No ChunkMD, or one with neither a chunk nor a cached snapshot, gives null.
      assertNull( JMChunkSnapshot.fromChunkMD( null, LIGHT ) );
      assertNull( JMChunkSnapshot.fromChunkMD( new ChunkMD( null ), LIGHT ) );
   }

   @Test
   void networkFormatRoundTrips() {
      JMChunkSnapshot snapshot = live();
      FriendlyByteBuf buf = encoded( snapshot );
      JMChunkSnapshot decoded = JMChunkSnapshot.decode( buf, LEVEL );

      assertEquals( 0, buf.readableBytes() );
      assertEquals( POS.x, decoded.getChunkPos().x );
      assertEquals( POS.z, decoded.getChunkPos().z );
      assertSameLookups( snapshot, decoded );
   }

   @Test
   void decodeRejectsBadPayloads() {
      // Each payload fails a different check: a negative length, a length of 10 with only 5 bytes
      // behind it, a wrong marker, and the right marker with format byte 1.
      assertNull( decodePayload( -1, new byte[0] ) );
      assertNull( decodePayload( 10, new byte[5] ) );
      assertNull( decodePayload( 5, header( 0x0BADCAFE, 2 ) ) );
      assertNull( decodePayload( 5, header( 1246577491, 1 ) ) );
   }

   @Test
   void decodeIntoSmallerLevelSkipsSectionsPastItsEndAndFallsBackToPlains() {
      JMChunkSnapshot decoded = JMChunkSnapshot.decode( encoded( live() ), SMALLER_LEVEL );

      assertEquals( 23, decoded.getSectionCount() );
      assertTrue( decoded.getBlockState( 5, 319, 5 ).isAir() );
      assertSame( Blocks.OAK_LOG.getState( "x" ), decoded.getBlockState( 1, 10, 0 ) );
      // Heights come through as encoded, so (5,5) still reads 320 even though its stone at 319 was
      // dropped with section 23.
      assertEquals( 320, decoded.getHeight( Heightmap.Types.WORLD_SURFACE, 5, 5 ) );
      assertEquals( 61, decoded.getHeight( Heightmap.Types.MOTION_BLOCKING, 0, 0 ) );
      assertArrayEquals( LIGHT.getData(), decoded.getBlockLight( 0 ).getData() );
      // SMALLER_LEVEL has no desert, so the desert cell reads plains while section 3's blocks
      // stay.
      assertSame( Blocks.STONE.defaultBlockState(), decoded.getBlockState( 0, -15, 0 ) );
      assertEquals( Biomes.PLAINS, decoded.getBiomeHolder( 1, -15, 1 ).unwrapKey().orElseThrow() );
   }

   @Test
   void nameFormatRoundTrips() throws IOException {
      JMChunkSnapshot snapshot = live();
      assertSameLookups( snapshot, read( written( snapshot ), LEVEL ) );
   }

   @Test
   void readBinaryRejectsBadHeader() {
      // A wrong marker, or the right marker with format byte 2, gives null rather than an
      // exception.
      assertNull( read( header( 0x0BADCAFE, 1 ), LEVEL ) );
      assertNull( read( header( 1246577491, 2 ), LEVEL ) );
   }

   @Test
   void readBinaryIntoSmallerLevelSkipsSectionsPastItsEndAndDropsUnknownBiomeSections() throws IOException {
      JMChunkSnapshot snapshot = read( written( live() ), SMALLER_LEVEL );

      assertEquals( 23, snapshot.getSectionCount() );
      assertTrue( snapshot.getBlockState( 5, 319, 5 ).isAir() );
      assertEquals( 320, snapshot.getHeight( Heightmap.Types.WORLD_SURFACE, 5, 5 ) );
      assertEquals( -64, snapshot.getHeight( Heightmap.Types.MOTION_BLOCKING, 9, 9 ) );
      assertArrayEquals( LIGHT.getData(), snapshot.getBlockLight( 0 ).getData() );
      // Unlike decode, readBinary drops all of section 3, whose biomes include desert. Y -15 reads
      // as air, while section 2 below, at Y -17, keeps its stone.
      assertNull( snapshot.getSections()[3] );
      assertTrue( snapshot.getBlockState( 0, -15, 0 ).isAir() );
      assertSame( Blocks.STONE.defaultBlockState(), snapshot.getBlockState( 0, -17, 0 ) );
      assertSame( Blocks.OAK_LOG.getState( "x" ), snapshot.getBlockState( 1, 10, 0 ) );
   }

   private static CompoundTag saved() {
      DataLayer[] light = new DataLayer[LEVEL.getSectionsCount()];
      light[0] = LIGHT;
      return SerializableChunkData.write( chunk(), light );
   }

   @Test
   void fromMinecraftNbtReadsSavedChunk() {
      assertSameLookups( live(), JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, saved() ) );
   }

   @Test
   void fromMinecraftNbtBranches() {
      CompoundTag notFull = saved();
      // A chunk saved at the features status gives null.
      notFull.putString( "Status", "minecraft:features" );
      assertNull( JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, notFull ) );

      CompoundTag lightOff = saved();
      // With isLightOn false no block light is taken, but the blocks still load.
      lightOff.putBoolean( "isLightOn", false );
      JMChunkSnapshot unlit = JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, lightOff );
      assertFalse( unlit.hasBlockLight() );
      assertSame( Blocks.OAK_LOG.getState( "x" ), unlit.getBlockState( 1, 10, 0 ) );

      CompoundTag noHeightmaps = saved();
      // Without saved heightmaps, every height still matches the live chunk.
      noHeightmaps.remove( "Heightmaps" );
      assertSameLookups( live(), JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, noHeightmaps ) );

      // 10 longs fail the length check; 36 pass it, but SimpleBitStorage wants 37 and throws.
      CompoundTag shortHeightmaps = saved();
      shortHeightmaps.getCompoundOrEmpty( "Heightmaps" ).putLongArray( "WORLD_SURFACE", new long[10] );
      shortHeightmaps.getCompoundOrEmpty( "Heightmaps" ).putLongArray( "MOTION_BLOCKING", new long[36] );
      // Neither bad array stops the read: every height still matches the live chunk.
      assertSameLookups( live(), JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, shortHeightmaps ) );

      CompoundTag outOfRange = saved();
      // For this level, section Y runs from -4 (-64 / 16) to 19, so -5 and 20 lie just outside,
      // and their 0x11 light must not land in any section.
      for( int y : new int[]{ -5, 20 } ) {
         CompoundTag section = new CompoundTag();
         section.putByte( "Y", (byte)y );
         section.putByteArray( "BlockLight", filled( 0x11 ) );
         outOfRange.getListOrEmpty( "sections" ).add( section );
      }
      assertSameLookups( live(), JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, outOfRange ) );

      CompoundTag unknownBiome = saved();
      ListTag palette = new ListTag();
      palette.add( StringTag.valueOf( "minecraft:ocean" ) );
      ((CompoundTag)unknownBiome.getListOrEmpty( "sections" ).get( 0 )).getCompoundOrEmpty( "biomes" ).put( "palette", palette );
      assertNull( JMChunkSnapshot.fromMinecraftNbt( LEVEL, POS, unknownBiome ) );
   }
}
