/*
 * Stand-in for the serialization library's Codec: turns a value into a tag and back, each way
 * answering with a DataResult.
 */
package com.mojang.serialization;

public interface Codec<A> {

   <T> DataResult<T> encodeStart( DynamicOps<T> ops, A input );

   <T> DataResult<A> parse( DynamicOps<T> ops, T input );
}
