/*
 * Stand-in for the serialization library's DynamicOps: names the kind of tree a Codec reads and
 * writes (here only NBT tags, through NbtOps).
 */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
