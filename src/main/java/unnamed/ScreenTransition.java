/*
 * Draws a black transition effect over a 320x240 screen. The constructor picks an effect code from
 * 0 to 22 and seeds progress and size. Each paint call advances the effect one step and then draws
 * it, closing the screen once the end value is passed, so each effect lasts a fixed number of
 * painted frames. Codes 21 and 22 are looping dimmer bands that never close themselves. They need
 * configure() before painting to set the band edges, hold times and speed.
 */
package unnamed;

public final class ScreenTransition extends BaseScreen implements Element {
    // 转场效果
    private byte type;
    /**
     * Meaning depends on the code: width and height of a rectangle, arc diameter and sweep for
     * codes 2 and 3, or alpha percent for codes 19 to 22.
     */
    private int progress;
    private int size;
    private int bandTop;
    private int bandBottom;
    /**
     * Number of frames the dimmer waits at 0% (holdStart) and at 100% (holdEnd).
     */
    private int holdStart;
    private int holdEnd;
    private int speed;
    private int holdTimer;
    /**
     * Dimmer state: 1 while fading, 0 while holding at 0%, 2 while holding at 100%.
     */
    private byte phase;

    /**
     * Codes 5, 7, 9, 12, 14 and 20 start from zero and grow. A code the paint switch does not
     * handle never sets done, so it never closes.
     */
    public ScreenTransition(byte type) {
        this.type = type;
        switch (type) {
            case 0:
                this.size = 24;
                break;
            case 1:
                this.progress = 32;
                break;
            case 2:
                this.progress = MathUtil.random(160000);
                this.size = 180;
                break;
            case 3:
                this.progress = MathUtil.random(160000);
                this.size = 90;
                break;
            case 4:
                this.progress = 160;
                this.size = 120;
                break;
            default:
                break;
            case 6:
            case 8:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
                this.progress = 320;
                this.size = 240;
                break;
            case 19:
                this.progress = 100;
                break;
            case 21:
                this.phase = 1;
                this.progress = 0;
                break;
            case 22:
                this.phase = 1;
                this.progress = 100;
        }

    }

    /**
     * Only codes 21 and 22 read these values. speed is the integer 100/steps; for example, steps 6
     * gives 16, so a fade reaches 100 on its 7th frame (16*6 = 96). steps 0 throws
     * ArithmeticException.
     */
    public final void configure(int bandTop, int bandBottom, int holdStart, int holdEnd, int steps) {
        this.bandTop = bandTop;
        this.bandBottom = bandBottom;
        this.holdStart = holdStart;
        this.holdEnd = holdEnd;
        this.speed = 100 / steps;
    }

