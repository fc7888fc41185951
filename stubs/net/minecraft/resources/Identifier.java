/*
 * Stand-in for the game's Identifier: a namespaced name such as "minecraft:stone".
 */
package net.minecraft.resources;

public record Identifier( String namespace, String path ) {

   /**
    * Reads "namespace:path", or a bare path in the minecraft namespace. A name with characters
    * outside the game's allowed set throws.
    */
   public static Identifier parse( String name ) {
      int colon = name.indexOf( ':' );
      String namespace = colon < 0 ? "minecraft" : name.substring( 0, colon );
      String path = name.substring( colon + 1 );
      if( !namespace.matches( "[a-z0-9_.-]+" ) || !path.matches( "[a-z0-9_./-]+" ) ) {
         throw new IllegalArgumentException( "Non [a-z0-9/._-] character in identifier: " + name );
      }
      return new Identifier( namespace, path );
   }

   @Override
   public String toString() {
      return this.namespace + ":" + this.path;
   }
}
