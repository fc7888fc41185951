/*
 * Stand-in for the game's SimpleBitStorage: size values of bits bits each, packed 64 / bits to a
 * long from the low end, none crossing into the next long.
 */
package net.minecraft.util;

public class SimpleBitStorage {

   private final int bits;
   private final int valuesPerLong;
   private final long mask;
   private final long[] data;

   public SimpleBitStorage( int bits, int size ) {
      this( bits, size, new long[longsFor( bits, size )] );
   }

   /**
    * Wraps data as it is; throws when its length is not the one that size values at this width
    * take.
    */
   public SimpleBitStorage( int bits, int size, long[] data ) {
      this.bits = bits;
      this.valuesPerLong = 64 / bits;
      this.mask = (1L << bits) - 1L;
      int expected = longsFor( bits, size );
      if( data.length != expected ) {
         throw new IllegalArgumentException( "Invalid length given for storage, got: " + data.length + " but expected: " + expected );
      }
      this.data = data;
   }

   private static int longsFor( int bits, int size ) {
      int valuesPerLong = 64 / bits;
      return (size + valuesPerLong - 1) / valuesPerLong;
   }

   public int get( int index ) {
      int shift = (index % this.valuesPerLong) * this.bits;
      return (int)((this.data[index / this.valuesPerLong] >>> shift) & this.mask);
   }

   public void set( int index, int value ) {
      int cell = index / this.valuesPerLong;
      int shift = (index % this.valuesPerLong) * this.bits;
      this.data[cell] = (this.data[cell] & ~(this.mask << shift)) | ((value & this.mask) << shift);
   }

   public long[] getRaw() {
      return this.data;
   }
}
