/*
 * Runs a full-screen game in which a sheep climbs rows 0 to 9 (the step field): it dodges cars in
 * three road lanes, then rides rows of boxes across a river to one of three goal slots at the top.
 * Two threads share the canvas fields directly. The game thread in run loads images, then on each
 * tick moves every lane, repaints and counts the timer down. EventThread, every 150 ms, plays the
 * stage announcement, spawns objects, places and removes wolves in the goals, resets the sheep
 * after a goal and calls loseLife once hit is set. keyPressed moves the sheep, checkCollision
 * judges the row it stands on, and paint chooses one screen from a fixed order of flags.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SheepRoadCanvas extends FullCanvas implements Runnable {

    /**
     * Raw key codes compared with keyPressed's keyCode; the four directions share their switch
     * cases with keypad keys 2, 4, 6 and 8.
     */
    private static final int LEFT  = -3;
    private static final int RIGHT = -4;
    private static final int UP    = -1;
    private static final int DOWN  = -2;
    private static final int FIRE  = -5;
    private static final int SOFT_LEFT  = -6;
    private static final int SOFT_RIGHT = -7;

    /**
     * Chooses the river scene over the road scene in paint; it is set when step reaches 5 and
     * cleared when the sheep steps back to 4 or is reset.
     */
    private boolean riverShowing = false;
    /**
     * Both the game loop and EventThread loop while this is true; releaseImages clears it, which
     * ends both threads.
     */
    private boolean running = true;
    /**
     * True until run has finished loadImages; meanwhile paint shows only the progress bar and
     * EventThread idles.
     */
    private boolean loading = true;
    private int loadProgress = 0;
    private Thread gameThread = null;

    /**
     * Time of the last accepted in-game key, used to drop presses less than 50 ms apart.
     */
    private long lastKeyTime = 0;
    private boolean confirmingExit = false;
    private boolean pausedGame = false;
    private boolean gameOver = false;
    private boolean levelUp = false;
    private int reserved = 0;
    /**
     * Stage announcement counter: EventThread counts it from 1 up to 6 and then sets it to 0, and
     * keys are ignored while it is above 0. The value 10 set in the constructor is never advanced
     * by EventThread and shows no message.
     */
    private int startPhase = 0;

    private int score = 0;
    private int level = 0;
    private int lives = 3;
    /**
     * Counts down by the current tick delay on each game tick, so 60000 lasts about 60 s of ticks;
     * reaching 0 costs a life.
     */
    private int timeLeft = 60000;

    /**
     * Highest step reached on this crossing; a row earns points only when step first passes it.
     */
    private int maxStage = 0;
    /**
     * Goal slot states: 0 empty, 1 filled by the sheep, 2 a wolf placed by EventThread.
     */
    private int[] slotStates = new int[3];
    /**
     * Set when the sheep is run over, falls into the river or misses a goal; EventThread's next
     * pass turns it into a loseLife call.
     */
    private boolean hit = false;

    /**
     * Screen y of the sheep for each step: steps 0 to 4 are road rows, step 5 is the river bank
     * and steps 6 to 8 ride the box lanes.
     */
    private int[] rowY = {108, 87, 61, 34, 5, 109, 81, 58, 35, 6};
    // [lane][slot][0] = x position, [lane][slot][1] = size/type (0 = empty)
    private int[][][] objects = new int[6][5][2];
    /**
     * Tick length in ms for each level, also subtracted from timeLeft each tick; levels past the
     * end use the last entry, 15.
     */
    private int[] delays = {150, 120, 100, 80, 60, 50, 25, 15};

    /**
     * Left edge of the sheep sprite. Values such as 900 or -900 push it far outside both the
     * 128-pixel scene and the timer's window.
     */
    private int playerX = 53;
    /**
     * Row index into rowY. 0 is the start, 9 means a goal was entered, and both it and maxStage
     * are reset after a crossing or a lost life.
     */
    private int step = 0;
    /**
     * Sheep animation frame: 1 shows the second frame of the strip after a road death and blocks
     * movement keys until loseLife resets it.
     */
    private int busy = 0;

    private Random random = new Random();

    private Image roadBottom = null;
    private Image roadMid = null;
    private Image roadBackground = null;
    private Image laneLine = null;
    private Image carImage = null;
    private Image sheepImage = null;
    private Image boxImage = null;
    private Image heartImage = null;
    private Image digitImage = null;
    private Image wolfImage = null;

    /**
     * drawCar alternates between the two car sheets on each game tick, using the parity of
     * frameCount.
     */
    private Image carImageAlt = null;
    private int frameCount = 0;

    /**
     * Loads each sprite, then bumps loadProgress and forces a repaint so the progress bar
     * advances. Any failure drops the remaining loads silently and leaves those images null.
     */
    private void loadImages() {
        try {
            roadBottom = Image.createImage("/road1.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            roadMid = Image.createImage("/road2.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            roadBackground = Image.createImage("/road3.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            laneLine = Image.createImage("/line.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            // Steps that load no image still bump the counter, so it reaches exactly the 11 that
            // paint passes to Flag.drawProgress.
            loadProgress++;
            repaint();
            serviceRepaints();

            carImage = Image.createImage("/car.png");
            carImageAlt = Image.createImage("/car2.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            sheepImage = Image.createImage("/sheep.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            boxImage = Image.createImage("/box.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            heartImage = Image.createImage("/heart.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            digitImage = Image.createImage("/number.png");
            wolfImage = Image.createImage("/wolf.png");
            loadProgress++;
            repaint();
            serviceRepaints();

            loadProgress++;
            repaint();
            serviceRepaints();
        } catch (Exception e) {}
    }

    /**
     * Stops both thread loops and drops the images and lane arrays before the canvas is replaced
     * by another screen.
     */
    private void releaseImages() {
        running = false;
        roadBottom = null;
        roadMid = null;
        roadBackground = null;
        laneLine = null;
        carImage = null;
        sheepImage = null;
        boxImage = null;
        heartImage = null;
        digitImage = null;
        carImageAlt = null;
        objects = null;
        System.gc();
    }

    /**
     * Resets goals, sheep position and timer for a level. Level 0 sets 3 lives; each later level
     * adds one life up to 6, and a player already at 6 gets 1500 points instead. Lane objects from
     * the previous level are kept.
     */
    public void startLevel(int newLevel) {
        if (newLevel == 0) {
            lives = 3;
        } else if (lives < 6) {
            lives++;
        } else {
            score += 1500;
        }
        slotStates[0] = 0;
        slotStates[1] = 0;
        slotStates[2] = 0;
        level = newLevel;
        riverShowing = false;
        playerX = 53;
        step = 0;
        maxStage = 0;
        busy = 0;
        timeLeft = 60000;
        // Six spawn passes before play. Box lanes fill at once wherever their entry is clear,
        // while car lanes get six random chances to appear.
        spawnObjects();
        spawnObjects();
        spawnObjects();
        spawnObjects();
        spawnObjects();
        spawnObjects();
        // Starts the announcement sequence that EventThread steps through, which also keeps keys
        // blocked until it reaches 0.
        startPhase = 1;
    }

    /**
     * startPhase is set to 10 first so that keys stay blocked and EventThread does not advance the
     * announcement before startLevel sets it to 1. The game thread starts loading images while the
     * level is being set up.
     */
    public SheepRoadCanvas() {
        startPhase = 10;
        gameThread = new Thread(this);
        gameThread.start();
        (new EventThread(this)).start();
        startLevel(0);
    }

    public void drawLives(Graphics g) {
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < lives; i++) {
            g.drawImage(heartImage, 1 + 10 * i, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the seconds right to left from x = 120, one 5-pixel glyph per digit, clipping each one
     * out of a digit strip that holds 1 to 9 and then 0. For 45000: rem 45, digit 5 uses glyph 4
     * drawn at 100, then digit 4 at x = 114 uses glyph 3 drawn at 99.
     */
    public void drawTimer(Graphics g) {
        if (timeLeft != 0) {
            int rem = timeLeft / 1000;
            String str = rem + "";
            int digit = rem % 10;
            rem /= 10;
            for (int i = 0; i < str.length(); i++) {
                g.setClip(120 - 6 * i, 122, 5, 5);
                g.drawImage(digitImage, 120 - 6 * i - (digit == 0 ? 9 : digit - 1) * 5, 122, Graphics.TOP | Graphics.LEFT);
                digit = rem % 10;
                rem /= 10;
            }
            return;
        }
        // At exactly 0 it draws the single 0 glyph, index 9: 120 - 9 * 5 = 75.
        g.setClip(120, 122, 5, 5);
        g.drawImage(digitImage, 75, 122, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the score with the same right-to-left digit strip logic as drawTimer, on the top row;
     * a score of 0 draws one 0 glyph.
     */
    public void drawScore(Graphics g) {
        if (score != 0) {
            String str = score + "";
            int rem = score;
            int digit = rem % 10;
            rem /= 10;
            for (int i = 0; i < str.length(); i++) {
                g.setClip(120 - 6 * i, 1, 5, 5);
                g.drawImage(digitImage, 120 - 6 * i - (digit == 0 ? 9 : digit - 1) * 5, 1, Graphics.TOP | Graphics.LEFT);
                digit = rem % 10;
                rem /= 10;
            }
            return;
        }
        g.setClip(120, 1, 5, 5);
        g.drawImage(digitImage, 75, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each goal slot: a sheep for state 1 and, for any other nonzero state, a wolf 6 pixels
     * further right.
     */
    public void drawSlots(Graphics g) {
        if (slotStates[0] == 1) {
            g.setClip(3, 5, 30, 23);
            g.drawImage(sheepImage, 3, 5, Graphics.TOP | Graphics.LEFT);
        } else if (slotStates[0] != 0) {
            g.setClip(9, 5, 30, 23);
            g.drawImage(wolfImage, 9, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (slotStates[1] == 1) {
            g.setClip(52, 5, 30, 23);
            g.drawImage(sheepImage, 52, 5, Graphics.TOP | Graphics.LEFT);
        } else if (slotStates[1] != 0) {
            g.setClip(58, 5, 30, 23);
            g.drawImage(wolfImage, 58, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (slotStates[2] == 1) {
            g.setClip(98, 5, 30, 23);
            g.drawImage(sheepImage, 98, 5, Graphics.TOP | Graphics.LEFT);
        } else if (slotStates[2] != 0) {
            g.setClip(104, 5, 30, 23);
            g.drawImage(wolfImage, 104, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows exactly one screen, checked in this order: loading bar, level-up text, game over, exit
     * prompt, pause banner, then the playing scene. The labels read "Level up", "Game over", "Yes"
     * on the right and "No" on the left under "Exit?", and "Game paused".
     */
    public synchronized void paint(Graphics g) {
        if (loading) {
            Flag.drawProgress(loadProgress, 11, g);
        } else if (levelUp) {
            g.setClip(0, 0, 128, 128);
            g.setColor(255, 0, 0);
            g.drawString("升级了^_^", 30, 30, Graphics.TOP | Graphics.LEFT);
        } else if (gameOver) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 115, 128, 13);
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("游戏结束", 45, 115, Graphics.TOP | Graphics.LEFT);
        } else if (confirmingExit) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0, 0, 0);
            g.fillRect(0, 108, 128, 20);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("是", 115, 116, Graphics.TOP | Graphics.LEFT);
            g.drawString("否", 0, 116, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("退出?", 46, 114, Graphics.TOP | Graphics.LEFT);
        } else if (pausedGame) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 115, 128, 13);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("暂停游戏", 45, 115, Graphics.TOP | Graphics.LEFT);
        } else {
            // In the river scene the sheep is drawn over the boxes; on the road the cars are drawn
            // over the sheep.
            if (riverShowing) {
                drawBackground(g);
                drawBoxes(g);
                drawSlots(g);
                drawSheep(g, playerX, rowY[step], busy);
            } else {
                drawRoad(g);
                drawSheep(g, playerX, rowY[step], busy);
                drawCars(g);
            }
            drawLives(g);
            drawTimer(g);
            drawScore(g);
            if (startPhase > 0) {
                drawStageMessage(g);
            }
        }
    }

    /**
     * Shows "Stage N!" during phases 1 and 2, "Ready!!" during 4 and "Go!!!" during 6, and nothing
     * during 3 and 5. Each phase lasts one EventThread tick.
     */
    public void drawStageMessage(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 0, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (startPhase == 1 || startPhase == 2) {
            g.drawString("关卡" + (level + 1) + "!", 43, 63, Graphics.TOP | Graphics.LEFT);
        } else if (startPhase == 4) {
            g.drawString("准备!!", 43, 63, Graphics.TOP | Graphics.LEFT);
        } else if (startPhase == 6) {
            g.drawString("出发!!!", 43, 63, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Car lanes 0 to 2 sit at y = 90, 63 and 36; lane 1 is drawn facing left. The stored type
     * minus 1 selects the sprite.
     */
    public void drawCars(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            for (int i = 0; i < 5; i++) {
                if (objects[lane][i][1] > 0) {
                    drawCar(g, objects[lane][i][0], 90 - 27 * lane, objects[lane][i][1] - 1, (lane == 1 ? -1 : 1));
                }
            }
        }
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(17, 85, 170);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(roadBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(roadMid, 0, 108, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the road gray between the bottom and top verge images and draws two lane dividers
     * between the three car lanes.
     */
    public void drawRoad(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(17, 85, 170);
        g.fillRect(0, 0, 128, 4);
        g.setColor(136, 136, 136);
        g.fillRect(0, 30, 128, 108);
        g.drawImage(roadBottom, 0, 109, Graphics.TOP | Graphics.LEFT);
        g.drawImage(roadMid, 0, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(laneLine, 0, 58, Graphics.TOP | Graphics.LEFT);
        g.drawImage(laneLine, 0, 85, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Box lanes 3 to 5 sit at y = 82, 59 and 36. Lane 4 uses the first box sprite column and the
     * others the second, and the stored value is the number of boxes.
     */
    public void drawBoxes(Graphics g) {
        for (int lane = 3; lane < 6; lane++) {
            for (int i = 0; i < 5; i++) {
                if (objects[lane][i][1] > 0) {
                    drawBoxRow(g, objects[lane][i][0], 82 - 23 * (lane - 3), (lane == 4 ? 0 : 1), objects[lane][i][1]);
                }
            }
        }
    }

    /**
     * Tiles count boxes 24 pixels apart. The clip limits each box to one 24 by 22 cell, and offset
     * shifts the sheet so that column is shown.
     */
    public void drawBoxRow(Graphics g, int x, int y, int offset, int count) {
        for (int i = 0; i < count; i++) {
            g.setClip(x + i * 24, y, 24, 22);
            g.drawImage(boxImage, x + i * 24 - offset * 24, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Picks one cell from the car sheet. Right-facing small cars use row 0, column carType; type 3
     * is 80 wide and uses row 1. Left-facing small cars use row 2, column 2 - carType, and the
     * large one uses row 3 shifted by 28. Example: a right-facing type 1 car at x = 10 clips 10 to
     * 46 and draws the sheet at -26, so column 1 shows.
     */
    public void drawCar(Graphics g, int x, int y, int carType, int direction) {
        Image carToDraw = null;
        if (frameCount % 2 == 0) {
            carToDraw = carImage;
        } else {
            carToDraw = carImageAlt;
        }
        if (direction > 0) {
            if (carType == 3) {
                g.setClip(x, y, 80, 17);
                g.drawImage(carToDraw, x, y - 17, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x, y, 36, 17);
                g.drawImage(carToDraw, x - carType * 36, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (carType == 3) {
            g.setClip(x, y, 80, 17);
            g.drawImage(carToDraw, x - 28, y - 51, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 36, 17);
            g.drawImage(carToDraw, x - (2 - carType) * 36, y - 34, Graphics.TOP | Graphics.LEFT);
        }
        carToDraw = null;
    }

    /**
     * Shows one 30 by 23 frame of the sheep strip; the frame number shifts the strip left by 30
     * pixels per frame.
     */
    public void drawSheep(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 30, 23);
        g.drawImage(sheepImage, x - frame * 30, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The repaint runs before levelUp is set so the last filled goal is drawn once. The game
     * thread then sees levelUp and starts the next level.
     */
    public void checkSlotsFilled() {
        // A level is done only when all three goals hold a sheep; a wolf (2) never counts.
        if (slotStates[0] == 1 && slotStates[1] == 1 && slotStates[2] == 1) {
            repaint();
            serviceRepaints();
            levelUp = true;
        }
    }

    /**
     * Any key ends a pause. During the exit prompt only the soft keys act. Otherwise movement is
     * handled one row or 12 pixels at a time, each move followed by a repaint and a collision
     * check.
     */
    public void keyPressed(int keyCode) {
        if (pausedGame) {
            pausedGame = false;
            repaint();
            serviceRepaints();
        } else if (confirmingExit) {
            // While confirming, only the soft keys act; the right one leaves the game after
            // releasing images.
            if (keyCode == SOFT_RIGHT) {
                releaseImages();
                Display.getDisplay(Flag.getInstance()).setCurrent(new MainCanvas());
            } else if (keyCode == SOFT_LEFT) {
                confirmingExit = false;
                repaint();
                serviceRepaints();
            }
        } else if (hit || startPhase > 0 || step == 9) {
        } else {
            // Presses less than 50 ms after the last accepted one are dropped.
            if (System.currentTimeMillis() - lastKeyTime < 50L) {
                return;
            }
            lastKeyTime = System.currentTimeMillis();
            switch (keyCode) {
                case SOFT_RIGHT:
                    pausedGame = true;
                    repaint();
                    serviceRepaints();
                    break;
                case SOFT_LEFT:
                    confirmingExit = true;
                    repaint();
                    serviceRepaints();
                    break;
                case LEFT:
                case Canvas.KEY_NUM4:
                    // On the road, x is bounded only by checking before the move: from 53 the
                    // sheep goes 41, 29, 17, 5, -7 and then stops. On the river there is no bound,
                    // because isOnPlatform handles drifting off screen.
                    if (busy != 0) return;
                    if (step > 5) {
                        playerX -= 12;
                    } else if (playerX > 0) {
                        playerX -= 12;
                    }
                    repaint();
                    serviceRepaints();
                    checkCollision();
                    break;
                case RIGHT:
                case Canvas.KEY_NUM6:
                    if (busy != 0) return;
                    if (step > 5) {
                        playerX += 12;
                    } else if (playerX < 100) {
                        playerX += 12;
                    }
                    repaint();
                    serviceRepaints();
                    checkCollision();
                    break;
                case DOWN:
                case Canvas.KEY_NUM8:
                    if (busy != 0) return;
                    // Step 0 does not go lower. Stepping down from 5 to 4 returns to the road
                    // scene.
                    if (step > 0) {
                        if (step == 5) {
                            step = 4;
                            riverShowing = false;
                        } else {
                            step--;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    checkCollision();
                    break;
                case UP:
                case Canvas.KEY_NUM2:
                    if (busy != 0) return;
                    // Entering from step 8 needs x within one of three 22-pixel windows whose slot
                    // is still 0, so a slot holding a sheep or a wolf counts as a miss.
                    if (step == 8) {
                        SoundManager.getInstance().play(2, 1);
                        if (playerX >= -9 && playerX <= 13 && slotStates[0] == 0) {
                            slotStates[0] = 1;
                            score += 1000;
                            // Parks the sheep off screen at step 9, which also stops the timer,
                            // until EventThread resets it to the start.
                            playerX = 900;
                            step++;
                            timeLeft = 60000;
                            checkSlotsFilled();
                        } else if (playerX >= 39 && playerX <= 61 && slotStates[1] == 0) {
                            slotStates[1] = 1;
                            score += 1000;
                            playerX = 900;
                            step++;
                            timeLeft = 60000;
                            checkSlotsFilled();
                        } else if (playerX >= 86 && playerX <= 108 && slotStates[2] == 0) {
                            slotStates[2] = 1;
                            score += 1000;
                            playerX = 900;
                            step++;
                            timeLeft = 60000;
                            checkSlotsFilled();
                        } else {
                            step++;
                            // step rises by one at a time, so a new row always equals maxStage + 1
                            // and earns 30 points. The one exception is the move from 4 to the
                            // river bank at 5, which earns nothing.
                            if (step > maxStage) {
                                if (maxStage != 4) {
                                    score += 30;
                                }
                                maxStage = step;
                            }
                            hit = true;
                        }
                    } else {
                        SoundManager.getInstance().play(2, 1);
                        step++;
                        if (step > maxStage) {
                            if (maxStage != 4) {
                                score += 30;
                            }
                            maxStage = step;
                        }
                        if (step == 5) {
                            riverShowing = true;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    checkCollision();
                    break;
            }
        }
    }

    /**
     * Rows 0, 4, 5 and 9 are always safe. Road rows 1 to 3 test car lanes 0 to 2, and river rows 6
     * to 8 require standing on box lanes 3 to 5.
     */
    public void checkCollision() {
        if (step == 0 || step == 4 || step == 5 || step == 9) {
            return;
        }
        if (step > 5) {
            if (!isOnPlatform(step - 3)) {
                hit = true;
            }
        } else if (step < 4) {
            if (isLaneBlocked(step - 1)) {
                hit = true;
            }
        }
    }

    /**
     * Treats the sheep as spanning playerX + 9 to playerX + 19 and tests it against each car's
     * width: 80 for stored type 4, otherwise 36. At playerX 53 the span is 62 to 72, so a car at x
     * = 40 hits (72 > 40 and 62 < 76), but one at x = 72 does not.
     */
    public boolean isLaneBlocked(int laneIndex) {
        for (int i = 0; i < 5; i++) {
            if (objects[laneIndex][i][1] > 0
                    && playerX + 21 - 2 > objects[laneIndex][i][0]
                    && playerX + 7 + 2 < objects[laneIndex][i][0] + (objects[laneIndex][i][1] == 4 ? 80 : 36)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sheep must be on screen (-15 < x < 121) and its span x + 12 to x + 16 must overlap the
     * box row, which is 24 pixels per box. For three boxes at x = 20 (20 to 92): x = 53 gives 69 >
     * 20 and 65 < 92, so it stands; x = 85 gives 97, which is not below 92, so it falls.
     */
    public boolean isOnPlatform(int laneIndex) {
        for (int i = 0; i < 5; i++) {
            if (objects[laneIndex][i][1] > 0
                    && playerX > -15
                    && playerX < 121
                    && playerX + 21 - 5 > objects[laneIndex][i][0]
                    && playerX + 7 + 5 < objects[laneIndex][i][0] + 24 * objects[laneIndex][i][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the images once, then loops until running is cleared. Each tick handles a pending
     * level-up, otherwise moves objects and repaints unless paused, over or asking to exit, then
     * counts the timer down and sleeps.
     */
    public void run() {
        if (loading) {
            loadImages();
            loading = false;
            repaint();
            serviceRepaints();
        }

        while (running) {
            // Shows the level-up screen, sets up the next level, holds it for 500 ms, and only
            // then clears the flag so EventThread resumes.
            if (levelUp) {
                repaint();
                serviceRepaints();
                startLevel(level + 1);
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                levelUp = false;
            } else if (!pausedGame && !gameOver && !confirmingExit) {
                moveObjects();
                repaint();
                serviceRepaints();
            }

            try {
                if (!pausedGame && !gameOver && !confirmingExit && !levelUp) {
                    // The timer runs only while the sheep is in play; the off-screen positions 900
                    // and -900 used for goals and river deaths pause it.
                    if (playerX >= -10 && playerX <= 200) {
                        timeLeft -= (level >= delays.length) ? delays[delays.length - 1] : delays[level];
                        if (timeLeft <= 0) {
                            loseLife();
                        }
                    }
                }
                // Tick length follows the level. Level 0 sleeps 150 ms, so 60000 lasts 400 ticks.
                Thread.sleep((level >= delays.length) ? delays[delays.length - 1] : delays[level]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves every object by its lane speed, with lanes 1 and 4 going left, and clears those that
     * have left the screen. It then carries a sheep riding rows 6 to 8 along with its lane and
     * rechecks the collision.
     */
    public void moveObjects() {
        int[] speeds = {3, 6, 4, 3, 6, 4};

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                if (objects[i][j][1] > 0) {
                    if (i != 1 && i != 4) {
                        objects[i][j][0] += speeds[i];
                    } else {
                        objects[i][j][0] -= speeds[i];
                    }
                }
                removeOffscreen(i, j);
            }
        }

        frameCount++;

        // The ride is clamped so the sheep stays on screen: its right edge at 128 (x = 107) on
        // rows 6 and 8, and its left edge at 0 (x = -7) on row 7.
        if (step == 6) {
            if (playerX + speeds[3] + 21 > 128) {
                playerX = 107;
            } else {
                playerX += speeds[3];
            }
        } else if (step == 7) {
            if (playerX - speeds[4] + 7 <= 0) {
                playerX = -7;
            } else {
                playerX -= speeds[4];
            }
        } else if (step == 8) {
            if (playerX + speeds[5] + 21 > 128) {
                playerX = 107;
            } else {
                playerX += speeds[5];
            }
        }

        checkCollision();
    }

    /**
     * Frees a slot by setting its size to 0 once the object has passed the far edge for its
     * direction. Right-moving lanes free at x > 128, lane 1 at -80 or -36 depending on the stored
     * type, and lane 4 at -72, the width of three boxes.
     */
    public void removeOffscreen(int laneIndex, int objectIndex) {
        switch (laneIndex) {
            case 0:
                if (objects[0][objectIndex][0] > 128) {
                    objects[0][objectIndex][1] = 0;
                }
                break;
            case 1:
                if (objects[1][objectIndex][1] == 3) {
                    if (objects[laneIndex][objectIndex][0] < -80) {
                        objects[laneIndex][objectIndex][1] = 0;
                    }
                } else if (objects[laneIndex][objectIndex][0] < -36) {
                    objects[laneIndex][objectIndex][1] = 0;
                }
                break;
            case 2:
                if (objects[laneIndex][objectIndex][0] > 128) {
                    objects[laneIndex][objectIndex][1] = 0;
                }
                break;
            case 3:
                if (objects[laneIndex][objectIndex][0] > 128) {
                    objects[laneIndex][objectIndex][1] = 0;
                }
                break;
            case 4:
                if (objects[laneIndex][objectIndex][0] < -72) {
                    objects[laneIndex][objectIndex][1] = 0;
                }
                break;
            case 5:
                if (objects[laneIndex][objectIndex][0] > 128) {
                    objects[laneIndex][objectIndex][1] = 0;
                }
                break;
        }
    }

    /**
     * Tries to add one object per lane at its entry edge, but only when no existing object is
     * still near that edge. Car lanes spawn on random draws of about 1 in 20, 30 and 40. Box lanes
     * spawn at once when their entry region is empty, otherwise on a random draw with a smaller
     * clear gap.
     */
    public void spawnObjects() {
        int freeSlot = 1;

        // 第 0 车道（左向右）
        if (random.nextInt() % 20 == 0) {
            for (int i = 0; i < 5; i++) {
                if (objects[0][i][0] < 10 && objects[0][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                // nextInt may be negative, so the remainder lies in -2 to 2; adding 3 and taking %
                // 3 again maps it to 0 to 2, for example -2 to 1.
                spawnObject(0, (random.nextInt() % 3 + 3) % 3, 1);
            }
        }

        // 第 1 车道（右向左）
        if (random.nextInt() % 30 == 0) {
            freeSlot = 1;
            for (int i = 0; i < 5; i++) {
                if (objects[1][i][0] > 82 && objects[1][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                spawnObject(1, (random.nextInt() % 3 + 3) % 3, -1);
            }
        }

        // 第 2 车道（左向右）
        if (random.nextInt() % 40 == 0) {
            freeSlot = 1;
            for (int i = 0; i < 5; i++) {
                if (objects[2][i][0] < 10 && objects[2][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                // Lane 2 always gets the 80-wide car type, which is why it starts further left at
                // -85.
                spawnObject(2, 3, 1);
            }
        }

        // 第 3 车道
        freeSlot = 1;
        // Lane 3 spawns at once when no box is left of 60. Otherwise it has a 1 in 20 chance, but
        // only if no box is still left of 10.
        for (int i = 0; i < 5; i++) {
            if (objects[3][i][1] > 0 && objects[3][i][0] < 60) {
                freeSlot = 0;
            }
        }
        if (freeSlot != 0) {
            spawnObject(3, 1, 1);
        } else if (random.nextInt() % 20 == 0) {
            freeSlot = 1;
            for (int i = 0; i < 5; i++) {
                if (objects[3][i][0] < 10 && objects[3][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                spawnObject(3, 1, 1);
            }
        }

        // 第 4 车道
        freeSlot = 1;
        // Lane 4 moves left and enters at 128, so its clear tests look at the right side: none
        // past -29 to spawn at once, or none past 46 to take the 1 in 30 chance.
        for (int i = 0; i < 5; i++) {
            if (objects[4][i][0] > -29 && objects[4][i][1] > 0) {
                freeSlot = 0;
            }
        }
        if (freeSlot != 0) {
            spawnObject(4, 1, 1);
        } else if (random.nextInt() % 30 == 0) {
            freeSlot = 1;
            for (int i = 0; i < 5; i++) {
                if (objects[4][i][0] > 46 && objects[4][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                spawnObject(4, 1, 1);
            }
        }

        // 第 5 车道
        freeSlot = 1;
        for (int i = 0; i < 5; i++) {
            if (objects[5][i][0] < 60 && objects[5][i][1] > 0) {
                freeSlot = 0;
            }
        }
        if (freeSlot != 0) {
            spawnObject(5, 1, 1);
        } else if (random.nextInt() % 20 == 0) {
            freeSlot = 1;
            for (int i = 0; i < 5; i++) {
                if (objects[5][i][0] < 10 && objects[5][i][1] > 0) {
                    freeSlot = 0;
                }
            }
            if (freeSlot != 0) {
                spawnObject(5, 1, 1);
            }
        }
    }

    /**
     * Fills the first empty slot in the lane and does nothing when all five are used. Cars store
     * length + 1 (1 to 4) and start off screen on the side they move from. Box lanes store 3 boxes
     * for lane 4 and 2 for the others, starting at 128 or -48.
     */
    public void spawnObject(int laneIndex, int length, int direction) {
        if (laneIndex < 3) {
            for (int i = 0; i < 5; i++) {
                if (objects[laneIndex][i][1] == 0) {
                    objects[laneIndex][i][1] = length + 1;
                    if (direction > 0) {
                        if (laneIndex == 2) {
                            objects[laneIndex][i][0] = -85;
                        } else {
                            objects[laneIndex][i][0] = -40;
                        }
                    } else {
                        objects[laneIndex][i][0] = 133;
                    }
                    return;
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (objects[laneIndex][i][1] == 0) {
                    objects[laneIndex][i][1] = (laneIndex == 4) ? 3 : 2;
                    if (laneIndex == 4) {
                        objects[laneIndex][i][0] = 128;
                    } else {
                        objects[laneIndex][i][0] = -48;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs on whichever thread detects the loss: the game thread when time runs out, EventThread
     * when hit is set. On river rows the sheep is moved off screen; on the road it shows the
     * second frame and the device may vibrate.
     */
    public void loseLife() {
        if (step > 5 && step < 9) {
            if (step == 7) {
                playerX = 900;
            } else {
                playerX = -900;
            }
            repaint();
            serviceRepaints();
        } else {
            busy = 1;
            if (MainCanvas.vibrationOn) {
                DeviceControl.startVibra(30, 150L);
            }
            repaint();
            serviceRepaints();
        }

        // Blocks the calling thread for 1.5 s so the death stays on screen before the reset.
        try {
            Thread.sleep(1500L);
        } catch (Exception e) {
        }

        // The game ends only when a life is lost while lives is already 0. Starting with 3 lives,
        // the fourth loss ends the game and opens NameForm with the score.
        if (lives == 0) {
            gameOver = true;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(1500L);
            } catch (Exception e) {
            }
            releaseImages();
            Display.getDisplay(Flag.getInstance()).setCurrent(new NameForm(score));
        } else {
            lives--;
            playerX = 53;
            step = 0;
            maxStage = 0;
            busy = 0;
            hit = false;
            riverShowing = false;
            timeLeft = 60000;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Second game loop, polling every 150 ms. It drives the announcement, goal reset, deaths from
     * hits, wolves and spawning, and sleeps while any blocking screen is up.
     */
    private static class EventThread extends Thread {
        private final SheepRoadCanvas canvas;

        private EventThread(SheepRoadCanvas canvas) {
            this.canvas = canvas;
        }

        /**
         * From the third level on (level > 1), each empty goal gets a wolf with about a 1 in 50
         * chance per tick, and each wolf leaves with about a 1 in 30 chance. Goals holding a sheep
         * never change.
         */
        public void updateSlots() {
            for (int i = 0; i < 3; i++) {
                if (canvas.slotStates[i] == 0 && canvas.level > 1 && canvas.random.nextInt() % 50 == 0) {
                    canvas.slotStates[i] = 2;
                } else if (canvas.slotStates[i] != 0 && canvas.slotStates[i] != 1 && canvas.random.nextInt() % 30 == 0) {
                    canvas.slotStates[i] = 0;
                }
            }
        }

        public void run() {
            while (canvas.running) {
                if (canvas.pausedGame || canvas.gameOver || canvas.levelUp || canvas.loading || canvas.confirmingExit) {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }
                } else {
                    // Phase 1 plays the start sound. Each tick moves the phase on by one, and
                    // phase 6 drops to 0, which unblocks keys.
                    if (canvas.startPhase >= 1 && canvas.startPhase <= 5) {
                        if (canvas.startPhase == 1) {
                            SoundManager.getInstance().play(0, 1);
                        }
                        canvas.startPhase++;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    } else if (canvas.startPhase == 6) {
                        canvas.startPhase = 0;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }

                    // After a goal without a hit, waits 1 s, then returns the sheep to the start
                    // row for the next crossing.
                    if (canvas.step == 9 && !canvas.hit) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        canvas.playerX = 53;
                        canvas.step = 0;
                        canvas.maxStage = 0;
                        canvas.riverShowing = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }

                    // A pending hit is handled before any spawning, so lanes stay frozen for that
                    // pass while loseLife sleeps.
                    if (canvas.hit) {
                        canvas.loseLife();
                    } else {
                        updateSlots();
                        canvas.spawnObjects();
                    }

                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
