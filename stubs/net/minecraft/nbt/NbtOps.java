/*
 * Stand-in for the game's NbtOps: tells a Codec to read and write NBT tags.
 */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {

   public static final NbtOps INSTANCE = new NbtOps();

   private NbtOps() {
   }
}
