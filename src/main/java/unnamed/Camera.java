/*
 * A point kept in fixed point with 10 fractional bits. Each update eases its velocity toward a
 * wind vector, adds a steady downward pull, moves it, and wraps it inside limits that setLimits
 * stores for all instances at once. Until setLimits runs, both limits are 0 and any positive
 * coordinate snaps to 0.
 */
package unnamed;

final class Camera
{
  private int x, y;
  private int velX, velY; 

  private int weight;
  private int inverseMass;
  private int markerSize;

  private static int maxX, maxY;

  // Positions and velocities are fixed-point values with 10 fractional bits.
  Camera( int x, int y ) {

    this.x = x << 10;
    this.y = y << 10;
    this.velX = this.velY = 0;
    
    // Example: a mass of 6144 gives markerSize 2, weight 12288 and inverseMass 170, since 1048576
    // / 6144 truncates.
    int mass = 3072 + MathUtil.random( 6144 );
    
    markerSize = mass / 3072;
    weight = mass << 1;
    inverseMass = 1048576 / mass;
  }

  final void drawIfVisible( Graphics2 g, int viewX, int viewY, int viewW, int viewH ) {

    int px = (x >> 10) - viewX;
    int py = (y >> 10) - viewY;

    if ( px <= 0 || py <= 0 || px >= viewW || py >= viewH )
      return;

    g.fillRect( px, py, markerSize, markerSize );
  }

  final void update( int windX, int windY ) {

    int dx = ( ( windX << 10 ) - velX ) * 3;
    int dy = ( ( windY << 10 ) - velY ) * 3 + weight;

    // inverseMass is 2^20 / mass, so multiplying and shifting by 10 divides by mass. Weight is
    // twice the mass, so its share here is about 2048 (12288 * 170 >> 10 = 2040) for any mass;
    // only the wind term depends on mass.
    dx = dx * inverseMass >> 10;
    dy = dy * inverseMass >> 10;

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
