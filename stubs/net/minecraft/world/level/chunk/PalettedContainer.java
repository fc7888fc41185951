/*
 * Stand-in for the game's PalettedContainer: a cube of values, each kept as its id in the
 * strategy's id map, at (y * side + z) * side + x.
 */
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class PalettedContainer<T> implements PalettedContainerRO<T> {

   private final Strategy<T> strategy;
   private final int[] ids;

   public PalettedContainer( T defaultValue, Strategy<T> strategy ) {
      this.strategy = strategy;
      this.ids = new int[strategy.side() * strategy.side() * strategy.side()];
      Arrays.fill( this.ids, this.idOf( defaultValue ) );
   }

   @Override
   public T get( int x, int y, int z ) {
      return this.strategy.ids().byId( this.ids[this.index( x, y, z )] );
   }

   public void set( int x, int y, int z, T value ) {
      this.ids[this.index( x, y, z )] = this.idOf( value );
   }

   private int index( int x, int y, int z ) {
      return (y * this.strategy.side() + z) * this.strategy.side() + x;
   }

   private int idOf( T value ) {
      int id = this.strategy.ids().getId( value );
      if( id < 0 ) {
         throw new IllegalArgumentException( "Value not in the id map: " + value );
      }
      return id;
   }
}
