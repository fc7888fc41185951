/*
 * Stand-in for the game's PalettedContainerRO: read access to a cube of values.
 */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {

   T get( int x, int y, int z );
}
