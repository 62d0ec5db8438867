/*
 * Multi-tap text entry drawn on a canvas. Number keys cycle through letters, and a countdown
 * advanced by tick() commits the pending letter. The pound key cycles digit, lowercase and
 * uppercase modes, and the star key opens a symbol picker driven by the arrow keys. handleKey
 * routes keys to the picker or to processKey, and pendingTicks links them to tick() and to the
 * drawing methods. drawCharPicker must run before picker navigation, because it sets the column
 * count the arrow handling divides by.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextInput {

    private String text;
    private int mode;
    /**
     * Position in the key's row as read by charAt: 1 is the first letter, 0 the key's digit.
     */
    private int letterIndex;
    private int keyIndex;
    /**
     * Countdown for the letter being composed: 16 on a new press, 14 on a repeat. Above 1 a letter
     * is pending, and tick() commits it at 2.
     */
    private int pendingTicks;
    /**
     * 0 digits, 1 lowercase, 2 uppercase, matching the labels drawCursor shows.
     */
    private int caseMode;
    private boolean pickerOpen;
    private int pickerPos;
    /**
     * Set from the screen width by drawCharPicker; zero until the picker has been drawn.
     */
    private int columns;
    private int rows;
    /**
     * Each row starts with the key's own character, compared against the key code, followed by the
     * digit and then its letters or symbols.
     */
    private char[][] keyMap;
    private char[] symbols;
    private String selectLabel;
    private String cancelLabel;
    private int maxLength;
    private MboxApp owner;
    private boolean hidden;

    /**
     * PASSWORD input is handled as ANY, which also starts in lowercase. The default maxLength of
     * 12 is always replaced by maxLen.
     */
    public TextInput(int inputMode, int maxLen, MboxApp host) {
        this.text = "";
        this.pickerOpen = false;
        this.pickerPos = 0;
        this.keyMap = new char[][]{
            {'0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`'},
            {'1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')'},
            {'2', '2', 'a', 'b', 'c'},
            {'3', '3', 'd', 'e', 'f'},
            {'4', '4', 'g', 'h', 'i'},
            {'5', '5', 'j', 'k', 'l'},
            {'6', '6', 'm', 'n', 'o'},
            {'7', '7', 'p', 'q', 'r', 's'},
            {'8', '8', 't', 'u', 'v'},
            {'9', '9', 'w', 'x', 'y', 'z'}
        };

        this.symbols = new char[]{
            ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
            '+', '-', '=',
            '_', '*', '/', '\\', '|',
            ',', '.', '?', ':', ';', '\'', '\"',
            '<', '>',
            '[', ']', '{', '}',
            '`'
        };

        this.selectLabel = "\u9009\u62e9";
        this.cancelLabel = "\u53d6\u6d88";
        this.maxLength = 12;
        this.hidden = false;

        this.owner = host;
        this.mode = inputMode;
        this.maxLength = maxLen;
        if (inputMode == TextField.PASSWORD) {
            this.mode = TextField.ANY;
        }
        if (this.mode == TextField.ANY) {
            this.caseMode = 1;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isPickerOpen() {
        return pickerOpen;
    }

    /**
     * Returns true when the key was consumed. NUMERIC mode only uses processKey, ANY mode handles
     * the star key and the picker first, and other modes consume nothing.
     */
    public final boolean handleKey(int keyCode, int action) {
        int numeric = (mode == TextField.NUMERIC) ? 1 : 0;
        int anyText = (mode == TextField.ANY) ? 1 : 0;
        if ((numeric != 0) && (processKey(keyCode, action))) {
            return true;
        }
        if (anyText != 0) {
            if (keyCode == Canvas.KEY_STAR) {
                // Opening commits any pending letter, and a full text keeps the picker closed.
                // Closing does not check the length.
                if (!pickerOpen) {
                    commitPending();
                    pendingTicks = 0;
                    if (text.length() >= maxLength) {
                        return true;
                    }
                }
                pickerOpen = !pickerOpen;
                return true;
            }
            if (pickerOpen) {
                switch (action) {
                    case Canvas.UP:
                        // Moving up from the top row wraps to the same column in the last row that
                        // has it. With 35 symbols and 8 columns, column 1 wraps to 33 and column 5
                        // to 29.
                        pickerPos -= columns;
                        if (pickerPos < 0) {
                            int column = (pickerPos + columns) % columns;
                            if (column < symbols.length % columns) {
                                pickerPos = (symbols.length / columns) * columns + column;
                            } else {
                                pickerPos = ((symbols.length / columns) - 1) * columns + column;
                            }
                        }
                        return true;
                    case Canvas.DOWN:
                        // Moving down past the end wraps to the same column in the top row, e.g.
                        // 30 + 8 = 38 becomes 38 % 8 = 6.
                        pickerPos += columns;
                        if (pickerPos >= symbols.length) {
                            pickerPos %= columns;
                        }
                        return true;
                    case Canvas.RIGHT:
                        pickerPos += 1;
                        if (pickerPos >= symbols.length) {
                            pickerPos = 0;
                        }
                        return true;
                    case Canvas.LEFT:
                        pickerPos -= 1;
                        if (pickerPos < 0) {
                            pickerPos = symbols.length - 1;
                        }
                        return true;
                    case Canvas.FIRE:
                        String select = selectLabel;
                        if (pickerOpen) {
                            if (select == selectLabel) {
                                // Appends the highlighted symbol and closes the picker.
                                pickerOpen = false;
                                text += symbols[pickerPos];
                            } else if (select == cancelLabel) {
                                pickerOpen = false;
                            }
                        }
                        return true;
                }
                // While the picker is open, keys other than arrows and fire are not consumed and
                // never reach processKey.
                return false;
            }
            if (processKey(keyCode, action)) {
                return true;
            }
        }
        return false;
    }

    private boolean processKey(int keyCode, int action) {
        // Pound cycles 0, 1, 2, 0 only in ANY mode. In NUMERIC it matches no keyMap row and
        // returns false.
        if ((keyCode == Canvas.KEY_POUND) && (this.mode == TextField.ANY)) {
            this.caseMode += 1;
            if (this.caseMode > 2) {
                this.caseMode = 0;
            }
            return true;
        }

        // LEFT from any key but 4, so key 4 can still type, or the codes -8, -12 and -12345 delete
        // the last character. A pending letter stays pending.
        if ((action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || keyCode == -8 || keyCode == -12 || keyCode == -12345) {
            if (this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
            return true;
        }

        int index = -1;
        // Number-key codes equal the character codes '0' to '9', which is what each row's first
        // entry holds.
        for (int i = 0; i < this.keyMap.length; i++) {
            if (this.keyMap[i][0] == keyCode) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // A full text swallows the key without adding anything.
            if (this.text.length() >= this.maxLength) {
                return true;
            }
            switch (this.caseMode) {
                case 0:
                    // charAt(index, 0) reads the row's digit, so the key types its own digit.
                    char ch = charAt(index, 0);
                    if ((ch >= '0') && (ch <= '9')) {
                        this.text += ch;
                    }
                    break;
                case 1:
                case 2:
                    // repeated presses of the same key cycle through its letters
                    if (pendingTicks > 1) {
                        if (this.keyIndex == index) {
                            this.letterIndex = ((this.letterIndex + 1) % (this.keyMap[this.keyIndex].length - 1));
                            // A repeat restarts the countdown two ticks shorter than a new press.
                            pendingTicks = 14;
                        } else {
                            commitPending();
                            pendingTicks = 0;
                            if (this.text.length() >= this.maxLength) {
                                return true;
                            }
                        }
                    }
                    // Starts a new pending letter at the row's first letter when nothing was
                    // pending or the previous one was just committed.
                    if (pendingTicks <= 1) {
                        pendingTicks = 16;
                        keyIndex = index;
                        letterIndex = 1;
                    }
                    break;
            }
            return true;
        }
        // Any unmapped key commits the pending letter and is reported as not consumed.
        commitPending();
        pendingTicks = 0;
        return false;
    }

    /**
     * Each call counts down once. The commit happens when the count is 2, so after a lone press
     * (16) the letter is committed on the 15th call.
     */
    public final void tick() {
        if (pendingTicks > 0) {
            if (pendingTicks == 2) {
                commitPending();
            }
            pendingTicks--;
        }
    }

    // at 1 the tick has committed the letter already
    private void commitPending() {
        if (pendingTicks > 1) {
            text += currentChar();
        }
    }

    private char currentChar() {
        char ch = charAt(keyIndex, letterIndex);
        // Uppercase shifts only a to z; digits and symbols are unchanged.
        if (caseMode == 2 && ch >= 'a' && ch <= 'z') {
            ch = (char) (ch - 'a' + 'A');
        }
        return ch;
    }

    private char charAt(int key, int letter) {
        // letter + 1 skips the row's key-code entry, so letter 0 is the digit.
        return keyMap[key][letter + 1];
    }

    public final void drawCursor(Graphics g, int x, int y, int width) {
        // Blinks: visible for the first 1000 ms of every 1500 ms.
        if (System.currentTimeMillis() % 1500 < 1000) {
            g.setColor(0x155183);
            g.drawLine(x, y,
                    x, y + g.getFont().getHeight() - 3);
        }

        // A pending letter is drawn in white on a 0x0000FF box at the cursor position.
        if (pendingTicks > 0) {
            char ch = currentChar();
            Font f = g.getFont();
            int w = f.charWidth(ch);
            int h = f.getHeight() + 1;
            g.setColor(0xff);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffff);
            g.drawChar(ch, x, y + h - 2, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (mode == TextField.ANY) {
            String modeLabel = "abc";
            if (caseMode == 0) {
                modeLabel = "123";
            } else if (caseMode == 1) {
                modeLabel = "abc";
            } else if (caseMode == 2) {
                modeLabel = "ABC";
            }
            g.setColor(0xffffff);
            int labelWidth = g.getFont().stringWidth(modeLabel);
            // Right-aligned against the given width, one line below y.
            int boxX = width - labelWidth - 2;
            int boxY = y + (g.getFont().getHeight()) - 1;
            int boxWidth = labelWidth + 4;
            int boxHeight = g.getFont().getHeight() + 2;
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            g.setColor(0x0);
            g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            g.drawString(modeLabel, boxX + 2, boxY + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void drawCharPicker(Graphics g) {
        if (!pickerOpen) {
            return;
        }
        // Cells are square, sized by the larger of font height and sample-character width, each
        // plus 2. One cell is left as margin, e.g. a 240-pixel screen with 20-pixel cells gives 11
        // columns and 4 rows for 35 symbols.
        int cellHeight = g.getFont().getHeight() + 2;
        int cellWidth = g.getFont().charWidth('\u56fd') + 2;
        int cellSize = Math.max(cellHeight, cellWidth);
        int screenWidth = this.owner.screenWidth;
        this.columns = (screenWidth / cellSize) - 1;
        this.rows = ((symbols.length + columns - 1) / columns);
        // The box holds a title row plus the grid and sits two cells above the screen's bottom.
        int boxH = (rows + 1) * cellSize;
        int boxX = (screenWidth - columns * cellSize) / 2;
        int boxY = this.owner.screenHeight - boxH - cellSize * 2;
        g.setColor(0x444444);
        g.fillRect(boxX, boxY, columns * cellSize, boxH);
        g.setColor(0x888888);
        g.drawRect(boxX, boxY, columns * cellSize, boxH);
        g.setColor(0xaaaaaa);
        // The highlight is drawn before the title and grid lines, so they stay visible over it. It
        // sits one cell lower to clear the title row.
        g.fillRect(boxX + (pickerPos % columns) * cellSize, boxY + cellSize + (pickerPos / columns) * cellSize, cellSize, cellSize);

        if (boxY < 0) {
            boxY = 0;
        }
        g.setColor(0xffffff);
        g.drawString("\u9009\u62e9\u7b26\u53f7\uff1a", boxX + 5, boxY + 1, Graphics.LEFT | Graphics.TOP);

        int gridY = boxY + cellSize;
        g.setColor(0x888888);
        for (int r = 0; r <= rows; r++) {
            g.drawLine(boxX, gridY + r * cellSize, boxX + cellSize * columns, gridY + r * cellSize);
        }
        for (int c = 0; c <= columns; c++) {
            g.drawLine(boxX + c * cellSize, gridY, boxX + c * cellSize, gridY + cellSize * rows);
        }

        // Centers the font height vertically within a cell.
        int textOffset = (cellSize - g.getFont().getHeight() + 1) / 2;
        g.setColor(0xffffff);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int index = r * columns + c;
                if (index < symbols.length) {
                    g.drawChar(symbols[index],
                            boxX + c * cellSize + cellSize / 2,
                            gridY + r * cellSize + textOffset,
                            Graphics.HCENTER | Graphics.TOP
                    );
                }
            }
        }
    }

    public final int getPendingTicks() {
        return pendingTicks;
    }
}
