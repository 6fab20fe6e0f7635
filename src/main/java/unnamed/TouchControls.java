/*
 * On-screen gameplay touch pad. classifyTouch turns a packed touch point into a game key code and
 * records which of three circular controls is held: the direction pad, attack or skill. It also
 * records where the pad knob sits, and paint draws the pad, knob and buttons from that state.
 * setState selects a pose whose touchAnim groups replace some sprites on frames where
 * Game.getTime() is a multiple of 5.
 */
package unnamed;

public final class TouchControls {
    // 游戏触摸按钮和动画
    private static final short[] dpadCenter = {45, 180};
    private static final short[] attackCenter = {260, 200};
    private static final short[] skillCenter = {290, 160};
    /**
     * Sprite frame indices as {released, pressed}; frame 0 of touchSprite is the pad base.
     */
    private static final byte[] dpadFrames = {1, 2};
    private static final byte[] attackFrames = {3, 4};
    private static final byte[] skillFrames = {5, 6};

    private final ModelSprite touchSprite = ModelSprite.load("I_TouchButtom.xmod");
    /**
     * 0 means none, 1 the pad, 2 attack and 3 skill. It is cleared only by action 3, so a touch
     * that misses keeps the last highlight.
     */
    private int touchedButton = 0;
    /**
     * Key last returned; repeats of it are suppressed.
     */
    private int lastKey;
    /**
     * Knob position, which follows touches inside the pad radius, including the dead zone.
     */
    private int touchX = dpadCenter[0];
    private int touchY = dpadCenter[1];
    private boolean animating;
    private byte pose;
    private final Animation touchAnim = Animation.load("I_TouchButtom.xani");

    public TouchControls() {}

    /* 返回触摸位置对应的按键码，未命中或与上次相同（方向3、4除外）时返回65535。 */
    public final int classifyTouch(int coords, int action) {
        // Action 3 is the release. It recentres the knob and returns 65535.
        if (action == 3) {
            this.touchedButton = 0;
            this.touchX = dpadCenter[0];
            this.touchY = dpadCenter[1];
            this.lastKey = 65535;
        } else {
            int px = coords >> 16 & 65535, py = coords & 65535;
            int result;
            // Within 15 pixels of the centre (225 = 15²) is a dead zone that moves the knob but
            // returns 65535. Outside it, the line |dy| = 2|dx| splits each quadrant. Steep touches
            // give 5 above the centre and 6 below it. Shallow touches give 4 to the right and 3 to
            // the left. For example, dx 20, dy -5 gives 4, and dx 2, dy -30 gives 5.
            if ((px - dpadCenter[0]) * (px - dpadCenter[0]) + (py - dpadCenter[1]) * (py - dpadCenter[1]) <= 4225) {
                int dx = px - dpadCenter[0];
                int dy = py - dpadCenter[1];
                this.touchX = px;
                this.touchY = py;
                if ((px - dpadCenter[0]) * (px - dpadCenter[0]) + (py - dpadCenter[1]) * (py - dpadCenter[1]) > 225) {
                    this.touchedButton = 1;
                    if (dx >= 0 && dy <= 0) {
                        result = (dx << 1) + dy > 0 ? 4 : 5;
                    } else if (dx <= 0 && dy <= 0) {
                        result = dx << 1 > dy ? 5 : 3;
                    } else if (dx <= 0 && dy >= 0) {
                        result = (dx << 1) + dy > 0 ? 6 : 3;
                    } else if (dx >= 0 && dy >= 0) {
                        result = dx << 1 > dy ? 4 : 6;
                    } else {
                        result = 65535;
                    }
                } else {
                    result = 65535;
                }
            } else if ((px - attackCenter[0]) * (px - attackCenter[0]) + (py - attackCenter[1]) * (py - attackCenter[1]) <= 900) {
                this.touchedButton = 2;
                result = 2;
            } else if ((px - skillCenter[0]) * (px - skillCenter[0]) + (py - skillCenter[1]) * (py - skillCenter[1]) <= 900) {
                this.touchedButton = 3;
                Player player = Game.getInstance().getPlayer();
                if (player != null) {
                    // Gives 49 when the player flag with value 4 is set, otherwise 51. With no
                    // player, the touch counts as a miss.
                    result = (player.getFlags() & 4) != 0 ? 49 : 51;
                } else {
                    result = 65535;
                }
            } else {
                result = 65535;
            }

            // Repeats of 3 and 4 are reported on every call. Any other repeat returns 65535 and
            // leaves lastKey unchanged.
            if (this.lastKey == result) {
                if (result != 4 && result != 3) {
                    return 65535;
                }
            }

            this.lastKey = result;
        }

        return this.lastKey;
    }

