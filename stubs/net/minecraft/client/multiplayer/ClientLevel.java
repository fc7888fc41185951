/*
 * Stand-in for the game's ClientLevel: the level a client has loaded.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

   public ClientLevel( RegistryAccess registryAccess, int minY, int height ) {
      super( registryAccess, minY, height );
   }
}