    /**
     * State is stepped before drawing, so the final frame is drawn at its end value and the screen
     * then closes.
     */
    public final void paint(Graphics2 painter) {
        painter.setColor(0);
        boolean done = false;
        int i;
        switch (this.type) {
            case 0:
                // Draws ten bars, each bottom-aligned in a 24-pixel row and shrinking from its
                // top. At 24 they tile all 240 rows, and they close on the 12th call.
                this.size -= 2;
                if(this.size <= 0) {
                    done = true;
                }

                for(i = 0; i < 10; ++i) {
                    painter.fillRect(0, 24 * (i + 1) - this.size, 320, this.size);
                }

                break;
            case 1:
                // Draws ten 32-pixel columns shrinking from the left by 3 per frame, closing on
                // the 11th call (32 - 33 = -1).
                this.progress -= 3;
                if(this.progress <= 0) {
                    done = true;
                }

                for(i = 0; i < 10; ++i) {
                    painter.fillRect(32 * (i + 1) - this.progress, 0, this.progress, 240);
                }

                break;
            case 2:
                // Two wedges centred on (160, 120), starting at 90 and 270 degrees, begin at 180
                // degrees each to make a full disc. They close after 9 calls.
                this.size -= 20;
                if(this.size <= 0) {
                    done = true;
                }

                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 90, this.size);
                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 270, this.size);
                break;
            case 3:
                // Four 90-degree wedges together start as a full disc and shrink by 10 degrees,
                // closing after 9 calls.
                this.size -= 10;
                if(this.size <= 0) {
                    done = true;
                }

                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 0, this.size);
                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 90, this.size);
                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 180, this.size);
                painter.fillArc((320 - this.progress) / 2, (240 - this.progress) / 2, this.progress, this.progress, 270, this.size);
                break;
            case 4:
                // Four 160x120 corner blocks start out covering the screen. They shrink toward the
                // corners by 10 and 8 pixels, closing on the 16th call.
                this.progress -= 10;
                this.size -= 8;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(0, 0, this.progress, this.size);
                painter.fillRect(320 - this.progress, 0, this.progress, this.size);
                painter.fillRect(0, 240 - this.size, this.progress, this.size);
                painter.fillRect(320 - this.progress, 240 - this.size, this.progress, this.size);
                break;
            case 5:
                // A centred hole of progress by size grows by 32 and 24 from 0, closing after 10
                // calls. The four rectangles draw the black frame around it.
                this.progress += 32;
                this.size += 24;
                if(this.progress >= 320) {
                    done = true;
                }

                painter.fillRect(0, 0, 320, (240 - this.size) / 2);
                painter.fillRect(0, (240 + this.size) / 2, 320, (240 - this.size) / 2);
                painter.fillRect(0, (240 - this.size) / 2, (320 - this.progress) / 2, this.size);
                painter.fillRect((320 + this.progress) / 2, (240 - this.size) / 2, (320 - this.progress) / 2, this.size);
                break;
            case 6:
                // The reverse of code 5: a centred black rectangle shrinks from 320x240 to nothing
                // in 10 calls.
                this.progress -= 32;
                this.size -= 24;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect((320 - this.progress) / 2, (240 - this.size) / 2, this.progress, this.size);
                break;
            case 7:
                // A horizontal slit opens vertically from the centre line and closes after 10
                // calls.
                this.size += 24;
                if(this.size >= 240) {
                    done = true;
                }

                painter.fillRect(0, 0, 320, (240 - this.size) / 2);
                painter.fillRect(0, (240 + this.size) / 2, 320, (240 - this.size) / 2);
                break;
            case 8:
                // A centred full-width band shrinks from 240 rows to nothing.
                this.size -= 24;
                if(this.size <= 0) {
                    done = true;
                }

                painter.fillRect(0, (240 - this.size) / 2, 320, this.size);
                break;
            case 9:
                // A vertical slit opens sideways from the centre over 10 calls.
                this.progress += 32;
                if(this.progress >= 320) {
                    done = true;
                }

                painter.fillRect(0, 0, (320 - this.progress) / 2, 240);
                painter.fillRect((320 + this.progress) / 2, 0, (320 - this.progress) / 2, 240);
                break;
            case 10:
                // A centred full-height band narrows from 320 columns to nothing.
                this.progress -= 32;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect((320 - this.progress) / 2, 0, this.progress, 240);
                break;
            case 11:
                // A top-anchored block shrinks upward by 16 per frame over 15 calls.
                this.size -= 16;
                if(this.size <= 0) {
                    done = true;
                }

                painter.fillRect(0, 0, 320, this.size);
                break;
            case 12:
                // The black area below row size shrinks downward over 15 calls.
                this.size += 16;
                if(this.size >= 240) {
                    done = true;
                }

                painter.fillRect(0, this.size, 320, 240 - this.size);
                break;
            case 13:
                // A left-anchored block narrows by 21, closing on the 16th call (21*15 = 315).
                this.progress -= 21;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(0, 0, this.progress, 240);
                break;
            case 14:
                // The black area right of progress shrinks from 320 to nothing over 16 calls.
                this.progress += 21;
                if(this.progress >= 320) {
                    done = true;
                }

                painter.fillRect(this.progress, 0, 320 - this.progress, 240);
                break;
            case 15:
                // Codes 15 to 18 shrink a rectangle toward one corner: bottom-left, top-left,
                // bottom-right and top-right in that order. Width runs 320 down by 21 and height
                // 240 down by 16, closing after 16 calls.
                this.progress -= 21;
                this.size -= 16;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(0, 240 - this.size, this.progress, this.size);
                break;
            case 16:
                this.progress -= 21;
                this.size -= 16;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(0, 0, this.progress, this.size);
                break;
            case 17:
                this.progress -= 21;
                this.size -= 16;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(320 - this.progress, 240 - this.size, this.progress, this.size);
                break;
            case 18:
                this.progress -= 21;
                this.size -= 16;
                if(this.progress <= 0) {
                    done = true;
                }

                painter.fillRect(320 - this.progress, 0, this.progress, this.size);
                break;
            case 19:
                // Draws the overlay before stepping. From 100 it drops by 6 per call, so the 17th
                // call draws at 4 and closes (100 - 102 = -2).
                painter.fillAlphaRect(0, 0, 320, 240, 0, this.progress);
                this.progress -= 6;
                if(this.progress <= 0) {
                    done = true;
                }

                break;
            case 20:
                // Fades in from 0 by 6 per call. The 17th call draws at 96 and then closes.
                painter.fillAlphaRect(0, 0, 320, 240, 0, this.progress);
                this.progress += 6;
                if(this.progress >= 100) {
                    done = true;
                }

                break;
            case 21:
                // Phase 1 moves progress by speed, clamps it at 0 or 100 and starts a hold there.
                // holdTimer-- compares before decrementing, so a hold of h takes h + 2 calls
                // before speed changes sign and fading resumes.
                if(this.phase == 1) {
                    this.progress += this.speed;
                    if(this.progress <= 0) {
                        this.phase = 0;
                        this.holdTimer = this.holdStart;
                        this.progress = 0;
                    }
                    else if(this.progress >= 100) {
                        this.phase = 2;
                        this.holdTimer = this.holdEnd;
                        this.progress = 100;
                    }
                }
                else if(this.holdTimer-- < 0) {
                    this.phase = 1;
                    this.speed = -this.speed;
                }

                // Rows above bandTop and from bandBottom down are solid black. Only the band
                // between them gets the fading overlay.
                painter.fillRect(0, 0, 320, this.bandTop);
                painter.fillRect(0, this.bandBottom, 320, 240 - this.bandBottom);
                painter.fillAlphaRect(0, this.bandTop, 320, this.bandBottom - this.bandTop, 0, this.progress);
                break;
            case 22:
                if(this.phase == 1) {
                    // Same loop as code 21, but it subtracts speed and starts at 100, so it fades
                    // out first.
                    this.progress -= this.speed;
                    if(this.progress <= 0) {
                        this.phase = 0;
                        this.holdTimer = this.holdStart;
                        this.progress = 0;
                    }
                    else if(this.progress >= 100) {
                        this.phase = 2;
                        this.holdTimer = this.holdEnd;
                        this.progress = 100;
                    }
                }
                else if(this.holdTimer-- < 0) {
                    this.phase = 1;
                    this.speed = -this.speed;
                }

                painter.fillRect(0, 0, 320, this.bandTop);
                painter.fillRect(0, this.bandBottom, 320, 240 - this.bandBottom);
                painter.fillAlphaRect(0, this.bandTop, 320, this.bandBottom - this.bandTop, 0, this.progress);
        }

        if(done) {
            this.close();
        }

    }
}
