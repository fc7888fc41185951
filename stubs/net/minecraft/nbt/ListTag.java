/*
 * Stand-in for the game's ListTag: an ordered list of tags.
 */
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {

   public String getStringOr( int index, String fallback ) {
      return index >= 0 && index < this.size() && this.get( index ) instanceof StringTag string ? string.value() : fallback;
   }
}
