/*
 * The start: does the host's part (a level, a live chunk with several kinds of block, two biomes
 * and a block-light layer) and runs each snapshot job once, printing the same lookups for every
 * snapshot so that they can be compared with the live chunk.
 */
package journeymap.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import io.netty.buffer.Unpooled;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;

public class SnapshotExample {

   public static void main( String[] args ) throws Exception {
      Registry<Biome> biomes = new Registry<>( Registries.BIOME );
      biomes.register( Biomes.PLAINS, new Biome() );
      biomes.register( Biomes.DESERT, new Biome() );
      RegistryAccess registryAccess = new RegistryAccess( biomes );
      ClientLevel level = new ClientLevel( registryAccess, -64, 384 );

      LevelChunk chunk = new LevelChunk( level, new ChunkPos( 3, -2 ) );
      // Section index is (y + 64) / 16, so Y -64..60 fills sections 0 to 7 (Y 60 gives 124 / 16 =
      // 7).
      for( int y = -64; y < 61; ++y ) {
         chunk.setBlockState( new BlockPos( 0, y, 0 ), Blocks.STONE.defaultBlockState() );
      }
      // Grass over stone splits the heightmaps: WORLD_SURFACE counts the grass at 61, while
      // MOTION_BLOCKING stops at the stone at 60.
      chunk.setBlockState( new BlockPos( 0, 61, 0 ), Blocks.SHORT_GRASS.defaultBlockState() );
      // Chunk X 3 starts at world X 48 and chunk Z -2 at world Z -32, so print reads this log at
      // world (49,10,-32).
      chunk.setBlockState( new BlockPos( 1, 10, 0 ), Blocks.OAK_LOG.getState( "x" ) );
      // Water counts for MOTION_BLOCKING, so that height at column (2,0) becomes 22.
      chunk.setBlockState( new BlockPos( 2, 21, 0 ), Blocks.WATER.defaultBlockState() );
      // Y 40 lies inside underground slice 2 (Y 32..47); the stone at Y 100 below lies above it.
      chunk.setBlockState( new BlockPos( 3, 40, 3 ), Blocks.STONE.defaultBlockState() );
      chunk.setBlockState( new BlockPos( 3, 100, 3 ), Blocks.STONE.defaultBlockState() );
      ((PalettedContainer<Holder<Biome>>)chunk.getSections()[4].getBiomes()).set( 0, 0, 0, biomes.get( Biomes.DESERT ).orElseThrow() );
      // 2048 bytes: half a byte for each of a section's 4096 blocks.
      byte[] light = new byte[2048];
      Arrays.fill( light, (byte)0x5A );
      DataLayer blockLight = new DataLayer( light );

      // Passing a layer makes hasBlockLight true, and that layer comes back as section 0's light.
      JMChunkSnapshot live = JMChunkSnapshot.fromLevelChunk( chunk, blockLight );
      print( "fromLevelChunk", live );

      ChunkMD chunkMd = new ChunkMD( chunk );
      // Built from the chunk but not stored: the ChunkMD's cached snapshot stays null until
      // setSnapshot below.
      print( "fromChunkMD, built from its chunk", JMChunkSnapshot.fromChunkMD( chunkMd, blockLight ) );
      chunkMd.setSnapshot( live );
      // A cached snapshot is returned as is, so the light argument can be null; this prints true.
      System.out.println( "fromChunkMD, cached: returns the cached snapshot: " + (JMChunkSnapshot.fromChunkMD( chunkMd, null ) == live) );

      FriendlyByteBuf buf = new FriendlyByteBuf( Unpooled.buffer() );
      live.encode( buf );
      System.out.println( "encode: " + buf.readableBytes() + " bytes" );
      // decode reads the chunk X and Z back from the buffer itself, starting where encode began
      // writing.
      print( "decode", JMChunkSnapshot.decode( buf, level ) );

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      live.writeBinary( new DataOutputStream( bytes ), registryAccess );
      System.out.println( "writeBinary: " + bytes.size() + " bytes" );
      // Unlike decode, readBinary is handed the chunk position, and the level that sets how many
      // sections it fills.
      print( "readBinary", JMChunkSnapshot.readBinary( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ), level, chunk.getPos() ) );

      // Only section 0 gets light, as in the live chunk.
      DataLayer[] savedLight = new DataLayer[level.getSectionsCount()];
      savedLight[0] = blockLight;
      print( "fromMinecraftNbt", JMChunkSnapshot.fromMinecraftNbt( level, chunk.getPos(), SerializableChunkData.write( chunk, savedLight ) ) );
   }

   private static void print( String job, JMChunkSnapshot snapshot ) {
      MapType underground = new MapType( true, 2 );
      MapType surface = new MapType( false, null );
      System.out.println( job + " " + snapshot.getChunkPos() + ":" );
      System.out.println( "   blocks (0,60,0) " + snapshot.getBlockState( 0, 60, 0 ) + ", (0,61,0) " + snapshot.getBlockState( 0, 61, 0 ) + ", (1,10,0) " + snapshot.getBlockState( new BlockPos( 49, 10, -32 ) ) + ", (2,21,0) " + snapshot.getBlockState( 2, 21, 0 ) + ", (5,0,5) " + snapshot.getBlockState( 5, 0, 5 ) );
      // Biome (1,2,1) falls in section 4's first 4x4x4 biome cell, set to desert in main; world
      // (56,100,-24) is local (8,100,8).
      System.out.println( "   biomes (1,2,1) " + biomeName( snapshot.getBiomeHolder( 1, 2, 1 ) ) + ", (8,100,8) " + biomeName( snapshot.getBiomeHolder( new BlockPos( 56, 100, -24 ) ) ) );
      // Heights sit one above the top counted block, so column (0,0) prints 62 for WORLD_SURFACE,
      // 61 for MOTION_BLOCKING, and 62 for the surface map.
      System.out.println( "   heights at (0,0) WORLD_SURFACE " + snapshot.getHeight( Heightmap.Types.WORLD_SURFACE, 0, 0 ) + ", MOTION_BLOCKING " + snapshot.getHeight( Heightmap.Types.MOTION_BLOCKING, 0, 0 ) + ", at (2,0) " + snapshot.getHeight( Heightmap.Types.WORLD_SURFACE, 2, 0 ) + "/" + snapshot.getHeight( Heightmap.Types.MOTION_BLOCKING, 2, 0 ) + ", surface map " + snapshot.getHeight( new BlockPos( 0, 0, 0 ), surface ) );
      // Slice 2 spans Y 32..47; column (3,3) has stone at 40 inside it and at 100 above it.
      System.out.println( "   underground slice 2 (Y 32..47): column (3,3) " + snapshot.getHeight( new BlockPos( 3, 0, 3 ), underground ) + ", air column (9,9) " + snapshot.getHeight( new BlockPos( 9, 0, 9 ), underground ) );
      DataLayer layer = snapshot.getBlockLight( 0 );
      // The mask turns the signed byte into 0..255 for toHexString; a byte 0xA5 would otherwise
      // print as ffffffa5.
      System.out.println( "   block light: " + snapshot.hasBlockLight() + (layer == null ? "" : ", section 0 byte 0 = 0x" + Integer.toHexString( layer.getData()[0] & 255 )) );
   }

   private static String biomeName( Holder<Biome> biome ) {
      // A null holder, such as the one for Y 320 above the level, prints none.
      return biome == null ? "none" : biome.unwrapKey().orElseThrow().identifier().toString();
   }
}
