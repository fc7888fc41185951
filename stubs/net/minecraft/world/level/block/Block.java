/*
 * Stand-in for the game's Block: whether it blocks motion or is a fluid, and at most one property,
 * with one shared BlockState per value of it. Every state is numbered in BLOCK_STATE_REGISTRY.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

public class Block {

   public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
   @Nullable
   private final String propertyName;
   private final List<BlockState> states = new ArrayList<>();

   /**
    * The first of values is the default; a block without a property passes null and no values.
    */
   public Block( boolean blocksMotion, boolean liquid, @Nullable String propertyName, String... values ) {
      this.propertyName = propertyName;
      for( String value : propertyName == null ? new String[]{ null } : values ) {
         BlockState state = new BlockState( this, value, blocksMotion, liquid );
         this.states.add( state );
         BLOCK_STATE_REGISTRY.add( state );
      }
   }

   public BlockState defaultBlockState() {
      return this.states.get( 0 );
   }

   @Nullable
   public String getPropertyName() {
      return this.propertyName;
   }

   /**
    * The state with this property value, or null when the property has no such value.
    */
   @Nullable
   public BlockState getState( String value ) {
      for( BlockState state : this.states ) {
         if( value.equals( state.getValue() ) ) {
            return state;
         }
      }
      return null;
   }
}
