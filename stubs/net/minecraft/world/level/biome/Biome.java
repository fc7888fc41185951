/*
 * Stand-in for the game's Biome: registry entries carry no data here, only their keys.
 */
package net.minecraft.world.level.biome;

public final class Biome {
}
