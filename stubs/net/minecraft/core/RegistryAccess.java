/*
 * Stand-in for the game's RegistryAccess: the registries a level was loaded with, by key.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {

   private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

   /**
    * Unlike the game's RegistryAccess, an interface, this stub is built straight from the given
    * registries.
    */
   public RegistryAccess( Registry<?>... registries ) {
      for( Registry<?> registry : registries ) {
         this.registries.put( registry.key(), registry );
      }
   }

   @SuppressWarnings( "unchecked" )
   public <T> Registry<T> lookupOrThrow( ResourceKey<Registry<T>> key ) {
      Registry<?> registry = this.registries.get( key );
      if( registry == null ) {
         throw new IllegalStateException( "Missing registry: " + key );
      }
      return (Registry<T>)registry;
   }
}
