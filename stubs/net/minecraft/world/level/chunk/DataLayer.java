/*
 * Stand-in for the game's DataLayer: one light level a block, 4 bits each, in 2048 bytes.
 */
package net.minecraft.world.level.chunk;

public class DataLayer {

   private final byte[] data;

   public DataLayer( byte[] data ) {
      if( data.length != 2048 ) {
         throw new IllegalArgumentException( "DataLayer should be 2048 bytes not: " + data.length );
      }
      this.data = data;
   }

   public byte[] getData() {
      return this.data;
   }

   public DataLayer copy() {
      return new DataLayer( this.data.clone() );
   }
}
