package app.ui;

import javax.microedition.lcdui.Graphics;

public final class EditorItem extends PageItem {
    public int inputMode;
    private String text;   // 编辑器实际内容
    private TextInput editor;  // 文本编辑器
    private String displayText;   // 文本框显示内容
    public int limit;
    public int kind2;     // 编辑器类型/用途
    private static int charWidth;  // 当前字体下字符'a'的宽度
    private int textOffset;     // 显示文本宽度
    public boolean selected;     // 是否选中

    private String title, hint;   //  描述文本和提示文本

    public final void setCaptions(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    public EditorItem(int width, int height, int type, int inputMode, int limit, int kind2, MboxApp ctx) {
        super((byte) 1, width, height, true, type);
        this.inputMode = 0;
        this.limit = limit;
        this.kind2 = kind2;
        this.selected = false;
        this.displayText = "";
        this.text = "";
        charWidth = BaseCanvas.font.charWidth('a');
        this.textOffset = 0;
        this.inputMode = inputMode;
        if (kind2 == 0) {
            this.editor = new TextInput(inputMode, limit, ctx);
        }
    }

    public final void render(Graphics g) {
        this.drawX = this.x;
        this.drawY = this.y + PageItem.originY;
        int tmpX = this.drawX;
        int tmpY = this.drawY;
        if (this.linkId == BrowserCanvas.focusIndex) {
            if (this.selected) {
                g.setColor(0xFFFFFF);
                g.fillRect(tmpX, tmpY, this.width, this.height);
                g.setColor(PageItem.colorBackground);
                g.drawRect(tmpX, tmpY, this.width - 1, this.height - 1);
                g.setColor(0x028FFA);
                g.drawRect(tmpX + 1, tmpY + 1, this.width - 3, this.height - 3);
                g.setColor(PageItem.colorPanelAlt);
            } else {
                g.setColor(PageItem.colorHover);
                g.fillRect(tmpX, tmpY, this.width, this.height);
                g.setColor(PageItem.colorBackground);
                g.drawRect(tmpX, tmpY, this.width - 1, this.height - 1);
                g.setColor(0x028FFA);
                g.drawRect(tmpX + 1, tmpY + 1, this.width - 3, this.height - 3);
                g.setColor(PageItem.colorPanelAlt);
            }
        } else {
            g.setColor(PageItem.colorBorder);
            g.fillRect(tmpX, tmpY, this.width, this.height);
            g.setColor(PageItem.colorLinkBlue);
            g.drawRect(tmpX, tmpY, this.width - 1, this.height - 1);
            g.setColor(PageItem.colorPanel);
        }

        if (displayText.length() <= 0) return;
        if (inputMode == 0x10000) {
            g.drawString(displayText, tmpX + 3, tmpY + 3, 20);
        } else {
            int drawX, drawY;
            if ((BaseCanvas.font.stringWidth(displayText) >= this.width - 6 - charWidth)) {
                g.setClip(tmpX + 2, tmpY, this.width - 4, this.height);
                drawX = tmpX + this.width - 6 - charWidth;
                drawY = tmpY + 3;
                g.drawString(displayText, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                return;
            } else {
                drawX = tmpX + 3;
                drawY = tmpY + 3;
                g.drawString(displayText, drawX, drawY, 0x14);
            }
        }
    }

    public final void paintEditor(Graphics g) {
        editor.tick();
        if ((BaseCanvas.font.stringWidth(displayText) < this.width - 6 - charWidth)) {
            editor.drawCursor(g, this.drawX + this.textOffset + 3, this.drawY + 3, this.width);
        } else {
            editor.drawCursor(g, this.drawX + this.width - 6 - charWidth, this.drawY + 3, this.width);
        }
        editor.drawCharPicker(g);
        int state = editor.getState();
        if (state == 1) {
            this.setText(editor.getText());
        }
    }

    public final void handlePointer(int state, int action) {
        if (this.kind2 == 0) {
            if (this.selected) {
                this.editor.handleKey(state, action);
                this.setText(this.editor.getText());
            }
        }
    }

    public final void setText(String str) {
        this.text = str;
        if (inputMode == 0x10000) {
            if (this.textOffset < this.width - 6 || this.text.length() < this.displayText.length()) {
                displayText = TextUtil.makeStars(this.text.length());
                textOffset = BaseCanvas.font.stringWidth(this.displayText);
            }
        } else {
            this.displayText = this.text;
            textOffset = BaseCanvas.font.stringWidth(displayText);
        }
    }

    public final String getText() {
        if (inputMode == 0x10000) {
            return Base64.encode(this.text.getBytes());
        } else {
            return this.text;
        }
    }

    public final boolean isEditing() {
        if (this.kind2 == 0) {
            return this.editor.isEditing();
        }
        return false;
    }

    public final String getTitle() {
        return title;
    }

    public final String getHint() {
        return hint;
    }
}
