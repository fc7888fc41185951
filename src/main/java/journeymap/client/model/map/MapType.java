package journeymap.client.model.map;

import javax.annotation.Nullable;

/**
 * What a map shows: the surface, or an underground map, which may be cut to one vertical slice
 * of 16 blocks.
 */
public class MapType {

   /**
    * Slice number v covering Y from v * 16 to v * 16 + 15, or null when the map has no slice.
    */
   @Nullable
   public final Integer vSlice;
   private final boolean underground;

   public MapType( boolean underground, @Nullable Integer vSlice ) {
      this.underground = underground;
      this.vSlice = vSlice;
   }

   public boolean isUnderground() {
      return this.underground;
   }
}
