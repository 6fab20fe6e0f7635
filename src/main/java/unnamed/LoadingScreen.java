/*
 * A modal screen that does one step of work on each paint and draws a progress bar. Bar bounds and
 * colour come from entry 1 of the gameLoad script result, and the window drawn over the bar comes
 * from entry 2. Mode 0 loads one GAME_PRELOAD resource per frame, chosen by file extension. Mode 1
 * builds and prepares a new Stage over ten frames, then switches to it. Mode 2 only fills the bar
 * over total frames, and mode 3 paints black for total + 1 frames.
 */
package unnamed;

public final class LoadingScreen extends BaseScreen
implements Element
{
  private int mode, total;
  private int progress, triggerAt;
  private int barX, barY, barW, barH, barColor;
  private Element window;
  private DataNode preload;

  public LoadingScreen( int mode, int param ) {

    setModal( true );

    this.mode = mode;
    this.total = param;
    this.triggerAt = MathUtil.random( 7 ) + 2;

    Game game = Game.getInstance();
    Closure closure = (Closure) game.getScriptRunner().getGlobals().get( "gameLoad" );

    DataNode data = (DataNode) game.getScriptRunner().call( closure, this, null, null );

    if ( data != null ) {

      DataNode node = (DataNode) data.get( 1 );

      if ( node != null ) {

        barX     = (int) Values.toLong( node.get( "x" ) ).longValue();
        barY     = (int) Values.toLong( node.get( "y" ) ).longValue();
        barW     = (int) Values.toLong( node.get( "width" ) ).longValue();
        barH     = (int) Values.toLong( node.get( "height" ) ).longValue();
        barColor = (int) Values.toLong( node.get( "color" ) ).longValue();
      }

      window = ScriptCommand.createWindow( (DataNode) data.get( 2 ) );
    }

    if ( this.mode == 0 )
      preload = (DataNode) game.getScriptRunner().getGlobals().get( "GAME_PRELOAD" );
  }

  public final void paint( Graphics2 g ) {

  	super.paint(g);

    if ( mode == 0 ) {

      Game game = Game.getInstance();
      // GAME_PRELOAD is read from index 1, so each paint handles entry progress + 1 and the screen
      // closes after size() frames.
      String res = Values.toStr( preload.get( progress + 1 ) );

      int count = preload.size();

      if ( res.endsWith( ".xani" ) ) {

        Animation.load( res );
      } else if ( res.endsWith( ".xmod" ) ) {

        ModelSprite.load( res );
      } else if ( res.endsWith( ".png" ) ) {
        ResourceArchive.getImage( res );
      } else if ( res.endsWith( ".luac" ) ) {

        ScriptRunner env = game.getScriptRunner();
        env.call( ScriptRunner.load( res, env.getGlobals() ), null, null, null );
      } else {

        ScriptRunner env = game.getScriptRunner();
        Closure closure = (Closure) env.getGlobals().get( res );
        env.call( closure, null, null, null );
      }

  	  ++progress;

      g.setColor( barColor );
      // The bar is drawn after the increment. With 4 entries and barW 100 it shows 25, 50, 75 and
      // then 100 on the frame that closes.
      g.fillRect( barX, barY, barW * progress / count, barH );
      window.paint( g );

      if( progress == count )
  	    close();

    } else if ( mode == 1 ) {

      Game game = Game.getInstance();

      // Frame 0 creates the Stage, frame triggerAt prepares it with total, and the paint that
      // finds progress at 10 closes, shows the stage and sets state 1.
      if ( progress >= 10 ) {

        close();
        game.showScreen( game.getStage() );
        game.setState( 1 );
      }

      g.setColor( barColor );
      g.fillRect( barX, barY, barW * progress / 10, barH  );
      window.paint( g );

      if ( progress == 0 ) {

        game.setStage( new Stage() );
      } else if ( progress == triggerAt ) {

        game.getStage().prepare( total );
      }

      ++progress;

    } else if ( mode == 2 ) {


      if ( progress >= total ) {
        close();
      }

      g.setColor( barColor );
      g.fillRect( barX, barY, barW * progress / total, barH  );
      window.paint( g );

      ++progress;
    }
    else if ( mode == 3 )
    {
      g.setColor( 0 );
      g.fillRect( 0, 0, 320, 240 );
      ++progress;
      // Closing waits until progress exceeds total, so the black fill lasts total + 1 paints.
      if ( progress > total ) close();
    }
  }

  public final void onHide() {
    release();
  }
}
