/*
 * Stand-in for the game's NbtUtils: a block state as a compound of its block's Name and, for a
 * block with a property, its Properties.
 */
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {

   public static CompoundTag writeBlockState( BlockState state ) {
      CompoundTag tag = new CompoundTag();
      tag.putString( "Name", String.valueOf( BuiltInRegistries.BLOCK.getKey( state.getBlock() ) ) );
      String property = state.getBlock().getPropertyName();
      if( property != null ) {
         CompoundTag properties = new CompoundTag();
         properties.putString( property, state.getValue() );
         tag.put( "Properties", properties );
      }
      return tag;
   }

   /**
    * The named block's state with the given property value; the block's default state when the
    * value is missing or unknown. A malformed name throws.
    */
   public static BlockState readBlockState( Registry<Block> blocks, CompoundTag tag ) {
      Block block = blocks.getValue( Identifier.parse( tag.getStringOr( "Name", "" ) ) );
      String property = block.getPropertyName();
      String value = property == null ? null : tag.getCompoundOrEmpty( "Properties" ).getStringOr( property, null );
      BlockState state = value == null ? null : block.getState( value );
      return state != null ? state : block.defaultBlockState();
   }
}
