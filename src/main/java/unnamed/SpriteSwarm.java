/*
 * A screen that draws a swarm of animated sprites drifting across the camera view. They are
 * scattered in a 320-pixel band above the view, or below it when fromBelow is set. Each paint
 * steps every sprite by its packed delta, wraps it at the view edges, advances its frame and draws
 * it. Every 30 ticks the deltas are rerolled in a random mode.
 */
package unnamed;

public final class SpriteSwarm extends BaseScreen 
implements Element 
{
  private Animation animation;
  
  // Each entry holds x in the high 16 bits and y in the low 16 bits.
  private int[] positions;
  
  // Each entry holds the animation state in the high 16 bits and its frame in the low 16 bits.
  private int[] states;
  // Each entry holds the x step in the high byte and the y step in the low byte.
  private short[] deltas;
  
  private byte[] pattern;
  private boolean fromBelow;
  
  public SpriteSwarm( String name, int count, byte[] pattern, boolean fromBelow ) {
    
    this.animation = Animation.load( name );
    this.pattern    = pattern;
    this.positions  = new int[ count ];
    this.states     = new int[ count ];
    this.deltas     = new short[ count ];
    this.fromBelow  = fromBelow;

		Game game = Game.getInstance();
    GameCanvas canvas = game.getCanvas();

    for ( int i = 0; i < states.length; ++i ) {
      
      // Scroll values carry 10 fractional bits; the shift yields pixels.
      int camX = canvas.getScrollX() >> 10;
      int camY = canvas.getScrollY() >> 10;
      
      int px = ( camX + MathUtil.random( 320 ) );
      int py = ( fromBelow ? ( 240 + camY + MathUtil.random( 120 ) )
                           : ( camY - MathUtil.random( 120 ) ) );
      // Only the low 16 bits of y are kept, and paint restores the sign with a short cast. A y of
      // -50 is stored as 0xFFCE and reads back as -50.
      positions[i] = ( px << 16 & 0xFFFF0000 | py & 0xFFFF );
      
      int stateId   = pattern[ MathUtil.random( pattern.length ) ];
      short stateFrameId  = animation.getFrame( stateId, 0);     
      
      states[i] = stateId << 16 | stateFrameId;
    }
    
    initDeltas( 0 );
  }
  
  public final void paint( Graphics2 g ) {
    
    GameCanvas canvas = Game.getInstance().getCanvas();
    
    for ( int i = 0; i  < states.length; ++i ) {
      
      int camX = ( canvas.getScrollX() >> 10 );
      int camY = ( canvas.getScrollY() >> 10 );

      int posX;
      int posY;
      
      // The x step is the sign-extended high byte. The y step is the low byte, subtracted when
      // fromBelow so those sprites rise, and added otherwise.
      posX = ( positions[i] >> 16 & 0xFFFF ) + (byte)( deltas[i] >> 8 );
      posY = (short)( positions[i] ) + ( fromBelow ? - (byte)deltas[i] : (byte)deltas[i]) ;
      
      // A sprite that leaves the 240-pixel view on the side it travels toward re-enters at the
      // opposite edge. One more than 120 pixels past the entry side jumps to a random row within
      // view.
      if ( fromBelow )
        posY = ( ( posY <  camY ) ? ( camY + 240 ) 
                                  : ( ( posY > camY + 240 + 120 ) ?
                                    ( camY + MathUtil.random( 240 ) ) : posY ) );
      else
        posY = ( ( posY > camY + 240  ) ?  camY
                                        : ( ( posY < camY - 120 ) ? 
                                            ( camY + MathUtil.random( 240 )) : posY ));
       
      posX = ( posX < camX ) ? ( camX + 320 ) 
                             : ( ( posX > camX + 320 ) ? camX : posX );
      
      positions[i] = ( posY & 0xFFFF | posX << 16 & 0xFFFF0000 );
      
      int stateId         = states[i] >> 16 & 0xFFFF;
      int currentFrameId  = states[i] & 0xFFFF;
      
      short stateFrameId = animation.nextFrame( stateId, currentFrameId );

      states[i] = stateId << 16 | stateFrameId;

      animation.draw(g, posX - camX, posY - camY, stateId, stateFrameId, 0, false );
      }
    
    if ( Game.getTime() % 30 == 0 ) initDeltas( MathUtil.random( 3 ) );
  }

  private void initDeltas( int mode ) {
    
    for ( int j = 0; j < deltas.length; ++j ) {
      
      int x = 0;
      
      if( mode == 0 )
        x = MathUtil.randomSigned( 5 );
      
      else if ( mode == 1 )
        x = 5 + MathUtil.random( 5 );
      
      else if( mode == 2 ) {
        
        x = MathUtil.randomSigned( 5 );
        
        // The x step is doubled for entries at multiples of half the length, such as 0 and 3 of 6.
        // The length check keeps the modulus from being 0 for a single entry.
        if ( deltas.length > 1 && j % ( deltas.length >> 1 ) == 0 )
          
          x <<= 1;
        
      }
      
      int y = 1 + MathUtil.random( 4 );
      
      // Masking keeps x in two's complement, so x = -3 is stored as 0xFD00 and read back as -3 by
      // the byte cast in paint.
      deltas[j] = (short)( (x << 8 & 0xFF00) | (y & 0xFF) );
    }
  }
}
