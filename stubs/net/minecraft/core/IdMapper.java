/*
 * Stand-in for the game's IdMapper: numbers values in the order they are added, by identity.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class IdMapper<T> {

   private final List<T> byId = new ArrayList<>();
   private final Map<T, Integer> ids = new IdentityHashMap<>();

   public void add( T value ) {
      this.ids.put( value, this.byId.size() );
      this.byId.add( value );
   }

   /**
    * The value's id, or -1 when it was never added.
    */
   public int getId( T value ) {
      Integer id = this.ids.get( value );
      return id == null ? -1 : id;
   }

   @Nullable
   public T byId( int id ) {
      return id >= 0 && id < this.byId.size() ? this.byId.get( id ) : null;
   }
}
