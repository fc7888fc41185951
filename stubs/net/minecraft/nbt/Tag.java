/*
 * Stand-in for the game's NBT Tag: the common type of the tags a compound or list holds.
 */
package net.minecraft.nbt;

public interface Tag {
}
