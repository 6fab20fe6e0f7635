/*
 * Holds a byte tile grid with its row and column counts and the tile size in pixels.
 */
package unnamed;

final class MapData
{
  byte[][] tiles;
  short mapRows, mapCols;
  short tileWidth, tileHeight;
}
