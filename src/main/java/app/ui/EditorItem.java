/*
 * Implements a text-input item for a page: it draws a box whose look depends on focus and
 * selection, then draws the current display text inside it. When the item is selected and
 * editorType is 0, key presses go to a TextInput editor, and each change is copied back through
 * setText. In password mode the box shows stars and getText returns the text Base64-encoded.
 * render stores drawX and drawY, and paintEditor then uses them to place the cursor.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class EditorItem extends PageItem {
    public int inputMode;
    /**
     * Raw content as last copied from the editor, before any password masking.
     */
    private String text;   // 编辑器实际内容
    private TextInput editor;  // 文本编辑器
    /**
     * What render draws: the text itself, or a run of stars in password mode.
     */
    private String displayText;   // 文本框显示内容
    public int limit;
    public int editorType;     // 编辑器类型/用途
    /**
     * Static, so every construction overwrites it with the current font's value, shared by all
     * instances.
     */
    private static int charWidth;  // 当前字体下字符'a'的宽度
    /**
     * Cached pixel width of displayText, used by paintEditor to put the cursor just after short
     * text.
     */
    private int textWidth;     // 显示文本宽度
    public boolean selected;     // 是否选中

    private String title, name;   // the TextBox title, and the name the text is sent under

    public final void setCaptions(String title, String name) {
        this.title = title;
        this.name = name;
    }

    public EditorItem(int row, int index, int linkId, int inputMode, int limit, int editorType, MboxApp ctx) {
        super((byte) 1, row, index, true, linkId);
        this.inputMode = 0;
        this.limit = limit;
        this.editorType = editorType;
        this.selected = false;
        this.displayText = "";
        this.text = "";
        charWidth = BaseCanvas.font.charWidth('a');
        this.textWidth = 0;
        this.inputMode = inputMode;
        // Only type 0 gets an editor; for other types editor stays null.
        if (editorType == 0) {
            this.editor = new TextInput(inputMode, limit, ctx);
        }
    }

    public final void render(Graphics g) {
        this.drawX = this.x;
        this.drawY = this.y + PageItem.originY;
        int left = this.drawX;
        int top = this.drawY;
        // Three looks: focused and selected (white fill), focused only (hover fill), unfocused
        // (border-colored fill); the last setColor of each branch is the text color.
        if (this.linkId == BrowserCanvas.focusIndex) {
            if (this.selected) {
                g.setColor(0xFFFFFF);
                g.fillRect(left, top, this.width, this.height);
                g.setColor(PageItem.colorBackground);
                g.drawRect(left, top, this.width - 1, this.height - 1);
                g.setColor(0x028FFA);
                g.drawRect(left + 1, top + 1, this.width - 3, this.height - 3);
                g.setColor(PageItem.colorPanelAlt);
            } else {
                g.setColor(PageItem.colorHover);
                g.fillRect(left, top, this.width, this.height);
                g.setColor(PageItem.colorBackground);
                g.drawRect(left, top, this.width - 1, this.height - 1);
                g.setColor(0x028FFA);
                g.drawRect(left + 1, top + 1, this.width - 3, this.height - 3);
                g.setColor(PageItem.colorPanelAlt);
            }
        } else {
            g.setColor(PageItem.colorBorder);
            g.fillRect(left, top, this.width, this.height);
            g.setColor(PageItem.colorLinkBlue);
            g.drawRect(left, top, this.width - 1, this.height - 1);
            g.setColor(PageItem.colorPanel);
        }

        if (displayText.length() <= 0) return;
        // Stars are drawn left-aligned with no clipping; anchor 20 equals TOP|LEFT.
        if (inputMode == TextField.PASSWORD) {
            g.drawString(displayText, left + 3, top + 3, 20);
        } else {
            int textX, textY;
            // Long text is right-aligned against a margin and clipped so its end stays visible;
            // e.g. width 100 and charWidth 6 give a limit of 88, so 90 px of text ends at left+88.
            if ((BaseCanvas.font.stringWidth(displayText) >= this.width - 6 - charWidth)) {
                g.setClip(left + 2, top, this.width - 4, this.height);
                textX = left + this.width - 6 - charWidth;
                textY = top + 3;
                g.drawString(displayText, textX, textY, Graphics.TOP | Graphics.RIGHT);
                // Restore a full-screen clip so items painted afterwards are not cut off.
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                return;
            } else {
                textX = left + 3;
                textY = top + 3;
                g.drawString(displayText, textX, textY, 0x14);
            }
        }
    }

    public final void paintEditor(Graphics g) {
        editor.tick();
        // Uses the same width test as render, so the cursor follows short text or sits at the
        // fixed right edge where long text ends.
        if ((BaseCanvas.font.stringWidth(displayText) < this.width - 6 - charWidth)) {
            editor.drawCursor(g, this.drawX + this.textWidth + 3, this.drawY + 3, this.width);
        } else {
            editor.drawCursor(g, this.drawX + this.width - 6 - charWidth, this.drawY + 3, this.width);
        }
        editor.drawCharPicker(g);
        // Also copies the editor's text in when getPendingTicks returns 1, not only on key
        // presses.
        if (editor.getPendingTicks() == 1) {
            this.setText(editor.getText());
        }
    }

    public final void handleKey(int keyCode, int action) {
        // Keys are ignored unless the item has an editor and is selected; after each key the
        // display is resynced from the editor.
        if (this.editorType == 0) {
            if (this.selected) {
                this.editor.handleKey(keyCode, action);
                this.setText(this.editor.getText());
            }
        }
    }

    public final void setText(String value) {
        this.text = value;
        if (inputMode == TextField.PASSWORD) {
            // Stars are rebuilt only while they still fit or when the text got shorter, so the
            // star run stops growing once the box is full but still shrinks on deletion.
            if (this.textWidth < this.width - 6 || this.text.length() < this.displayText.length()) {
                displayText = TextUtil.makeStars(this.text.length());
                textWidth = BaseCanvas.font.stringWidth(this.displayText);
            }
        } else {
            this.displayText = this.text;
            textWidth = BaseCanvas.font.stringWidth(displayText);
        }
    }

    public final String getText() {
        if (inputMode == TextField.PASSWORD) {
            // Encodes the bytes from getBytes(), which uses the platform default charset.
            return Base64.encode(this.text.getBytes());
        } else {
            return this.text;
        }
    }

    public final boolean isPickerOpen() {
        if (this.editorType == 0) {
            return this.editor.isPickerOpen();
        }
        return false;
    }

    public final String getTitle() {
        return title;
    }

    public final String getName() {
        return name;
    }
}
