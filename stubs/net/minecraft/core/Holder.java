/*
 * Stand-in for the game's Holder: a registry entry, reached through its key.
 */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

   Optional<ResourceKey<T>> unwrapKey();

   /**
    * The one holder a Registry makes for each entry it registers.
    */
   record Reference<T>( ResourceKey<T> key, T value ) implements Holder<T> {

      @Override
      public Optional<ResourceKey<T>> unwrapKey() {
         return Optional.of( this.key );
      }
   }
}
