/*
 * Stand-in for the game's CompoundTag: named values in insertion order. Tags are kept as they
 * are put; bytes and byte and long arrays are kept as plain Java values.
 */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {

   private final Map<String, Object> values = new LinkedHashMap<>();

   public boolean contains( String key ) {
      return this.values.containsKey( key );
   }

   public Set<String> keySet() {
      return this.values.keySet();
   }

   public void remove( String key ) {
      this.values.remove( key );
   }

   public void put( String key, Tag tag ) {
      this.values.put( key, tag );
   }

   public void putString( String key, String value ) {
      this.values.put( key, StringTag.valueOf( value ) );
   }

   public void putByte( String key, byte value ) {
      this.values.put( key, value );
   }

   public void putBoolean( String key, boolean value ) {
      this.putByte( key, (byte)(value ? 1 : 0) );
   }

   public void putByteArray( String key, byte[] value ) {
      this.values.put( key, value );
   }

   public void putLongArray( String key, long[] value ) {
      this.values.put( key, value );
   }

   public String getStringOr( String key, String fallback ) {
      return this.get( key, StringTag.class ).map( StringTag::value ).orElse( fallback );
   }

   /**
    * Only a Byte stored by putByte or putBoolean is found here; the game's CompoundTag reads any
    * numeric tag and narrows it to a byte.
    */
   public byte getByteOr( String key, byte fallback ) {
      return this.get( key, Byte.class ).orElse( fallback );
   }

   public boolean getBooleanOr( String key, boolean fallback ) {
      return this.get( key, Byte.class ).map( value -> value != 0 ).orElse( fallback );
   }

   public Optional<byte[]> getByteArray( String key ) {
      return this.get( key, byte[].class );
   }

   public Optional<long[]> getLongArray( String key ) {
      return this.get( key, long[].class );
   }

   public CompoundTag getCompoundOrEmpty( String key ) {
      return this.get( key, CompoundTag.class ).orElseGet( CompoundTag::new );
   }

   public ListTag getListOrEmpty( String key ) {
      return this.get( key, ListTag.class ).orElseGet( ListTag::new );
   }

   private <V> Optional<V> get( String key, Class<V> type ) {
      Object value = this.values.get( key );
      return type.isInstance( value ) ? Optional.of( type.cast( value ) ) : Optional.empty();
   }
}
