/*
 * Stand-in for the game's DefaultedRegistry: a Registry that answers an unknown identifier with
 * its default entry.
 */
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedRegistry<T> extends Registry<T> {

   private final Identifier defaultKey;

   public DefaultedRegistry( ResourceKey<Registry<T>> key, Identifier defaultKey ) {
      super( key );
      this.defaultKey = defaultKey;
   }

   @Override
   public T getValue( Identifier identifier ) {
      T value = super.getValue( identifier );
      return value != null ? value : super.getValue( this.defaultKey );
   }
}
