package unnamed;

final class Camera
{
  private int x, y;
  private int velX, velY; 

  private int damping;
  private int springK;
  private int markerSize;

  private static int maxX, maxY;

  // Positions and velocities are fixed-point values with 10 fractional bits.
  Camera( int x, int y ) {

    this.x = x << 10;
    this.y = y << 10;
    this.velX = this.velY = 0;
    
    int viscosity = 3072 + MathUtil.random( 6144 );
    
    markerSize = viscosity / 3072;
    damping = viscosity << 1;
    springK = 1048576 / viscosity;
  }

  final void drawIfVisible( Graphics2 g, int viewX, int viewY, int viewW, int viewH ) {

    int px = (x >> 10) - viewX;
    int py = (y >> 10) - viewY;

    if ( px <= 0 || py <= 0 || px >= viewW || py >= viewH )
      return;

    g.fillRect( px, py, markerSize, markerSize );
  }

  final void update( int posX, int posY ) {

    int dx = ( ( posX << 10 ) - velX ) * 3;
    int dy = ( ( posY << 10 ) - velY ) * 3 + damping;

    dx = dx * springK >> 10;
    dy = dy * springK >> 10;

    x += ( velX += dx );
    y += ( velY += dy );

    if ( x < 0 )      x += maxX; else
    if ( x > maxX )  x = 0;

    if ( y < 0 )      y += maxY; else
    if ( y > maxY )  y = 0;
  }

  static final void setLimits( int width, int height ) {

    maxX = width << 10;
    maxY = height << 10;
  }
}
