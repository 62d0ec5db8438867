package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput {

    private String text;
    private int mode;
    private int rowIndex;
    private int keyIndex;
    private int pendingTicks;
    private int caseMode;
    private boolean editing;
    private int charPos;
    private int columns;
    private int rows;
    private char[][] keyMap;
    private char[] charSet;
    private String selectLabel;
    private String cancelLabel;
    private int maxLength;
    private MboxApp owner;
    private boolean hidden;

    public TextInput(int preset, int maxLen, MboxApp host) {
        this.text = "";
        this.editing = false;
        this.charPos = 0;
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

        this.charSet = new char[]{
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
        this.mode = preset;
        this.maxLength = maxLen;
        if (preset == 65536) {
            this.mode = 0;
        }
        if (this.mode == 0) {
            this.caseMode = 1;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isEditing() {
        return editing;
    }

    public final boolean handleKey(int keyCode, int action) {
        int modeA = (mode == 2) ? 1 : 0;
        int modeB = (mode == 0) ? 1 : 0;
        if ((modeA != 0) && (processKey(keyCode, action))) {
            return true;
        }
        if (modeB != 0) {
            if (keyCode == 42) {
                if (!editing) {
                    commitPending();
                    pendingTicks = 0;
                    if (text.length() >= maxLength) {
                        return true;
                    }
                }
                editing = !editing;
                return true;
            }
            if (editing) {
                switch (action) {
                    case 1: // up
                        charPos -= columns;
                        if (charPos < 0) {
                            int k = (charPos + columns) % columns;
                            if (k < charSet.length % columns) {
                                charPos = (charSet.length / columns) * columns + k;
                            } else {
                                charPos = ((charSet.length / columns) - 1) * columns + k;
                            }
                        }
                        return true;
                    case 6: // down
                        charPos += columns;
                        if (charPos >= charSet.length) {
                            charPos %= columns;
                        }
                        return true;
                    case 5: // right
                        charPos += 1;
                        if (charPos >= charSet.length) {
                            charPos = 0;
                        }
                        return true;
                    case 2: // left
                        charPos -= 1;
                        if (charPos < 0) {
                            charPos = charSet.length - 1;
                        }
                        return true;
                    case 8: // fire
                        String select = selectLabel;
                        if (editing) {
                            if (select == selectLabel) {
                                editing = false;
                                text += charSet[charPos];
                            } else if (select == cancelLabel) {
                                editing = false;
                            }
                        }
                        return true;
                }
                return false;
            }
            if (processKey(keyCode, action)) {
                return true;
            }
        }
        return false;
    }

    private boolean processKey(int keyCode, int action) {
        if ((keyCode == 35) && (this.mode == 0)) {
            this.caseMode += 1;
            if (this.caseMode > 2) {
                this.caseMode = 0;
            }
            return true;
        }

        if ((action == 2 && keyCode != 52) || keyCode == -8 || keyCode == -12 || keyCode == -12345) {
            if (this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
            return true;
        }

        int k = keyCode;
        int ki = -1;
        for (int i = 0; i < this.keyMap.length; i++) {
            if (this.keyMap[i][0] == k) {
                ki = i;
                break;
            }
        }
        if (ki >= 0) {
            if (this.text.length() >= this.maxLength) {
                return true;
            }
            switch (this.caseMode) {
                case 0:
                    char ch = charAt(ki, 0);
                    if ((ch >= '0') && (ch <= '9')) {
                        this.text += ch;
                    }
                    break;
                case 1:
                case 2:
                    // repeated presses of the same key cycle through its letters
                    if (pendingTicks > 1) {
                        if (this.keyIndex == ki) {
                            this.rowIndex = ((this.rowIndex + 1) % (this.keyMap[this.keyIndex].length - 1));
                            pendingTicks = 14;
                        } else {
                            commitPending();
                            pendingTicks = 0;
                            if (this.text.length() >= this.maxLength) {
                                return true;
                            }
                        }
                    }
                    if (pendingTicks <= 1) {
                        pendingTicks = 16;
                        keyIndex = ki;
                        rowIndex = 1;
                    }
                    break;
            }
            return true;
        }
        commitPending();
        pendingTicks = 0;
        return false;
    }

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
        char ch = charAt(keyIndex, rowIndex);
        if (caseMode == 2 && ch >= 'a' && ch <= 'z') {
            ch = (char) (ch - 'a' + 'A');
        }
        return ch;
    }

    private char charAt(int keyIdx, int rowIdx) {
        return keyMap[keyIdx][rowIdx + 1];
    }

    public final void drawCursor(Graphics g, int x, int y, int width) {
        if (System.currentTimeMillis() % 1500 < 1000) {
            g.setColor(0x155183);
            g.drawLine(x, y,
                    x, y + g.getFont().getHeight() - 3);
        }

        if (pendingTicks > 0) {
            char ch = currentChar();
            Font f = g.getFont();
            int w = f.charWidth(ch);
            int h = f.getHeight() + 1;
            g.setColor(0xff);
            g.fillRect(x, y, w, h);
            g.setColor(0xffffff);
            g.drawChar(ch, x, y + h - 2, 4 | 32);
        }

        if (mode == 0) {
            String s = "abc";
            if (caseMode == 0) {
                s = "123";
            } else if (caseMode == 1) {
                s = "abc";
            } else if (caseMode == 2) {
                s = "ABC";
            }
            g.setColor(0xffffff);
            int w = g.getFont().stringWidth(s);
            int bx = width - w - 2;
            int by = y + (g.getFont().getHeight()) - 1;
            int bw = w + 4;
            int bh = g.getFont().getHeight() + 2;
            g.fillRoundRect(bx, by, bw, bh, 4, 4);
            g.setColor(0x0);
            g.drawRoundRect(bx, by, bw, bh, 4, 4);
            g.drawString(s, bx + 2, by + 1, 4 | 16);
        }
    }

    public final void drawCharPicker(Graphics g) {
        if (!editing) {
            return;
        }
        int fh = g.getFont().getHeight() + 2;
        int fw = g.getFont().charWidth('\u56fd') + 2;
        int cellSize = Math.max(fh, fw);
        int W = this.owner.screenWidth;
        this.columns = (W / cellSize) - 1;
        this.rows = ((charSet.length + columns - 1) / columns);
        int boxH = (rows + 1) * cellSize;
        int boxX = (W - columns * cellSize) / 2;
        int boxY = this.owner.screenHeight - boxH - cellSize * 2;
        g.setColor(0x444444);
        g.fillRect(boxX, boxY, columns * cellSize, boxH);
        g.setColor(0x888888);
        g.drawRect(boxX, boxY, columns * cellSize, boxH);
        g.setColor(0xaaaaaa);
        g.fillRect(boxX + (charPos % columns) * cellSize, boxY + cellSize + (charPos / columns) * cellSize, cellSize, cellSize);

        if (boxY < 0) {
            boxY = 0;
        }
        g.setColor(0xffffff);
        g.drawString("\u9009\u62e9\u7b26\u53f7\uff1a", boxX + 5, boxY + 1, 4 | 16);

        int gridY = boxY + cellSize;
        g.setColor(0x888888);
        for (int r = 0; r <= rows; r++) {
            g.drawLine(boxX, gridY + r * cellSize, boxX + cellSize * columns, gridY + r * cellSize);
        }
        for (int c = 0; c <= columns; c++) {
            g.drawLine(boxX + c * cellSize, gridY, boxX + c * cellSize, gridY + cellSize * rows);
        }

        int textOffset = (cellSize - g.getFont().getHeight() + 1) / 2;
        g.setColor(0xffffff);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int ci = r * columns + c;
                if (ci < charSet.length) {
                    g.drawChar(charSet[ci],
                            boxX + c * cellSize + cellSize / 2,
                            gridY + r * cellSize + textOffset,
                            1 | 16
                    );
                }
            }
        }
    }

    public final int getState() {
        return pendingTicks;
    }
}
