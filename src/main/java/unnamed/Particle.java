/*
 * Simulates one falling streak. launch() places it at a random spot up to one screen above the
 * view, and for directions 1 and 2 shifts it one screen sideways so it falls on a slant. advance()
 * moves it 36 pixels down per call and deactivates it once it passes the bottom, while draw()
 * fills a span from its position to its far end. setScreenSize() sets the shared bounds and must
 * come before launch().
 */
package unnamed;

final class Particle {
    private int posX;
    private int posY;
    private int spanX;
    private int spanY;
    private int velX;
    private int velY;
    private static int screenWidth;
    private static int screenHeight;
    private boolean active;

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
    
	final boolean isActive() {
		return active;
	}
	
	final void deactivate() {
		this.active = false;
	}
	
	final void launch(int dir) {
		active = true;
		int len = 10 +(MathUtil.random(20));
		int startX = MathUtil.random(screenWidth);
		int startY = MathUtil.random(screenHeight);
		int offsetY = startY - screenHeight;
		
		spanY = len;
		velY = 36;
		
		switch (dir) {
		case 0:
			spanX = 0;
			velX = 0;
			break;
		case 1:
			startX += screenWidth;
			spanX = -len;
			velX = -36;
			break;
		case 2:
			startX -= screenWidth;
			spanX = len;
			velX = 36;
			break;
		default:
			break;
		}
		
		this.posX = startX;
		this.posY = offsetY;
	}
	
	final boolean advance() {
		posX += velX;
		posY += velY;
		
		if (this.posY >= screenHeight) {
			active = false;
			return false;
		}
		
		return true;
	}
	
	final void draw(Graphics2 painter) {
		int x0 = this.posX;
		int y0 = this.posY;
		int x1 = x0 + spanX;
		int y1 = y0 + spanY;
		
		// Skips streaks still wholly above the screen; the check below skips those whose
		// horizontal extent misses it.
		if (y1 <= 0)
			return;
		
		int lo;
		int hi;
		if (x0 > x1) {
			lo = x1;
			hi = x0;
		} else {
			lo = x0;
			hi = x1;
		}
		
		if ((hi > 0) && (lo < screenWidth)) {
			painter.fillSpan(x0, y0, x1, y1);
		}
	}

	Particle() {
		active = false;
	}
}