    public final void paint(Graphics2 painter) {
        // The pose branch runs only when Game.getTime() % 5 is 0, so poses flash between plain
        // frames. Poses 1 to 6 swap in touchAnim groups: 0 to 2 at the pad, 3 at attack and 4 at
        // skill. Pose 0 and unknown poses draw the plain layout.
        if (this.animating && Game.getTime() % 5 == 0) {
            switch (this.pose) {
                case 0:
                default:
                    // Sprites are placed by their top-left corner: the pad base at the centre
                    // minus (30, 40) and buttons at the centre minus (17, 22).
                    this.touchSprite.draw(painter, dpadCenter[0] - 30, dpadCenter[1] - 40, 0, 0);
                    this.touchSprite.draw(painter, this.touchX - 17, this.touchY - 22, this.touchedButton == 1 ? dpadFrames[1] : dpadFrames[0], 0);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
                    break;
                case 1:
                    this.touchAnim.draw(painter, dpadCenter[0], dpadCenter[1] - 1, 1, this.touchAnim.getFrame(1, 0), 0, false);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
                    break;
                case 2:
                    this.touchAnim.draw(painter, dpadCenter[0], dpadCenter[1] - 1, 0, this.touchAnim.getFrame(0, 0), 0, false);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
                    break;
                case 3:
                    this.touchAnim.draw(painter, dpadCenter[0], dpadCenter[1] - 1, 1, this.touchAnim.getFrame(1, 0), 0, false);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchAnim.draw(painter, skillCenter[0] + 1, skillCenter[1] - 5, 4, this.touchAnim.getFrame(4, 0), 0, false);
                    break;
                case 4:
                    this.touchAnim.draw(painter, dpadCenter[0], dpadCenter[1] - 1, 2, this.touchAnim.getFrame(2, 0), 0, false);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
                    break;
                case 5:
                    this.touchAnim.draw(painter, dpadCenter[0], dpadCenter[1] - 1, 0, this.touchAnim.getFrame(0, 0), 0, false);
                    this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
                    this.touchAnim.draw(painter, skillCenter[0] + 1, skillCenter[1] - 5, 4, this.touchAnim.getFrame(4, 0), 0, false);
                    break;
                case 6:
                    this.touchSprite.draw(painter, dpadCenter[0] - 30, dpadCenter[1] - 40, 0, 0);
                    this.touchSprite.draw(painter, this.touchX - 16, this.touchY - 22, this.touchedButton == 1 ? dpadFrames[1] : dpadFrames[0], 0);
                    this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
                    this.touchAnim.draw(painter, attackCenter[0], attackCenter[1] - 3, 3, this.touchAnim.getFrame(3, 0), 0, false);
            }
        } else {
            this.touchSprite.draw(painter, dpadCenter[0] - 30, dpadCenter[1] - 40, 0, 0);
            this.touchSprite.draw(painter, this.touchX - 16, this.touchY - 22, this.touchedButton == 1 ? dpadFrames[1] : dpadFrames[0], 0);
            this.touchSprite.draw(painter, attackCenter[0] - 17, attackCenter[1] - 22, this.touchedButton == 2 ? attackFrames[1] : attackFrames[0], 0);
            this.touchSprite.draw(painter, skillCenter[0] - 17, skillCenter[1] - 22, this.touchedButton == 3 ? skillFrames[1] : skillFrames[0], 0);
        }
    }

    /**
     * pose picks the animated layout, and animating enables it.
     */
    public final void setState(byte pose, boolean animating) { this.animating = animating; this.pose = pose; }
}
