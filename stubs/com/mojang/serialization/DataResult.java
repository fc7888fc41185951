/*
 * Stand-in for the serialization library's DataResult: a value, or the message of an error.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public record DataResult<R>( @Nullable R value, @Nullable String error ) {

   public static <R> DataResult<R> success( R value ) {
      return new DataResult<>( value, null );
   }

   public static <R> DataResult<R> error( String message ) {
      return new DataResult<>( null, message );
   }

   /**
    * Hands the error message, if any, to onError and gives the value, if any.
    */
   public Optional<R> resultOrPartial( Consumer<String> onError ) {
      if( this.error != null ) {
         onError.accept( this.error );
      }
      return Optional.ofNullable( this.value );
   }
}
