/*
 * A modal exit prompt whose content comes from a script. enter() calls the script global
 * "gameExit" with this screen and the mode. handleInput() turns key 1, key 0 or a tap in a bottom
 * corner into one of four actions: closing, going back, switching to screen 1 or opening a
 * browser, depending on the mode.
 */
package unnamed;

public final class ExitScreen extends BaseScreen implements Element {
    private int mode;

    public ExitScreen(int mode) {
        this.mode = mode;
        this.setModal(true);
    }

    public final void enter() {
        Game game = Game.getInstance();
        Closure closure = (Closure)game.getScriptRunner().getGlobals().get("gameExit");
        game.getScriptRunner().call(closure, this, new Long(this.mode), null);
    }

    public final void handleInput(int key, int type) {
        // Input types 1, 3 and 4 are ignored. For type 2 the key is a touch point, with x in the
        // high 16 bits and y in the low 16 bits.
        if(type != 1 && type != 3 && type != 4) {
            Game game = Game.getInstance();
            if(type == 2) {
                int x = (key >> 16) & '\uffff';
                int y = key & '\uffff';
                // 底部左右两角的触摸映射为按键0和1
                if(y > 240 - ScreenLayout.lineHeight * 3 / 2) {
                    if(x <= 40) {
                        key = 0;
                    }
                    else if(x >= 280) {
                        key = 1;
                    }
                }
            }

            if(key == 1) {
                this.close();
                if(this.mode == 1) game.goBack();
            }
            else if(key == 0) {
                if(this.mode == 0) {
                    this.close();
                    game.setScreen(1);
                    return;
                }

                game.getMidlet().openBrowser("http://3g.portal.example");
                game.goBack();
            }
        }
    }

    public final void update() {
        this.updateChildren();
    }
}
