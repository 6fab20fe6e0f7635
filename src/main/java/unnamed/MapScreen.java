/*
 * Shows a scrollable map whose points, names, descriptions and connecting paths come from a script
 * call. The player picks a point with keys or by pointer, and choosing an open point changes
 * scene. enter() asks the script for the map data and hands it to loadPoints(), which packs each
 * point's position, icon and animation frame into one long. handleInput() and paint() then read
 * and update that packed data, the shared scroll offsets and the selection. A point counts as open
 * when the player's status flag for its id is set, and that picks its icon, name and description.
 * onHide() frees the loaded icons, images and arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends BaseScreen implements Element {
    /**
     * Holds either a ModelSprite or an Animation, chosen by the point file's extension in
     * loadPoints(); every later cast follows the animated flag.
     */
    private Object pointIcons;
    // per point: x (bits 0-15) | y (16-31) | icon id (32-47) | animation frame (48-62)
    private long[] pointData;
    // per link: first point id (bits 0-7) | second point id (8-15)
    private int[] pathLinks;
    /**
     * Row 0 holds the name shown for an open point and row 1 the name for a closed one, both
     * indexed by point id; in mode 1 only row 0 exists.
     */
    private String[][] pointNames;
    /**
     * Same layout as pointNames: row 0 goes into the info box for an open point, row 1 for a
     * closed one.
     */
    private String[][] pointDescs;
    /**
     * True only when the point file ends in xani; then each point's frame is advanced and stored
     * back into pointData on every paint.
     */
    private boolean animated;
    private int selected = 0; // 선택된 포인트
    /**
     * Id from the player's last status bit, or -1 when there is none; its point gets the blinking
     * label, and entering it clears that bit.
     */
    private int currentId;
    /**
     * Icon id drawn over the selected point; cursorFrame is its running frame when animated.
     */
    private short cursorIcon;
    private short cursorFrame;
    /**
     * 0 draws the point map with icons, labels and the info panel; 1 draws plain squares, dims the
     * screen and scrolls by pendingDir.
     */
    private byte mode;
    /**
     * Set when input type 2 starts a gesture and cleared once a move exceeds 5 pixels between
     * samples, so a type 3 input selects a point only while this is still true.
     */
    private boolean dragging;
    /**
     * Map translation added to every point and to the background; in mode 0 it stays at or below 0
     * and is clamped so the background still covers the 320x180 map area.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Per-paint scroll increments set by centerOnSelected(), applied while scrollSteps counts down
     * from 5.
     */
    private int stepX;
    private int stepY;
    /**
     * Last pointer sample; updated on every move, so each move's delta is taken from the previous
     * sample, not from the start of the gesture.
     */
    private int dragStartX;
    private int dragStartY;
    private Image background;
    private byte scrollSteps;
    /**
     * Direction bit (4, 8, 16 or 32) that mode 1 applies to the offsets on each paint until an
     * input of type 1 clears it.
     */
    private byte pendingDir;
    /**
     * Animation actions for the info panel's corners, in paintUi() order: top-left, top-right,
     * bottom-left, bottom-right.
     */
    private int[] cornerActions = {
        4, 5, 6, 7
    };
    /**
     * Actions for the panel's top, bottom, left and right edges, in that index order.
     */
    private int[] edgeActions = {
        8, 9, 10, 11
    };
    /**
     * Taken from the first action of each array and reused for all four corners and all four
     * edges.
     */
    private int cornerFrame;
    private int edgeFrame;
    private Animation systemAnim;
    private ScreenLayout infoBox;

    public MapScreen(int index) {
        mode = 0;
        setModal(true);
        // Loaded once here; paintUi() draws the panel frame from it and onHide() disposes it.
        systemAnim = Animation.load("I_System.xani");
        cornerFrame = systemAnim.getFrame(cornerActions[0], 0);
        edgeFrame = systemAnim.getFrame(edgeActions[0], 0);
    }

    public final void enter() {
        Game game = Game.getInstance();
        Player player = game.getPlayer();
        // Mode 0 loads the full map; any other mode only loads points and links for the area given
        // by status byte 0.
        if (mode == 0) {
            // With no last status bit, the selection starts at the point whose id is status byte
            // 0.
            currentId = player.getLastStatusBit();
            if (currentId != -1) {
                selected = currentId;
            } else {
                selected = player.getStatusBytes()[0];
            }
            
            // The script closure receives this screen and returns a node whose entries 1, 2 and 3
            // are the point list, the link list and the background image name.
            Closure mapGroup = (Closure) game.getScriptRunner().getGlobals()
                    .get("gameMapGroup");
            DataNode mapNode = (DataNode) game.getScriptRunner().call(mapGroup, this,
                    null, null);
                    
            // The background must exist before loadPoints() runs, because that method clamps the
            // initial scroll against its size.
            background = ResourceArchive.getImage(Values.toStr(mapNode.get(3)));
            loadPoints((DataNode) mapNode.get(1),
                    (DataNode) mapNode.get(2));
                    
            infoBox = new ScreenLayout();
            infoBox.setBackground(0, 0, 34736);
            
            // Open points show description row 0 and closed ones row 1; the same choice is made
            // wherever the selection changes.
            if (player.hasStatusFlag(selected)) {
                infoBox.setText(pointDescs[0][selected], 20, 190, 280, 42);
            } else {
                infoBox.setText(pointDescs[1][selected], 20, 190, 280, 42);
            }
            
            game.setState(0);
            
            Controller controller = game.getController();
            if (game.isLoaded()) {
                controller.setEnabled(true);
            }
            return;
        }
        Closure mapKey = (Closure) game.getScriptRunner().getGlobals()
                .get("gameMap");
        // Status byte 0 is passed boxed as a Long for the script call.
        DataNode mapNode = (DataNode) game.getScriptRunner().call(mapKey,
                new Long(player.getStatusBytes()[0]), null, null);
        loadPoints((DataNode) mapNode.get(1), (DataNode) mapNode.get(2));
    }

    /**
     * Fills pointData, the name and description tables and pathLinks from 1-based script nodes;
     * each point is stored at the index of its own id, so ids must lie in 0..count-1, and a slot
     * with no entry keeps 0.
     */
    private void loadPoints(DataNode pointNodes, DataNode linkNodes) {
    	int count = pointNodes.size();
        if (mode == 0) {
            // In mode 0 the point node also carries the icon file name and the cursor icon id
            // beside its numbered entries.
            String pointFile = Values.toStr(pointNodes.get("point_file"));
            cursorIcon = (short) (Values.toLong(pointNodes
                    .get("selected_id")).longValue() & 0xffff);
            // Only the xani branch sets animated and reads the cursor's first frame.
            if (pointFile.endsWith("xmod")) {
                pointIcons = ModelSprite.load(pointFile);
            } else if (pointFile.endsWith("xani")) {
                pointIcons = Animation.load(pointFile);
                cursorFrame = ((Animation) pointIcons).getFrame(cursorIcon, 0);
                animated = true;
            }
            
            pointData = new long[count];
            pointNames = new String[2][count];
            pointDescs = new String[2][count];
            for (int i = 1; i <= count; i++) {
                DataNode pointEntry = (DataNode) pointNodes.get(i);
                int pointId = (int) Values.toLong(pointEntry.get("id"))
                        .longValue();
                int pointX = (int) Values.toLong(pointEntry.get("x"))
                        .longValue();
                int pointY = (int) Values.toLong(pointEntry.get("y"))
                        .longValue();
                int openId = (int) Values.toLong(pointEntry
                        .get("open_id")).longValue();
                int closeId = (int) Values.toLong(pointEntry
                        .get("close_id")).longValue();
                DataNode nameNode = (DataNode) pointEntry.get("name");
                DataNode descNode = (DataNode) pointEntry.get("desc");
                
                long iconId;
                Player player = Game.getInstance().getPlayer();
                // A point whose status flag is set gets its open icon, otherwise its closed icon;
                // the choice is made here and not rechecked while the screen is shown.
                if (player != null && player.hasStatusFlag(pointId)) {
                    iconId = openId;
                } else {
                    iconId = closeId;
                }
                
                long frame = 0L;
                // Animated points start at the first frame of their icon's action; static ones
                // keep frame 0.
                if (animated) {
                    frame = ((Animation) pointIcons).getFrame((int) iconId, 0);
                }
                
                // Packs x, y, icon and frame into one long; for example x=100, y=50, icon 3, frame
                // 0 gives 0x0000000300320064. Readers take the fields back out with shifts and
                // 16-bit masks, and the frame gets 15 bits so bit 63 stays clear.
                long packed = (pointX & 0xffff) 
                	            | (pointY << 16 & ~0xffff) 
                	            | (iconId << 32 & 0xffff00000000L) 
                	            | (frame << 48 & 0x7fff000000000000L);
                
                pointData[pointId] = packed;
                
                // Entry k+1 of the name node goes to row k, so the first name is the open one and
                // the second the closed one.
                int nameCount = nameNode.size();
                for (int k = 0; k < nameCount; k++) {
                    pointNames[k][pointId] = Values.toStr(nameNode.get(k + 1));
                }
                
                int descCount = descNode.size();
                for (int k = 0; k < descCount; k++) {
                    pointDescs[k][pointId] = Values.toStr(descNode.get(k + 1));
                }
                
                // scroll so that the selected point is visible
                if (selected == pointId && (pointX > 320 || pointY > 180)) {
                    // Centres the point at (160,120), keeps the offset at or below 0, then keeps
                    // the background's right and bottom edges out of the map area; for example
                    // x=400 with a 500-pixel-wide background gives -240, then 320-500 = -180,
                    // leaving the point at screen x 220.
                    offsetX = 160 - pointX;
                    offsetX = offsetX > 0 ? 0 : offsetX;
                    offsetY = 120 - pointY;
                    offsetY = offsetY > 0 ? 0 : offsetY;
                    
                    if (background != null) {
                        if (320 > (offsetX + background.getWidth())) {
                            offsetX = 320 - background.getWidth();
                        }
                        if (180 > (offsetY + background.getHeight())) {
                            offsetY = 180 - background.getHeight();
                        }
                    }
                }
            }
        } else {
            pointData = new long[count];
            // Mode 1 keeps one name per point and no descriptions.
            pointNames = new String[1][count];
            DataNode pointEntry;
            
            Game game = Game.getInstance();
            Player player = game.getPlayer();
            for (int i = 1; i <= count; i++) {
                pointEntry = (DataNode) pointNodes.get(i);
                
                int id = (int) Values.toLong(pointEntry.get("id")).longValue();
                String name = Values.toStr(pointEntry.get("name"));
                int x = (int) Values.toLong(pointEntry.get("x")).longValue();
                int y = (int) Values.toLong(pointEntry.get("y")).longValue();
                
                long packed = (x & 0xffff) | (y << 16 & ~0xffff);
                pointData[id] = packed;
                
                pointNames[0][id] = name;
                
                // Status byte 1 picks the point to centre on, and this offset is not clamped.
                if (player != null && player.getStatusBytes()[1] == id) {
                    offsetX = 160 - x;
                    offsetY = 120 - y;
                }
            }
        }
        
        int linkCount = linkNodes.size();
        pathLinks = new int[linkCount];
        for (int i = 1; i <= linkCount; i++) {
            DataNode linkEntry = (DataNode) linkNodes.get(i);
            // Each link's ids are masked to 8 bits, so links can only join points 0 to 255.
            int firstId = (int) (Values.toLong(linkEntry.get(1))
                    .longValue() & 255);
            int secondId = (int) (Values.toLong(linkEntry.get(2))
                    .longValue() & 255);
                    
            // First id in bits 0-7, second in bits 8-15; paint() unpacks them the same way.
            pathLinks[i - 1] = (firstId & 0xff) | (secondId << 8); 
        }
    }

    /**
     * For input types 2, 3 and 4, key holds x in its high 16 bits and y in its low 16 bits. After
     * that handling, key still goes through the switch below.
     */
    public final void handleInput(int key, int type) {
        // Type 1 only stops the scroll held by pendingDir.
        if (type == 1) {
            pendingDir = 0;
            return;
        }
        
        Game game = Game.getInstance();
        if (type == 2) {
            dragStartX = (key >> 16) & 0xffff;
            dragStartY = key & 0xffff;
            dragging = true;
        } else if (type == 4) {
            int dx = ((key >> 16) & 0xffff) - dragStartX;
            int dy = (key & 0xffff) - dragStartY;
            // A move of more than 5 pixels in one sample turns the gesture into a drag, so the
            // following type 3 input selects nothing.
            if (dragging && (Math.abs(dx) > 5 || Math.abs(dy) > 5)) {
                dragging = false;
            }
            
            // The map follows the pointer by the same delta and is clamped as in loadPoints().
            offsetX += dx;
            offsetX = offsetX > 0 ? 0 : offsetX;

            offsetY += dy;
            offsetY = offsetY > 0 ? 0 : offsetY;
            
            dragStartX = (key >> 16) & 0xffff;
            dragStartY = key & 0xffff;
            
            if (background != null) {
                if (320 > offsetX + background.getWidth()) {
                    offsetX = 320 - background.getWidth();
                }
                if (180 > offsetY + background.getHeight()) {
                    offsetY = 180 - background.getHeight();
                }
            }
        } else if (type == 3) {
            // A type 3 input after a drag ends here without selecting a point or handling a key.
            if (!dragging) {
                return;
            }
            
            int px = (key >> 16) & 0xffff;
            int py = key & 0xffff;
            
            for (int i = 0; i < pointData.length; i++) {
                int pointX = (int)(pointData[i] & 0xffffL) + offsetX;
                int pointY = (int)((pointData[i] >> 16) & 0xffffL) + offsetY;
                
                // A point is hit when the pointer is within 16 pixels horizontally and 32
                // vertically of its on-screen position; the lowest hit id wins.
                if ((Math.abs(px - pointX) <= 16)
                        && (Math.abs(py - pointY) <= 32)) {
                    Player player = Game.getInstance().getPlayer();
                    
                    // tapping the already selected, open point acts as select key
                    if ((selected == i) && player.hasStatusFlag(i)) {
                        // 53 is handled as the select key below, so this point is entered as if
                        // that key had been pressed.
                        key = 53;
                        break;
                    }
                    
                    selected = i;
                    if (player != null && player.hasStatusFlag(selected)) {
                        infoBox.setText(pointDescs[0][selected], 20, 190, 280, 42);	
                        break;
                    }
                    infoBox.setText(pointDescs[1][selected], 20, 190, 280, 42);
                    break;
                }
            }
        }
        
        switch (key) {
        case 2:
        // Selecting an open point changes scene with its id in the high 16 bits, e.g. id 3 gives
        // 0x30000; a closed point does nothing.
        case 53: {
            Player player = game.getPlayer();
            if ((player != null) && (player.hasStatusFlag(selected))) {
                game.changeScene(selected << 16);
                if (selected == currentId) {
                    // Entering the current location also clears the player's last status bit.
                    player.clearLastStatusBit(-1);
                    return;
                }
            }
            break;
        }
        case 3:
        case 52:
        	// In mode 0 a direction key moves the selection and may start a smooth scroll; in mode
        	// 1 it only sets pendingDir for paint().
        	if (mode == 0) {
        		moveSelection((byte) 4);
        		centerOnSelected();
        		return;
        	}
        	pendingDir = 4;
        	return;
        case 4:
        case 56:
        	if (mode == 0) {
        		moveSelection((byte) 8);
        		centerOnSelected();
        		return;
        	}
        	pendingDir = 8;
        	return;
        case 5:
        case 50:
        	if (mode == 0) {
        		moveSelection((byte) 16);
        		centerOnSelected();
        		return;
        	}
        	pendingDir = 16;
        	return;
        case 6:
        case 54:
        	if (mode == 0) {
        		moveSelection((byte) 32);
        		centerOnSelected();
        		return;
        	}
        	pendingDir = 32;
        	break;
        default:
        	break;
        }
    }

    private void moveSelection(byte dir) {
    	// Bits 4 and 16 (mask 0x14) step to the next id, and 8 and 32 step to the previous one,
    	// wrapping at both ends of pointData.
    	if ((dir & 0x14) != 0) {
    		selected++;
    		if (selected >= pointData.length) {
    			selected = 0;
    		}
    	} else {
    		selected--;
    		if (selected < 0) {
    			selected = pointData.length - 1;
    		}
		}
    	
    	Player player = Game.getInstance().getPlayer();
    	if ((player != null) && (player.hasStatusFlag(selected))) {
    		infoBox.setText(pointDescs[0][selected], 20, 190, 280, 42);
    		return;
    	}
    	infoBox.setText(pointDescs[1][selected], 20, 190, 280, 42);
    }
    
	// starts a smooth scroll when the selected point is near the edge of the view
	private void centerOnSelected() {
		int px = (int) (pointData[selected] & 0xffffL);
		int py = (int) (pointData[selected] >> 16 & 0xffffL);
		
		// Scrolls only when the point's screen x is at most 32 or at least 288, or its screen y is
		// at most 32 or at least 180; the target is computed as in loadPoints().
		if ((px + offsetX <= 32) || px + offsetX >= 288
				|| py + offsetY <= 32 || py + offsetY >= 180) {
			int tx = 160 - px;
			tx = (tx <= 0) ? tx : 0;

			int ty = 120 - py;
			ty = (ty <= 0) ? ty : 0;

			if (background != null) {
				if (320 > tx + background.getWidth()) {
					tx = (320 - background.getWidth());
				}
				if (180 > ty + background.getHeight()) {
					ty = (180 - background.getHeight());
				}
			}
			// The distance is split into five integer steps and any remainder is dropped: going
			// from 0 toward -183 uses a step of -36, so the scroll stops at -180.
			scrollSteps = 5;
			stepX = (tx - offsetX) / scrollSteps;
			stepY = (ty - offsetY) / scrollSteps;
		}
	}

    public final void paint(Graphics2 painter) {
        if (mode == 1) {
            // Mode 1 shifts the map by 10240 pixels per paint in the held direction, without
            // clamping, then dims the whole 320x240 screen.
            switch (pendingDir) {
                case 0x04:
                    offsetX += 10240;
                    break;
                case 0x08:
                    offsetX -= 10240;
                    break;
                case 0x10:
                    offsetY += 10240;
                    break;
                case 0x20:
                    offsetY -= 10240;
                    break;
                default:
                    break;
            }
            painter.fillAlphaRect(0, 0, 320, 240, 1188419, 70);
        } else {
            // Advances one step per paint of the smooth scroll started by centerOnSelected().
            if (scrollSteps > 0) {
                offsetX += stepX;
                offsetY += stepY;
                scrollSteps--;
            }
            
            if (background != null) {
                painter.drawImage(background, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Path lines are drawn after the background and the parent's content but before the point
        // icons, so icons cover the line ends.
        super.paint(painter);
        for (int i = 0; i < pathLinks.length; i++) {
            short firstId = ((short) (pathLinks[i] & 0xff));
            short secondId = ((short) (pathLinks[i] >> 8 & 0xff));

            int x1 = (int)(pointData[firstId] & 0xffffL);
            int y1 = (int)(pointData[firstId] >> 16 & 0xffffL);
            
            int x2 = (int)(pointData[secondId] & 0xffffL);
            int y2 = (int)(pointData[secondId] >> 16 & 0xffffL);
            
            MathUtil.drawLine(painter, x1 + offsetX, y1 + offsetY,
            		x2 + offsetX, y2 + offsetY, 7374768, 3);
        }
        
        if (mode == 0) {
    		int px = 0;
    		int py = 0;
    		
    		// Records the selected point's screen position so the cursor can be drawn after all
    		// icons, on top of them; with no points it stays at (0,0).
    		for (int i = 0; i < pointData.length; i++) {
    			int x = (int) (pointData[i] & 0xffffL) + offsetX;
    			int y = (int) ((pointData[i] >> 16) & 0xffffL) + offsetY;
    			long iconId = (int)((pointData[i] >> 32) & 0xffffL);
    			long frame = (int)((pointData[i] >> 48) & 0x7fffL);
    			
    			if (animated) {
    				long nextFrame = ((Animation)pointIcons).nextFrame((int)iconId, (int)frame);
    				((Animation)pointIcons).draw(painter, x, y, (int)iconId, (int)nextFrame, 0, false);
    				// Clears only bits 48-62 and writes the next frame there, keeping the position
    				// and icon bits.
    				pointData[i] &= 0x8000ffffffffffffL;
    				pointData[i] |= nextFrame << 48 & 0x7fff000000000000L;
    			} else {
    				((ModelSprite)pointIcons).draw(painter, x, y, (int)iconId, 3);
    			}
    			
    			if (i == selected) {
    				px = x;
    				py = y;
    			}
    			
    			if (currentId == i) {
    				String label;
    				// blink the current location label
    				if (Game.getTime() % 8 < 4) {
    					label = "\\c000033ff6600" + Game.getText(167) + pointNames[0][i];
    				} else {
    					label = "\\c00003333ff00" + Game.getText(167) + pointNames[0][i];
    				}
    				
    				// Labels sit one text line above their point.
    				ScreenLayout.drawText(painter, label, x, y - ScreenLayout.lineHeight, 0L, 1);	
    			} else {
    				// Other points show name row 0 when open and row 1 when closed.
    				if (Game.getInstance().getPlayer().hasStatusFlag(i)) {
    					ScreenLayout.drawText(painter, pointNames[0][i], x, y - ScreenLayout.lineHeight, 0L, 1);	
    				} else {
    					ScreenLayout.drawText(painter, pointNames[1][i], x, y - ScreenLayout.lineHeight, 0L, 1);	
					}
    			}
			}
    		
    		if (animated) {
    			cursorFrame = (((Animation)pointIcons).nextFrame(cursorIcon, cursorFrame));
    			((Animation)pointIcons).draw(painter, px, py, cursorIcon, cursorFrame, 0, false);
    		} else {
    			((ModelSprite)pointIcons).draw(painter, px, py, cursorIcon, 3);
    		}
    		
		} else {
			for (int i = 0; i < pointData.length; i++) {
				// Mode 1 draws each point as a 24x24 square centred on its position.
				int x = (int) (pointData[i] & 0xffffL) + offsetX - 12;
				int y = (int) (pointData[i] >> 0x10 & 0xffffL) + offsetY - 12;
				
				painter.setColor(12632256);
				painter.fillRect(x, y, 24, 24);
				
				painter.setColor(15897600);
				painter.drawRect(x, y, 24, 24);
			}
    	}
		
        // The info panel is drawn last and only in mode 0, so it covers the bottom 60 pixels of
        // the map.
        if (mode == 0) {
			paintUi(painter);
        }
    }

	/**
	 * Fills the 320x60 panel from y 180 to 240, then tiles its frame.
	 */
	private void paintUi(Graphics2 painter) {
		painter.setColor(7751180);
		painter.fillRect(0, 180, 320, 60);
		
		for (int i = 0; i < 38; i++) {
			// i + 1 << 3 parses as (i + 1) << 3, giving x = 8, 16, ... 304 for the top and bottom
			// edge tiles.
			systemAnim.draw(painter, i + 1 << 3, 180, edgeActions[0], edgeFrame, 0, false);
			systemAnim.draw(painter, i + 1 << 3, 240, edgeActions[1], edgeFrame, 0, false);
		}
		
		systemAnim.draw(painter, 304, 180, edgeActions[0], edgeFrame, 0, false);
		systemAnim.draw(painter, 304, 240, edgeActions[1], edgeFrame, 0, false);
		
		for (int i = 0; i < 5; i++) {
			// Side edge tiles sit at y = 188 to 220 in 8-pixel steps, plus one at 224.
			systemAnim.draw(painter, 0, 180 + (i + 1 << 3), edgeActions[2], edgeFrame, 0, false);
			systemAnim.draw(painter, 320, 180 + (i + 1 << 3), edgeActions[3], edgeFrame, 0, false);
		}
		
		systemAnim.draw(painter, 0, 224, edgeActions[2], edgeFrame, 0, false);
		systemAnim.draw(painter, 320, 224, edgeActions[3], edgeFrame, 0, false);
		
		// Corners are drawn after the edges so they cover the edge tiles' ends.
		systemAnim.draw(painter, 0, 180, cornerActions[0], this.cornerFrame, 0, false);
		systemAnim.draw(painter, 320, 180, cornerActions[1], this.cornerFrame, 0, false);
		
		systemAnim.draw(painter, 0, 240, cornerActions[2], this.cornerFrame, 0, false);
		systemAnim.draw(painter, 320, 240, cornerActions[3], this.cornerFrame, 0, false);
		
		if (infoBox != null) {
			infoBox.paint(painter);
		}
	}
    
    /**
     * Disposes the icons as the type they were loaded as, removes the background from the resource
     * archive, drops the arrays and then calls release(); afterwards the point arrays are null.
     */
    public final void onHide() {
        if (pointIcons != null) {
            if (animated) {
                ((Animation) pointIcons).dispose();
            } else {
                ((ModelSprite) pointIcons).dispose();
            }

            pointIcons = null;
        }

        if (pointNames != null) {
            for (int i = 0; i < pointNames.length; i++) {
                pointNames[i] = null;
            }
            pointNames = null;
        }

        if (pointDescs != null) {
            for (int i = 0; i < pointDescs.length; i++) {
                pointDescs[i] = null;
            }
            pointDescs = null;
        }

        if (systemAnim != null) {
            systemAnim.dispose();
            systemAnim = null;
        }

        if (background != null) {
            ResourceArchive.removeImage(background);
            background = null;
        }

        pathLinks = null;
        pointData = null;
        release();
    }
    
}
