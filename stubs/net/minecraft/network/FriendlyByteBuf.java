/*
 * Stand-in for the game's FriendlyByteBuf: a Netty ByteBuf with the game's variable-length ints.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {

   private final ByteBuf source;

   public FriendlyByteBuf( ByteBuf source ) {
      this.source = source;
   }

   public void writeInt( int value ) {
      this.source.writeInt( value );
   }

   public int readInt() {
      return this.source.readInt();
   }

   /**
    * 7 bits a byte from the low end, the high bit set while more follow; a negative value takes
    * five bytes.
    */
   public void writeVarInt( int value ) {
      while( (value & -128) != 0 ) {
         this.source.writeByte( value & 127 | 128 );
         value >>>= 7;
      }
      this.source.writeByte( value );
   }

   public int readVarInt() {
      int value = 0;
      for( int shift = 0; shift < 35; shift += 7 ) {
         byte next = this.source.readByte();
         value |= (next & 127) << shift;
         if( (next & 128) == 0 ) {
            return value;
         }
      }
      throw new RuntimeException( "VarInt too big" );
   }

   public void writeBytes( byte[] bytes ) {
      this.source.writeBytes( bytes );
   }

   public void readBytes( byte[] bytes ) {
      this.source.readBytes( bytes );
   }

   public int readableBytes() {
      return this.source.readableBytes();
   }
}
