/*
 * Draws a full-screen frame around a body that a subclass paints: a banded background, a bottom
 * soft-key bar, a connection progress bar and an optional message box. A thread in run() repaints
 * every 100 ms. Each paint first handles the key that keyPressed stored, or a soft-key tap that
 * pointerPressed recorded, and sends it to the message box or to the subclass's onAction.
 * initLayout must run before the first paint, since it sets the static screen metrics and gradient
 * arrays that paint reads; release clears them again. The command bytes index labels to choose the
 * soft-key captions.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import app.ui.event.ActionHandler;

public abstract class BaseCanvas extends Canvas implements Runnable, CommandListener {
    public boolean menuOpen;
    private boolean showingMessage;
    protected boolean confirmingLogout;
    public boolean backToMenu;
    /**
     * Wrapped lines of the open message; set together with showingMessage and reset to null
     * whenever the box closes.
     */
    private String[] messageLines;
    protected boolean running;
    protected MboxApp context;
    public GameClient engine;
    /**
     * Shared across canvases; release empties it and sets it to null.
     */
    public static Vector images;
    protected int mode;
    public static int screenWidth;
    public static int screenHeight;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * keyCode holds the key waiting for the next paint, and -9999 once processPendingKey has
     * handled it; gameAction is the matching game action or -9999.
     */
    protected int keyCode, gameAction;
    private boolean pointerDown;
    protected int pointerX, pointerY;
    protected int contentTop, barHeight, contentHeight, starWidth;
    public static int lineHeight;
    private static String cancelLabel = "取消";
    /**
     * Indexed by leftCommand and rightCommand; showMessage uses 6 for an OK-only box and 0/1 for a
     * yes/no box.
     */
    public static String[] labels = {"是", "否", "登录", "验证", "返回", "菜单", "确定", "加入专区", "更换QQ", "返回", "", ""};
    /**
     * -1 means no caption is drawn for that soft key.
     */
    protected byte leftCommand = -1, rightCommand = -1;
    /**
     * Saved by setCommands so that closing a message box can restore the captions it replaced.
     */
    public byte prevLeftCommand, prevRightCommand;
    private int[] titleGradient, headerGradient, progressGradient, messageGradient;
    protected int[] softKeyGradient;
    private int[] backgroundBands;
    public TextBox textBox;
    public Command okCommand, backCommand;
    public Thread thread;
    protected boolean initialized;

    /**
     * Switches to full-screen mode and records whether pointer events exist, so that paint later
     * knows whether to check for taps.
     */
    public BaseCanvas(MboxApp context) {
        setFullScreenMode(true);
        running = true;
        showingMessage = false;
        confirmingLogout = false;
        menuOpen = false;
        initialized = false;
        this.context = context;
        context.hasPointer = hasPointerEvents();
        engine = new GameClient(context);
    }

    /**
     * lineHeight is the font height plus 2, the soft-key bar is lineHeight + 10 tall, and
     * contentHeight is the space between contentTop and the bar. Example: a 14 px font in
     * non-compact mode gives contentTop 28, lineHeight 16 and barHeight 26, so a 320 px screen
     * leaves contentHeight 266.
     */
    public final void initLayout(boolean compact) {
        screenWidth = context.screenWidth;
        screenHeight = context.screenHeight;
        font.stringWidth("国");
        starWidth = font.charWidth('*');
        lineHeight = font.getHeight() + 2;
        if (compact) {
            contentTop = lineHeight;
        } else {
            contentTop = (font.getHeight() << 1);
        }
        barHeight = lineHeight + 10;
        contentHeight = (screenHeight - contentTop - barHeight);
        int rowHeight = font.getHeight() + 4;
        titleGradient = buildGradient(12, 3164256, 1650754);
        headerGradient = buildGradient(screenWidth / 4, 2311520, 7709902);
        // Holds one colour per 4 px band of the content area, plus one so the division doesn't
        // fall short; 266 px gives 66 + 1 = 67 colours.
        backgroundBands = buildGradient(((screenHeight - barHeight - contentTop) / 4) + 1, 733778, 1395578);
        // The progress fill uses at most 16 rows; smaller fonts get rowHeight - 2.
        progressGradient = buildGradient(rowHeight > 18 ? 16 : rowHeight - 2, 2915263, 1264507);
        softKeyGradient = buildGradient(rowHeight, 3318527, 1133951);
        buildGradient(rowHeight, 42492, 92087);
        messageGradient = buildGradient(rowHeight, 938626, 866139);
    }

    public abstract void initialize();

    public void setListener(ActionHandler handler) {
        engine.listener = handler;
    }

    /**
     * The key is processed before the running check, so a key that calls release still gets
     * handled and the frame is then skipped.
     */
    protected void paint(Graphics graphics) {
        processPendingKey();
        if (!running) {
            return;
        }
        if (context.hasPointer) {
            if (pointerDown) {
                int hit = 0;
                // A tap within the 25 px strip at either end of the soft-key bar counts as that
                // soft key; inRect includes the edges, so the strips are really 26 px wide. Any
                // other tap goes to onFallbackKey.
                if (inRect(pointerX, pointerY, 0, screenHeight - barHeight, 25, barHeight)) {
                    hit = 1;
                } else if (inRect(pointerX, pointerY, screenWidth - 25, screenHeight - barHeight, 25, barHeight)) {
                    hit = 2;
                }
                switch (hit) {
                    case 2:
                        // Setting keyCode and handling it at once sends a tap through the same
                        // path as a real soft-key press.
                        keyCode = -507;
                        processPendingKey();
                        resetPointer();
                        break;
                    case 1:
                        keyCode = -506;
                        processPendingKey();
                        resetPointer();
                        break;
                    default:
                        onFallbackKey();
                        resetPointer();
                        break;
                }
            }
        }
        // The subclass updates its state before anything is drawn for this frame.
        refresh();
        graphics.setColor(1397123);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        engine.tickWaiting();
        int gradientCount = backgroundBands.length;
        int bandY = contentTop;
        int bottomLimit = screenHeight - barHeight;
        int i;
        // Each band is 4 px high; the loop stops at the soft-key bar or when the colours run out.
        for (i = 0; bandY < bottomLimit && i < gradientCount; ++i) {
            graphics.setColor(backgroundBands[i]);
            graphics.fillRect(0, bandY, screenWidth, 4);
            bandY += 4;
        }
        // Whatever is left above the bar takes the last band colour.
        if (bandY < bottomLimit) {
            graphics.setColor(backgroundBands[gradientCount - 1]);
            graphics.fillRect(0, bandY, screenWidth, bottomLimit - bandY);
        }
        drawBody(graphics);
        drawHeaderBar(graphics, 0, screenHeight - barHeight, screenWidth, barHeight);
        // While connecting (state 1), the bar is screenWidth - 84 wide, capped at 112, and
        // centred. A 176 px screen gives width 92 at x 42. The cancel caption replaces the right
        // command.
        if (engine.state == 1) {
            int barWidth = screenWidth - 84 > 112 ? 112 : screenWidth - 84;
            int barX = screenWidth - barWidth >> 1;
            int barY = screenHeight - barHeight;
            graphics.setColor(268068);
            graphics.fillRect(barX, barY + 2, barWidth, lineHeight);
            // The fill width is the progress percentage of the bar; 50 % of 112 is 56 px.
            drawGradient(graphics, barX + 1, barY + 2, engine.progress * barWidth / 100, lineHeight, progressGradient);
            graphics.setColor(1782338);
            graphics.drawRect(barX, barY + 2, barWidth, lineHeight);
            graphics.setColor(8829414);
            if (engine.progress != 100) {
                graphics.drawString("连接中..." + engine.progress + "%", screenWidth >> 1, barY + 2, 17);
            }
            drawShadowText(graphics, cancelLabel, screenWidth - 5, screenHeight - barHeight + 4, 6177536, 16770602, 24);
        } else if (rightCommand != -1) {
            drawShadowText(graphics, labels[rightCommand], screenWidth - 5, screenHeight - barHeight + 4, 6177536, 16770602, 24);
        }
        // Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER, so the captions sit 5 px
        // in from each edge.
        if (leftCommand != -1) {
            drawShadowText(graphics, labels[leftCommand], 5, screenHeight - barHeight + 4, 6177536, 16770602, 20);
        }
        // Drawn last so the box covers the body just above the bar.
        if (showingMessage) {
            drawMessageBox(graphics);
        }
    }

    public abstract void drawBody(Graphics graphics);

    /**
     * Row 0 is a single dark line. Row 1 steps through headerGradient in 2 px pieces from both
     * ends toward the middle; with screenWidth/4 entries the two halves meet near the centre. Then
     * titleGradient entries 1 to 11 take one line each, and the rest of the height is filled
     * solid. With barHeight 26, 13 rows are gradient and 13 are solid.
     */
    public final void drawHeaderBar(Graphics graphics, int x, int y, int width, int height) {
        int row = 0;
        graphics.setColor(202277);
        graphics.drawLine(0, y, width, y);
        ++row;
        int i;
        for (i = 0; i < headerGradient.length; ++i) {
            graphics.setColor(headerGradient[i]);
            graphics.drawLine(i << 1, y + 1, (i << 1) + 1, y + 1);
            graphics.drawLine(width - (i << 1) - 1, y + 1, width - (i << 1) - 2, y + 1);
        }
        ++row;
        for (i = 1; i < titleGradient.length; ++i) {
            graphics.setColor(titleGradient[i]);
            graphics.drawLine(0, y + row, width, y + row);
            ++row;
        }
        if (height > row) {
            graphics.setColor(70433);
            graphics.fillRect(0, y + row, width, height - row);
        }
    }

    /**
     * Draws one colour per row and stops after height rows if colors is longer. drawLine includes
     * both ends, so each row is width + 1 pixels.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int[] colors) {
        int rows;
        if ((rows = colors.length) > height) {
            rows = height;
        }
        int line;
        for (line = 0; line < rows; ++line) {
            graphics.setColor(colors[line]);
            graphics.drawLine(x, y + line, x + width, y + line);
        }
        // Remaining lines repeat the last colour
        if (height > rows) {
            for (; line < height; ++line) {
                graphics.setColor(colors[rows - 1]);
                graphics.drawLine(x, y + line, x + width, y + line);
            }
        }
    }

    public abstract void refresh();

    /**
     * Runs until release clears running; an exception only gets printed, and the loop goes on.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(100L);
                repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one earlier pair is kept, so two calls in a row lose the first saved pair.
     */
    protected final void setCommands(byte left, byte right) {
        prevLeftCommand = leftCommand;
        prevRightCommand = rightCommand;
        leftCommand = left;
        rightCommand = right;
    }

    public abstract void setMode(int mode);

    protected static void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int anchor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Linear interpolation between two RGB colours over count entries
    private static int[] buildGradient(int count, int startColor, int endColor) {
        // Channels are read as 0xRRGGBB; the red shift has no mask.
        int startR = startColor >> 16;
        int startG = startColor >> 8 & 255;
        int startB = startColor & 255;
        int endR = endColor >> 16;
        int endG = endColor >> 8 & 255;
        int endB = endColor & 255;
        // Steps are scaled by 100 to keep two decimal places in integer maths, across count - 2
        // intervals. Example: red 0 to 100 with count 12 gives dR = 1000, so idx 5 gets 5000 / 100
        // = 50.
        int dR = (endR - startR) * 100 / (count - 2);
        int dG = (endG - startG) * 100 / (count - 2);
        int dB = (endB - startB) * 100 / (count - 2);
        int[] gradient = new int[count];
        // The endpoints are set exactly, so integer rounding can't move them.
        gradient[0] = startColor;
        gradient[count - 1] = endColor;

        for (int idx = 1; idx < count - 1; ++idx) {
            // + binds tighter than <<, so each channel is summed before it is shifted into place.
            gradient[idx] = startR + idx * dR / 100 << 16 | startG + idx * dG / 100 << 8 | startB + idx * dB / 100;
        }

        return gradient;
    }

    // Soft keys and direction keys are mapped to internal codes; digit keys keep their own code
    protected void keyPressed(int key) {
        keyCode = key;
        if (keyCode == context.leftSoftKey) {
            keyCode = -506;
            return;
        } else if (keyCode == context.rightSoftKey) {
            keyCode = -507;
            return;
        } else {
            try {
                // If getGameAction throws, gameAction keeps its earlier value, usually -9999, and
                // falls to default.
                gameAction = getGameAction(keyCode);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // Arrows become -501 up, -502 down, -503 left, -504 right and -505 fire, unless the
            // key was the digit 2, 8, 4, 6 or 5 that shares that action.
            switch (gameAction) {
                case UP:
                    if (keyCode == KEY_NUM2) {
                        return;
                    } else {
                        keyCode = -501;
                        return;
                    }
                case LEFT:
                    if (keyCode == KEY_NUM4) {
                        return;
                    } else {
                        keyCode = -503;
                        return;
                    }
                case RIGHT:
                    if (keyCode == KEY_NUM6) {
                        return;
                    }
                    // No return here: it falls through to the break of the default group, with the
                    // same effect.
                    keyCode = -504;

                // Actions 3, 4 and 7, and anything unmatched, leave the raw key code in place.
                case 3:
                case 4:
                case 7:
                default:
                    break;
                case DOWN:
                    if (keyCode == KEY_NUM8) {
                        return;
                    } else {
                        keyCode = -502;
                        return;
                    }
                case FIRE:
                    if (keyCode != KEY_NUM5) {
                        keyCode = -505;
                    }
            }

        }
    }

    /**
     * Only records the tap; the next paint decides what it hits.
     */
    protected void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * While a message shows, only soft keys act. Right with command 1 closes the box and cancels a
     * logout confirmation. Left with command 6 closes the box. Left with command 0 confirms a
     * logout, goes back to context.screen when backToMenu is set, or else saves the settings and
     * exits. Without a message, every key goes to onAction.
     */
    private void processPendingKey() {
        if (keyCode != -9999) {
            if (showingMessage) {
                switch (keyCode) {
                    case -507:
                        switch (rightCommand) {
                            case 1:
                                showingMessage = false;
                                messageLines = null;
                                confirmingLogout = false;
                                setCommands(prevLeftCommand, prevRightCommand);
                            default:
                                break;
                        }
                        break;
                    case -506:
                        switch (leftCommand) {
                            case 0:
                                if (confirmingLogout) {
                                    confirmingLogout = false;
                                    showingMessage = false;
                                    messageLines = null;
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    engine.reset();
                                    engine.sendRequest(102);
                                } else if (backToMenu) {
                                    onBack();
                                    context.display.setCurrent(context.screen);
                                } else {
                                    // The settings are written before notifyDestroyed so they last
                                    // until the next launch.
                                    context.saveRecord(NetworkConnection.serialize(context.settings));
                                    context.midlet.notifyDestroyed();
                                }
                                break;
                            case 6:
                                showingMessage = false;
                                messageLines = null;
                                setCommands(prevLeftCommand, prevRightCommand);
                            default:
                                break;
                        }
                    default:
                        break;
                }
            } else {
                onAction();
            }
            // Marks the key as used so the next 100 ms frame doesn't repeat it.
            keyCode = -9999;
            gameAction = -9999;
        }
    }

    protected abstract void onAction();

    private void resetPointer() {
        pointerDown = false;
        pointerX = -1;
        pointerY = -1;
    }

    protected abstract void onFallbackKey();

    public abstract void onBack();

    public abstract void showPageMessage(int type, String text);

    /**
     * Type 0 shows OK only, type 1 shows yes/no, and other types keep the current captions. Text
     * wraps at screenWidth - 20.
     */
    public final void showMessage(String text, int type) {
        switch (type) {
            case 0:
                setCommands((byte) 6, (byte) -1);
                break;
            case 1:
                setCommands((byte) 0, (byte) 1);
                break;
            default:
                break;
        }

        messageLines = TextUtil.wrapText(text, font, screenWidth - 20);
        showingMessage = true;
    }

    private void drawMessageBox(Graphics graphics) {
        // Height is one row of lineHeight + 2 per line, plus one spare row and 2 px of border; two
        // lines with lineHeight 16 give 18 × 3 + 2 = 56, placed just above the bar.
        int height = (lineHeight + 2) * (messageLines.length + 1) + 2;
        int y = screenHeight - height - barHeight;
        graphics.setColor(666180);
        graphics.drawLine(0, y, screenWidth, y);
        graphics.setColor(2448780);
        ++y;
        graphics.drawLine(0, y, screenWidth, y);
        drawGradient(graphics, 0, ++y, screenWidth, height - 2, messageGradient);

        // Half a row of padding before the first line.
        y += (lineHeight + 2) / 2;

        for (int line = 0; line < messageLines.length; ++line) {
            // The first line carries the 提示 label at x 12; later lines are indented to 24.
            if (line == 0) {
                drawShadowText(graphics, "提示 : " + messageLines[line], 12, y, 6177536, 16770602, 20);
            } else {
                drawShadowText(graphics, messageLines[line], 24, y, 6177536, 16770602, 20);
            }

            y += lineHeight + 2;
        }

    }

    /**
     * Both edges count, so a box of width w covers w + 1 pixels.
     */
    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
        if (px < x || px > x + width || py < y || py > y + height) {
            return false;
        }

        return true;
    }

    /**
     * Stops the run loop and drops the message state, the shared images and every gradient;
     * initLayout must run again before the next paint.
     */
    protected final void release() {
        running = false;
        initialized = false;
        showingMessage = false;
        MboxApp.charScreenShown = false;
        messageLines = null;
        images.removeAllElements();
        images = null;
        titleGradient = headerGradient = progressGradient = messageGradient = softKeyGradient = backgroundBands = null;
    }
}
