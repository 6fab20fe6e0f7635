/*
 * Draws a layer of tiles; tile values below zero are empty. Without wrap, paint draws each visible
 * cell straight from the tile image. With wrap, tiles go into mapSource's offscreen buffer, used
 * as a ring where world pixel p sits at p mod buffer size. setView fills the whole buffer,
 * scrollTo redraws one column or row as the view crosses a tile, and paint copies the buffer to
 * the screen in up to four pieces around the seam. setView also sets tilesPerRow, so it must run
 * before any paint.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class TileLayer
{
  private int tilesPerRow;
  short[][] tiles;
  short mapRows;
  short mapCols;
  Image tileImage;
  TileMap mapSource;
  short tileWidth;
  short tileHeight;
  
  protected boolean wrap = false;
  private int viewX;
  private int viewY;
  private int scrollX;
  private int scrollY;

  // The low 12 bits of a tile hold its index in the tile image, bits 12-15 its flip flags.
  private int tileX( int row, int col ) {

    // Example: with tilesPerRow 8 and 16-pixel tiles, index 19 is column 3, row 2 of the tile
    // image, so srcX is 48 and tileY gives 32.
    return ( tiles[row][col] & 0xFFF ) % tilesPerRow * tileWidth;
  }

  private int tileY( int row, int col ) {

    return ( tiles[row][col] & 0xFFF ) / tilesPerRow * tileHeight;
  }

	private static void drawClipped( Graphics2 g, Image src, int x,
			int y, int width, int height, int dstX, int dstY ) {

		// A size at or below zero marks an empty piece, as when the seam lies outside the clip.
		// Larger pieces are cut to the clip size.
		if ( width <= 0 || height <= 0 ) {
		    return;
	    } else {

			if ( width > g.getClipWidth() )  width = g.getClipWidth();
			if ( height > g.getClipHeight() ) height = g.getClipHeight();

			g.drawRegion( src, x, y, width, height, 0, dstX, dstY, 0 );
		}
	}

	/**
	 * Redraws a full buffer column. The first rows cells run down from y to the bottom edge, and
	 * the rest of the column wraps to the top, keeping it continuous across the seam.
	 */
	private void drawColumn( int column, int row, int rows, int x, int y ) {

		int trow = 0;

        //Top
		for ( int i = 0; i < rows; ++i ) {

            trow = row + i;

            drawCell( trow, column, x, ( y + i * tileHeight ) % mapSource.getBufferHeight() );
        }

        //Bottom
		for ( int i = rows; i < mapSource.getBufferRows(); ++i ) {

            trow = row + i;

            drawCell( trow, column, x, ( i - rows ) * tileHeight );
		}
	}

    private void drawRow( int column, int row, int columns, int x, int y ) {

		int tcolumn = 0;

		//Left
		for ( int i = 0; i < columns; ++i ) {

            tcolumn = column + i;
			
            drawCell( row, tcolumn, ( x + i * tileWidth ) % mapSource.getBufferWidth(), y );
        }

        //Right
		for ( int i = columns; i < mapSource.getBufferColumns(); ++i ) {

            tcolumn = column + i;
			
            drawCell( row, tcolumn, ( i - columns ) * tileWidth, y );
        }
    }

    private void drawCell( int row, int col, int x, int y ) {

		if ( mapSource.isRepeating() ) {

            // Java's remainder keeps the sign, so a negative row or column stays negative and the
            // bounds check drops it.
            row %= mapRows;
            col %= mapCols;
        }

		if ( row >= 0 && row < mapRows &&
		     col >= 0 && col < mapCols ) {

		  if ( tiles[ row ][ col ] < 0 ) return;

		  int srcX = tileX( row, col );
		  int srcY = tileY( row, col );

          int flip = (tiles[row][col] >> 12) & 0xF;
          // Bit 0 moves the destination down one tile and bit 1 moves it right one tile. The same
          // four bits are passed as the transform with the matching anchor.
          if ((flip & 0x01) != 0) y += tileHeight;
          if ((flip & 0x02) != 0) x += tileWidth;

          int anchor = GraphicsPainter.anchorForTransform(flip);
          mapSource.getBufferGraphics().drawRegion(tileImage, srcX, srcY, tileWidth, tileHeight, flip, x, y, anchor);
        }
  }

  final void setView( int x, int y ) {

  	try {

  		tilesPerRow = tileImage.getWidth() / tileWidth;

  		viewX = x;
  		viewY = y;

    	if ( wrap ) {

            // The buffer starts one tile before the tile holding x - 1, clamped at 0. Example:
            // 16-pixel tiles and x = 100 give (6 - 1) * 16 = 80; x = 0 gives -16, clamped to 0.
            scrollX = ( ( x - 1 ) / tileWidth - 1 ) * tileWidth;
            scrollY = ( ( y - 1 ) / tileHeight - 1 ) * tileHeight;

            scrollX = scrollX < 0 ? 0 : scrollX;
            scrollY = scrollY < 0 ? 0 : scrollY;

            // The buffer fills in four blocks split at the seam (offsetX, offsetY): first from the
            // seam to the right and bottom edges, then columns wrapping to the left edge, then
            // rows wrapping to the top, then both.
            int rows = visibleRows();
		    int cols = visibleCols();
			
		    for ( int ty = 0; ty < rows; ++ty )
		    	for ( int tx = 0; tx < cols; ++tx ) {

                    int ox = tx * tileWidth + offsetX();
                    int oy = ty * tileHeight + offsetY();

                    int col = firstColumn() + tx;
                    int row = firstRow() + ty;

                    drawCell( row, col, ox, oy );
                }

            rows = visibleRows();
    		cols = mapSource.getBufferColumns() - visibleCols();
			
		    for ( int ty = 0; ty < rows; ++ty)
		    	for ( int tx = 0; tx < cols; ++tx ) {

                    int ox = tx * tileWidth;
                    int oy = ty * tileHeight + offsetY();

				    int col	= firstColumn() + visibleCols() + tx;
				    int row	= firstRow() + ty;

				    drawCell( row, col, ox, oy );
				}

		    rows = mapSource.getBufferRows() - visibleRows();
		    cols = visibleCols();
			
		    for ( int ty = 0; ty < rows; ++ty )	
		    	for ( int tx = 0; tx < cols; ++tx ) {

                    int ox = tx * tileWidth + offsetX();
                    int oy = ty * tileHeight;

                    int col = firstColumn() + tx;
                    int row = firstRow() + visibleRows() + ty;
				    drawCell( row, col, ox, oy );
				}
			
		    rows = mapSource.getBufferRows() - visibleRows();
    		cols = mapSource.getBufferColumns() - visibleCols();
			
		    for (int ty = 0; ty < rows; ++ty )
		    	for ( int tx = 0; tx < cols; ++tx ) {

                    int ox = tx * tileWidth;
                    int oy = ty * tileHeight;

                    int col = firstColumn() + visibleCols() + tx;
                    int row = firstRow() + visibleRows() + ty;

                    drawCell( row, col, ox, oy );
                }
        }
    } catch( Exception e ) {
        e.printStackTrace();
    }
  }

  final void paint( Graphics2 g ) {

    if ( wrap ) {

      // Example: buffer width 352, clip width 320 and viewX 500 give ox 148. A 204-pixel piece
      // lands at screen x 0, then a 116-pixel piece from buffer x 0 lands at screen x 204.
      int x = viewX % mapSource.getBufferWidth(), w, dx, ox;
      int y = viewY % mapSource.getBufferHeight(), h, dy, oy;

      ox = x < 0 ? x + mapSource.getBufferWidth() : x;
      oy = y < 0 ? y + mapSource.getBufferHeight() : y;

      w = mapSource.getBufferWidth() - ox;
      h = mapSource.getBufferHeight() - oy;

      //top-left
      dx = dy = 0;
      drawClipped( g, mapSource.getBufferImage(), ox, oy, w, h, dx, dy );

      //top-right
      dx += w;
      w = g.getClipWidth() - w;
      drawClipped( g, mapSource.getBufferImage(), 0, oy, w, h, dx, dy );

      //bottom-left
      dx = 0;
      dy += h;
      w  = mapSource.getBufferWidth() - ox;
      h  = g.getClipHeight() - h;
      drawClipped( g, mapSource.getBufferImage(), ox, 0, w, h, dx, dy );

      //bottom-right
      dx += w;
      w  = g.getClipWidth() - w;
      drawClipped( g, mapSource.getBufferImage(), 0, 0, w, h, dx, dy );
    } else {

      int x     = -viewX % tileWidth;
      int y     = -viewY % tileHeight;
      int firstTileRow = viewY / tileHeight;
      int firstTileCol = viewX / tileWidth;
      // Example: 16-pixel tiles, viewX 20 and a 320-pixel clip give x = -4, first column 1 and 21
      // columns, since 324 / 16 is not whole.
      int countTilesHorizontal = (g.getClipWidth() - x) % tileWidth != 0 ?  (g.getClipWidth() - x)/tileWidth + 1 : (g.getClipWidth() - x)/tileWidth;
      int countTilesVertical = (g.getClipHeight() - y) % tileHeight != 0 ?  (g.getClipHeight() - y)/tileHeight + 1 : (g.getClipHeight() - y)/tileHeight;
        for ( int row = firstTileRow, yC = y;
			      row < countTilesVertical + firstTileRow;
              row++, yC += tileHeight ) {
          for ( int col = firstTileCol, xC = -viewX % tileWidth;
                col < countTilesHorizontal + firstTileCol;
    	          col++, xC += tileWidth ) {

          int r = row;
          int c = col;

          if ( mapSource.isRepeating() ) {

            r %= mapRows;
            c %= mapCols;
          }

          if ( r >= 0 && r < mapRows && c >= 0 && c < mapCols ) {

            if ( tiles[ r ][ c ] >= 0 ) {

              int srcX = tileX( r, c );
              int srcY = tileY( r, c );

              int flip = ( tiles[ r ][ c ] >> 12 ) & 0xF;
              int anchor = GraphicsPainter.anchorForTransform(flip);
              g.drawRegion( tileImage,srcX,srcY, tileWidth,tileHeight, flip,(flip&2)==0?xC:(xC + tileWidth),(flip&1)==0?yC:(yC + tileHeight),anchor  );
            }
          }
        }//for col
      }//for row
    }
  }

  final void scrollTo( int x, int y ) {

    viewX = x;
    viewY = y;

    if ( wrap ) {

      // Moving right past the margin draws the entering column into the slot of the column
      // leaving, indexed from the old scrollX, and only then advances. Moving left steps back
      // first so firstColumn names the new column. Each call moves each axis by at most one tile.
      if ( x > scrollX + tileWidth*mapSource.getScrollMargin() ) {

      	drawColumn( ( scrollX + mapSource.getBufferWidth() )/tileWidth, firstRow(), visibleRows(), offsetX(), offsetY() );
      	scrollX += tileWidth;
      }
      if ( x < scrollX ) {

      	scrollX -= tileWidth;
        drawColumn( firstColumn(), firstRow(), visibleRows(), offsetX(), offsetY() );
      }
      if ( y > scrollY + tileHeight*mapSource.getScrollMargin() ) {

      	drawRow( firstColumn(), ( scrollY + mapSource.getBufferHeight() )/tileHeight, visibleCols(), offsetX(), offsetY() );
        scrollY += tileHeight;
      }
      if ( y < scrollY ) {

  	    scrollY -= tileHeight;
        drawRow( firstColumn(), firstRow(), visibleCols(), offsetX(), offsetY() );
      }
    }
  }

  private int offsetX() {

	int offX = scrollX % mapSource.getBufferWidth();
    if ( offX < 0 ) offX += mapSource.getBufferWidth();

    return offX;
  }

  private int offsetY() {

  	int offY = scrollY % mapSource.getBufferHeight();
    if ( offY < 0 ) offY += mapSource.getBufferHeight();

    return offY;
  }

  private int firstColumn() {

  	return scrollX / tileWidth;
  }

  private int firstRow() {

  	return scrollY / tileHeight;
  }

  private int visibleRows() {

    // Whole tiles from the seam to the bottom edge, capped at the buffer's row count. Example:
    // buffer height 256, 16-pixel tiles and scrollY 80 give 11.
    int rows = (mapSource.getBufferHeight() - scrollY % mapSource.getBufferHeight() ) / tileHeight;
    return rows > mapSource.getBufferRows() ? mapSource.getBufferRows() : rows;
  }

  private int visibleCols() {

    int cols = ( mapSource.getBufferWidth() - scrollX % mapSource.getBufferWidth() ) / tileWidth;
    return cols > mapSource.getBufferColumns() ? mapSource.getBufferColumns() : cols;
  }
}
