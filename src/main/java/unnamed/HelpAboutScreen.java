/*
 * A modal screen whose text comes from a script. enter looks up the global function gameHelp (kind
 * 0) or gameAbout (any other kind) and calls it with the screen and a fresh ScreenLayout. It reads
 * content, bounds, alignment and an optional scroll_bar node from the result, then adds the
 * layout. handleInput closes on key 1 and forwards every key to the layout; onHide drops the
 * layout and releases the screen.
 */
package unnamed;

public final class HelpAboutScreen extends BaseScreen
implements Element
{
  private int kind;
  private ScreenLayout layout; 

  public HelpAboutScreen( int kind ) {

    this.kind = kind;	
    setModal( true );
  }

  public final void enter() {

    Game game = Game.getInstance();

    String name = kind == 0 ? "gameHelp" : "gameAbout";
    Closure closure = (Closure) game.getScriptRunner().getGlobals().get( name );

    layout = new ScreenLayout();

    // The returned node must hold content, x, y, width, height and align; scroll_bar is the only
    // key this code checks for absence.
    DataNode data = (DataNode) game.getScriptRunner().call( closure, this, layout, null );
    String content = Values.toStr( data.get( "content" ) );
    int x           = (int) Values.toLong( data.get( "x" ) ).longValue();
    int y           = (int) Values.toLong( data.get( "y" ) ).longValue();
    int width       = (int) Values.toLong( data.get( "width" ) ).longValue();
    int height      = (int) Values.toLong( data.get( "height" ) ).longValue();
    byte align      = (byte) Values.toLong( data.get( "align" ) ).longValue();

    layout.setText( content, x, y, width, height );
    layout.setAlign( align, 0, 0 );

    DataNode scrollBar = (DataNode) data.get( "scroll_bar" );

    if ( scrollBar != null ) {

      int scrollbarType       = (int) Values.toLong( scrollBar.get( "scrollbar_type" ) ).longValue();
      Object scrollbarFrame   = scrollBar.get( "scrollbar" );
      int scroll              = (int) Values.toLong( scrollBar.get( "scroll" ) ).longValue();
      int cursorType          = (int) Values.toLong( scrollBar.get( "cursor_type" ) ).longValue();
      Object cursorFrame      = scrollBar.get( "cursor" );
      int cursorId            = (int) Values.toLong( scrollBar.get( "cursor_id" ) ).longValue();

      layout.setScrollBar( scrollbarType, scrollbarFrame, scroll, cursorType, cursorFrame, cursorId );
    }

    add( layout );
  }

  public final void handleInput( int key, int type ) {

    // A touch in the bottom-right corner acts like key 1.
    if ( type == 2  ) {
      // For type 2 the key packs two coordinates. The low 16 bits must exceed 240 minus one and a
      // half line heights, and the high 16 bits must be at least 280. Example: with a line height
      // of 16, the low half must be above 216.
      if ( (key & 0xFFFF) > 240 - ScreenLayout.lineHeight * 3 / 2 &&
    		(key>>16 & 0xFFFF) >= 280 ) {

          key = 1;
        }

      }
    // close runs before forwarding, so the layout still receives key 1 on the way out.
    if ( key == 1 )
      close();

    if ( layout != null )
      layout.handleInput( key, type );		
  }

  public final void onHide() {

    layout = null;
    release();
  }
}
