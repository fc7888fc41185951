/*
 * Stand-in for the game's Registry: entries by identifier, each with one Holder.Reference, and
 * the holders numbered in registration order.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {

   private final ResourceKey<Registry<T>> key;
   private final Map<Identifier, Holder.Reference<T>> byName = new HashMap<>();
   private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
   private final IdMapper<Holder<T>> holders = new IdMapper<>();

   public Registry( ResourceKey<Registry<T>> key ) {
      this.key = key;
   }

   public ResourceKey<Registry<T>> key() {
      return this.key;
   }

   /**
    * A key registered twice silently replaces the earlier name entry and gets a second id here;
    * the game's registry throws on a duplicate key instead.
    */
   public T register( ResourceKey<T> key, T value ) {
      Holder.Reference<T> holder = new Holder.Reference<>( key, value );
      this.byName.put( key.identifier(), holder );
      this.byValue.put( value, holder );
      this.holders.add( holder );
      return value;
   }

   public Optional<Holder.Reference<T>> get( ResourceKey<T> key ) {
      return Optional.ofNullable( this.byName.get( key.identifier() ) );
   }

   @Nullable
   public T getValue( Identifier identifier ) {
      Holder.Reference<T> holder = this.byName.get( identifier );
      return holder == null ? null : holder.value();
   }

   @Nullable
   public Identifier getKey( T value ) {
      Holder.Reference<T> holder = this.byValue.get( value );
      return holder == null ? null : holder.key().identifier();
   }

   public IdMapper<Holder<T>> asHolderIdMap() {
      return this.holders;
   }
}
