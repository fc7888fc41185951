/*
 * Stand-in for the game's PalettedContainerFactory: the codecs of block-state and biome
 * containers, against a level's registries. A container is saved as a compound with "palette",
 * its distinct values in first-seen order, and, for more than one, "data": the palette index of
 * every cell in SimpleBitStorage longs.
 */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class PalettedContainerFactory {

   private final Registry<Biome> biomes;

   private PalettedContainerFactory( Registry<Biome> biomes ) {
      this.biomes = biomes;
   }

   public static PalettedContainerFactory create( RegistryAccess registryAccess ) {
      return new PalettedContainerFactory( registryAccess.lookupOrThrow( Registries.BIOME ) );
   }

   /**
    * Biomes by name; a name the registry lacks is an error result.
    */
   public Codec<PalettedContainerRO<Holder<Biome>>> biomeContainerCodec() {
      return codec( Strategy.createForBiomes( this.biomes.asHolderIdMap() ), biome -> StringTag.valueOf( biome.unwrapKey().orElseThrow().identifier().toString() ), tag -> this.biomes.get( ResourceKey.create( Registries.BIOME, Identifier.parse( ((StringTag)tag).value() ) ) ).orElse( null ) );
   }

   public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
      return codec( Strategy.createForBlockStates( Block.BLOCK_STATE_REGISTRY ), NbtUtils::writeBlockState, tag -> NbtUtils.readBlockState( BuiltInRegistries.BLOCK, (CompoundTag)tag ) );
   }

   @SuppressWarnings( "unchecked" )
   private static <T, C extends PalettedContainerRO<T>> Codec<C> codec( Strategy<T> strategy, Function<T, Tag> writer, Function<Tag, T> reader ) {
      int side = strategy.side();
      int cells = side * side * side;
      return new Codec<>() {
         // The ops argument is ignored here and the result is cast to whatever type the caller
         // asks for, so only NbtOps fits, unlike the game's codecs, which build through ops for
         // any format.
         @Override
         public <O> DataResult<O> encodeStart( DynamicOps<O> ops, C container ) {
            List<T> palette = new ArrayList<>();
            int[] indices = new int[cells];
            for( int i = 0; i < cells; ++i ) {
               T value = container.get( i % side, i / (side * side), i / side % side );
               int index = palette.indexOf( value );
               if( index < 0 ) {
                  index = palette.size();
                  palette.add( value );
               }
               indices[i] = index;
            }

            CompoundTag tag = new CompoundTag();
            ListTag paletteTag = new ListTag();
            palette.forEach( value -> paletteTag.add( writer.apply( value ) ) );
            tag.put( "palette", paletteTag );
            if( palette.size() > 1 ) {
               // The width is just ceillog2 of the palette size, so two block states take 1 bit
               // each and fill 64 longs, where the game writes block states with at least 4 bits
               // an entry, 256 longs.
               SimpleBitStorage storage = new SimpleBitStorage( Mth.ceillog2( palette.size() ), cells );
               for( int i = 0; i < cells; ++i ) {
                  storage.set( i, indices[i] );
               }
               tag.putLongArray( "data", storage.getRaw() );
            }
            return DataResult.success( (O)tag );
         }

         @Override
         public <O> DataResult<C> parse( DynamicOps<O> ops, O input ) {
            try {
               CompoundTag tag = (CompoundTag)input;
               List<T> palette = new ArrayList<>();
               for( Tag entry : tag.getListOrEmpty( "palette" ) ) {
                  T value = reader.apply( entry );
                  if( value == null ) {
                     return DataResult.error( "Unknown palette entry: " + entry );
                  }
                  palette.add( value );
               }

               PalettedContainer<T> container = new PalettedContainer<>( palette.get( 0 ), strategy );
               if( palette.size() > 1 ) {
                  // Block-state data saved by the game at its wider minimum therefore fails the
                  // length check here and comes back as an error result.
                  SimpleBitStorage storage = new SimpleBitStorage( Mth.ceillog2( palette.size() ), cells, tag.getLongArray( "data" ).orElse( new long[0] ) );
                  for( int i = 0; i < cells; ++i ) {
                     container.set( i % side, i / (side * side), i / side % side, palette.get( storage.get( i ) ) );
                  }
               }
               return DataResult.success( (C)container );
            } catch( RuntimeException e ) {
               return DataResult.error( "Failed to read paletted container: " + e );
            }
         }
      };
   }
}
