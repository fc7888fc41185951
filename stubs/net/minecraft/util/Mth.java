/*
 * Stand-in for the game's Mth: the two integer helpers the snapshot uses.
 */
package net.minecraft.util;

public final class Mth {

   /**
    * The smallest n with 2^n >= value; 0 for value 1 or less.
    */
   public static int ceillog2( int value ) {
      return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros( value - 1 );
   }

   public static int clamp( int value, int min, int max ) {
      return Math.min( Math.max( value, min ), max );
   }
}
