/*
 * Lays out and browses pages described by the server as hashtables, on a canvas. Each add method
 * places one element at a pen (cursorX, cursorY) that moves left to right and wraps into numbered
 * rows. It appends a PageItem to items, and for a focusable element it appends a Request to links,
 * whose index becomes that item's linkId. pushHistory stores the raw tables of each finished page
 * so back and forward can replay them through engine.handleResponses. onAction sends keys to the
 * pop-up menu first, then to the soft keys, then to a focused input, and last to link navigation,
 * where findLinkRow, linkInRow and rowTops choose the next focus and whether to scroll one row.
 * Scrolling moves the static PageItem.originY, which addItem also reads to find the visible rows.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BrowserCanvas extends BaseCanvas {
    /**
     * Page elements in layout order; a position here is the item index used by focusedItemIndex,
     * activeItem and indexOfItem.
     */
    public Vector items;
    /**
     * Index into links of the focused link, or -1 when the page has none; it is static, so all
     * instances share one value.
     */
    public static int focusIndex;
    /**
     * Holds one Request per focusable element, and an item's linkId is its index here because each
     * item is created with links.size() before its link is appended. Inputs add an empty Request
     * so they also take a focus slot.
     */
    private Vector links;
    /**
     * Stored pages as TableHolder entries, at most five, with historyPos pointing at the one on
     * screen; entries after historyPos are the forward pages.
     */
    private Vector history;
    /**
     * Height of the tallest element placed in the current row so far; newLine adds it plus one
     * pixel to cursorY and then resets it.
     */
    private int rowHeight;
    /**
     * Layout pen: cursorX is where the next element goes, starting at the 5-pixel left margin, and
     * cursorY is the top of the current row in page coordinates.
     */
    public int cursorX;
    private int cursorY;
    /**
     * Page y shown at the top of the view; updateScroll always sets it to the top of
     * firstVisibleRow.
     */
    private int scrollTop;
    public int contentWidth;
    /**
     * Number of rows ended by newLine; it is also the row number stamped on each new item.
     */
    private int rowCount;
    private int viewHeight;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarHeight;
    private int scrollThumbWidth;
    /**
     * Item index of the focused link's first element, or -1.
     */
    private int focusedItemIndex;
    /**
     * True while a focused inline editor is switched on; syncActiveItem applies it again when
     * focus returns to an input, and it holds keys -503 and -504 back from navigation.
     */
    private boolean editing;
    /**
     * Item index of the input that last took focus; it only counts as active while it equals
     * focusedItemIndex.
     */
    private int activeItem;
    /**
     * Rows currently at the top and near the bottom of the view; each scroll step moves both by
     * one.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    private boolean scrollable;
    private int scrollBarWidth;
    /**
     * Index in history of the page on screen, or -1 before the first page is stored.
     */
    private int historyPos;
    private int scrollThumbHeight;
    /**
     * Request that produced the current page; the refresh menu entry sends it again and
     * pushHistory stores it with the page.
     */
    public Request currentLink;
    /**
     * Set each time the menu opens from whether settings exist and a user id is known; it picks
     * the label and the action of menu entry 4.
     */
    private boolean canLogout;
    /**
     * Top y of each ended row, indexed by row number and shared statically; a row not yet ended by
     * newLine has no entry.
     */
    public static IntStack rowTops;
    public static Image errorImage;
    /**
     * Targets of the soft-key buttons a page may define, sent on command 10 (left) or 11 (right).
     */
    private Request leftSoftLink;
    private Request rightSoftLink;
    private boolean hasLeftSoftLink;
    private boolean hasRightSoftLink;
    private int menuIndex;
    private String[] menuLabels;
    private int backgroundColor;
    private int textColor;
    private int borderColor;
    private int selectedTextColor;

    /**
     * Menu entries in order are home page, refresh, forward, help, logout and return to game;
     * onAction acts on menuIndex with the same numbering. The colours are 0xRRGGBB values used
     * when the menu is painted.
     */
    public BrowserCanvas(MboxApp context) {
        super(context);
        menuLabels = new String[6];
        this.menuLabels[0] = "1.专区首页";
        this.menuLabels[1] = "2.刷    新";
        this.menuLabels[2] = "3.前    进";
        this.menuLabels[3] = "4.帮    助";
        this.menuLabels[4] = "5.注销登录";
        this.menuLabels[5] = "6.返回游戏";
        borderColor = 0x001E629D;
        backgroundColor = 0x000B2942;
        textColor = 0x0086B8E6;
        selectedTextColor = 0x00FFFFFF;
        backToMenu = true;
    }

    /**
     * Paints the header bar, then the page items clipped to the content area, then the scroll bar
     * when the page is taller than the view, and last the pop-up menu on top of everything.
     */
    public final void drawBody(Graphics g) {
        g.setFont(font);
        drawHeaderBar(g, 0, 0, screenWidth, contentTop);
        if (items.size() > 0) {
            g.setClip(0, contentTop, screenWidth, viewHeight);
            for (int i = 0; i < items.size(); i++) {
                // The font is reset before every item so a style set by one item's render does not
                // carry into the next.
                g.setFont(font);
                ((PageItem) items.elementAt(i)).render(g);
            }
            // An inline editor of type 0 is painted after all items so its open editor lies over
            // the items around it.
            if (hasActiveInput()) {
                EditorItem editor = (EditorItem) items.elementAt(activeItem);
                if (editor.selected && editor.editorType == 0) {
                    editor.paintEditor(g);
                }
            }
            // The full-screen clip is restored so the scroll bar and the menu are not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (g.getFont() != font) {
            g.setFont(font);
        }
        if (scrollable) {
            g.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            // Thumb offset is scrollTop as a share of the scrollable distance, scaled by 10000 to
            // stay in integer arithmetic, times the free track length. Example: scrollTop 100,
            // cursorY 400, viewHeight 200, scrollBarHeight 202 and thumb 100 give 100*10000/200 =
            // 5000, then 5000*102/10000 = 51. The divisor is positive because scrollable is only
            // set once cursorY exceeds viewHeight.
            int thumbPos = scrollTop * 10000 / (cursorY - viewHeight) * (scrollBarHeight - scrollThumbHeight) / 10000;
            g.setColor(0x0007172E);
            g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(0x00194C83);
            g.drawRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(0x0018386B);
            g.fillRect(scrollBarX + 2, scrollBarY + 1 + thumbPos, scrollThumbWidth, scrollThumbHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (menuOpen) {
            // The menu has one line per label plus 6 pixels of border, sits directly above the
            // soft-key bar, and takes its width from the first label plus 20.
            int menuHeight = lineHeight * menuLabels.length + 6;
            int menuY = screenHeight - barHeight - menuHeight;
            int textWidth = font.stringWidth(menuLabels[0]);
            int menuWidth = textWidth + 20;
            g.setColor(backgroundColor);
            g.fillRect(1, menuY, menuWidth, menuHeight);
            g.setColor(0x0008263F);
            g.drawRect(1, menuY, menuWidth - 1, menuHeight - 1);
            g.setColor(borderColor);
            g.drawRect(2, menuY + 1, menuWidth - 3, menuHeight - 3);
            g.setColor(0x001E629D);
            g.drawRect(2, menuY + 1, menuWidth - 3, menuHeight - 3);
            for (int i = 0; i < menuLabels.length; i++) {
                if (i == menuIndex) {
                    // The selected entry gets the soft-key gradient and the selected text colour.
                    BaseCanvas.drawGradient(g, 4, menuY + 2 + lineHeight * i, menuWidth - 7, lineHeight, softKeyGradient);
                    g.setColor(selectedTextColor);
                } else {
                    g.setColor(textColor);
                }
                // "forward" is greyed out when there is no later page in the history
                if (i == 2 && historyPos >= history.size() - 1) {
                    g.setColor(0x00959595);
                }
                // Each label is centred in the menu box; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawString(menuLabels[i], 1 + (menuWidth - textWidth >> 1), menuY + 3 + lineHeight * i, 20);
            }
        }
    }

    /**
     * Replaces the page with one message by building response tables: blank rows first, then one
     * element with the text and a left offset. They go to engine.handleResponses, the same call
     * used to replay history pages. A null text becomes the no-data message.
     */
    public final void showMessage(String text) {
        if (text == null) {
            text = "无数据";
        }
        // Blank rows fill half the lines that fit above the soft-key bar, and the shift is applied
        // after the division. Example: screenHeight 320, barHeight 20 and lineHeight 20 give
        // 300/20 = 15, then 15 >> 1 = 7.
        int blankLines = (screenHeight - barHeight) / lineHeight >> 1;
        int textWidth = font.stringWidth(text);
        int spaceWidth = 1 + 7;
        // A message wider than the screen will wrap, so half its estimated line count is removed
        // from the blank rows (never below zero) and it keeps the 8-pixel offset. A narrower
        // message is centred instead, e.g. width 240 and text 100 give (240 - 100 - 10) >> 1 = 65.
        if (textWidth > screenWidth) {
            blankLines -= (textWidth / screenWidth + 1) / 2;
            if (blankLines < 0) {
                blankLines = 0;
            }
        } else {
            spaceWidth = screenWidth - textWidth - 10 >> 1;
        }
        if (spaceWidth < 0) {
            spaceWidth = 0;
        }
        // One table per blank row plus one for the message, which is always last.
        Hashtable[] tables = new Hashtable[blankLines + 1];
        for (int i = 0; i < blankLines; i++) {
            tables[i] = new Hashtable();
            tables[i].put("type", PageItem.tagNames[4]);
        }
        tables[tables.length - 1] = new Hashtable();
        tables[tables.length - 1].put("type", PageItem.tagNames[0]);
        tables[tables.length - 1].put("value", text);
        tables[tables.length - 1].put("space", String.valueOf(spaceWidth));
        engine.handleResponses(tables);
    }

    /**
     * Looks up the inputs named in an '&'-separated list and returns them in the list's order,
     * with null where no input matches; e.g. "user&pwd" gives a two-slot array with the user input
     * in slot 0. An input fills only the first slot whose name it matches, and the scan stops once
     * the found count reaches the slot count.
     */
    public final EditorItem[] findInputsByName(String names) {
        String[] nameList = TextUtil.splitItems(names, '&');
        EditorItem[] result = new EditorItem[nameList.length];
        int foundCount = 0;
        for (int i = 0; i < items.size(); i++) {
            PageItem item = (PageItem) items.elementAt(i);
            if (item.kind == 1) {
                EditorItem input = (EditorItem) item;
                for (int j = 0; j < nameList.length; j++) {
                    if (input.getName().equals(nameList[j])) {
                        result[j] = input;
                        if (++foundCount == result.length) {
                            return result;
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends the Request for the element just added, so its index matches that element's linkId;
     * an empty params string leaves the Request's params unset. The first link on a page takes
     * focus.
     */
    private void addLink(String path, String params, String fieldNames) {
        Request req = new Request();
        req.path = path;
        if (params.length() > 0) {
            req.setParams(params);
        }
        req.fieldNames = fieldNames;
        links.addElement(req);
        if (focusIndex == -1) {
            focusIndex = 0;
        }
    }

    /**
     * Builds a Request the same way as addLink but keeps it as the left (type 1) or right (type 2)
     * soft-key target instead of a focusable link; other types discard it.
     */
    private void addSoftKeyLink(String path, String params, String fieldNames, int type) {
        Request req = new Request();
        req.path = path;
        if (params.length() > 0) {
            req.setParams(params);
        }
        req.fieldNames = fieldNames;
        switch (type) {
            default:
                break;
            case 1:
                leftSoftLink = req;
                break;
            case 2:
                rightSoftLink = req;
                break;
        }
    }

    /**
     * During layout this records the last row whose item starts above the soft-key bar at the
     * current scroll, which gives the starting bottom of the visible range.
     */
    private void addItem(PageItem item) {
        if (item.y + PageItem.originY < screenHeight - barHeight) {
            lastVisibleRow = item.row;
        }
        items.addElement(item);
    }

    /**
     * Attribute lv picks where a button goes. 0 places it inline as a focusable label link. 1 or 2
     * makes it the left or right soft key, writing its caption to labels[10] or labels[11] and
     * setting the flag pushHistory reads to choose command 10 or 11. Any other lv adds nothing.
     */
    public final void addButton(Hashtable table) {
        String href = GameClient.getString(table, "href");
        String name = GameClient.getString(table, "name");
        String value = GameClient.getString(table, "value");
        int softKey = GameClient.getInt(table, "lv", 0);
        switch (softKey) {
            default:
                break;
            case 0: {
                LabelItem label = new LabelItem(rowCount, items.size(), links.size());
                int width = font.stringWidth(value);
                label.setLabel(name, value, softKey);
                // An element that would cross contentWidth starts a new row first; addInput and
                // addImage make the same check.
                if (cursorX + width > contentWidth) {
                    newLine();
                }
                label.setBounds(cursorX, cursorY, width, lineHeight);
                cursorX += width;
                if (label.height > rowHeight) {
                    rowHeight = label.height;
                }
                addItem(label);
                addLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"));
                break;
            }
            case 1:
                labels[10] = value;
                hasLeftSoftLink = true;
                addSoftKeyLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"), softKey);
                break;
            case 2:
                hasRightSoftLink = true;
                labels[11] = value;
                addSoftKeyLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"), softKey);
                break;
        }
    }

    /**
     * Attribute imp picks the TextField constraint: 1 numeric, 2 password, 3 decimal, 4 phone
     * number, 5 e-mail, 6 URL, 7 uneditable, any other value ANY. len sets the maximum length
     * (default 20), size the width in pixels (default 0) and lv the editor type (default 1). Type
     * 0 is edited inline; other types open a TextBox.
     */
    public final void addInput(Hashtable table) {
        String name = GameClient.getString(table, "name");
        String prompt = GameClient.getString(table, "prompt");
        int maxSize = GameClient.getInt(table, "len", 20);
        int width = GameClient.getInt(table, "size", 0);
        int constraints = GameClient.getInt(table, "imp", 0);
        switch (constraints) {
            default:
                constraints = TextField.ANY;
                break;
            case 1:
                constraints = TextField.NUMERIC;
                break;
            case 2:
                constraints = TextField.PASSWORD;
                break;
            case 3:
                constraints = TextField.DECIMAL;
                break;
            case 4:
                constraints = TextField.PHONENUMBER;
                break;
            case 5:
                constraints = TextField.EMAILADDR;
                break;
            case 6:
                constraints = TextField.URL;
                break;
            case 7:
                constraints = TextField.UNEDITABLE;
                break;
        }
        int editorType = GameClient.getInt(table, "lv", 1);
        EditorItem editor = new EditorItem(rowCount, items.size(), links.size(), constraints, maxSize, editorType, context);
        if (cursorX + width > contentWidth) {
            newLine();
        }
        editor.setBounds(cursorX, cursorY, width, lineHeight);
        editor.setCaptions(prompt, name);
        cursorX += width;
        if (editor.height > rowHeight) {
            rowHeight = editor.height;
        }
        addItem(editor);
        // Each input gets an empty link so it joins focus navigation and its linkId has a matching
        // entry.
        addLink("", "", "");
        // When the input is the page's first link, focus already points at it, so it becomes the
        // focused and active item at once.
        if (links.size() == 1) {
            focusedItemIndex = indexOfItem(focusIndex);
            activeItem = focusedItemIndex;
        }
    }

    /**
     * Attribute id is a 1-based index into images; a missing or out-of-range id falls back to
     * errorImage and passes -1 to setLayout. align defaults to 1 and valign to 2, and only an
     * image with a non-empty href gets a link.
     */
    public final void addImage(Hashtable table) {
        String href = GameClient.getString(table, "href");
        boolean isLink = href.length() > 0;
        int imageIndex = GameClient.getInt(table, "id", -1);
        Image img;
        if (images.size() > 0 && imageIndex > 0 && imageIndex <= images.size()) {
            img = (Image) images.elementAt(imageIndex - 1);
        } else {
            img = errorImage;
            imageIndex = -1;
        }
        int width = img.getWidth();
        int height = img.getHeight();
        ImageItem item = new ImageItem(rowCount, items.size(), isLink, links.size());
        if (cursorX + width > contentWidth) {
            newLine();
        }
        if (height > rowHeight) {
            rowHeight = height;
        }
        item.setBounds(cursorX, cursorY, width, height);
        item.setLayout(imageIndex, GameClient.getInt(table, "align", 1), GameClient.getInt(table, "valign", 2));
        cursorX += width;
        addItem(item);
        if (isLink) {
            addLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"));
        }
    }

    /**
     * When size or style is given, a system-face font is built: style values 1 to 7 pass straight
     * through as a Font style mask, and size 1 means large, 2 medium and anything else small.
     * color defaults to 0xFF000000, and space shifts only where each run is drawn.
     */
    public final void addText(Hashtable table) {
        String value = GameClient.getString(table, "value");
        String href = GameClient.getString(table, "href");
        boolean isLink = href.length() > 0;
        int remainingWidth = contentWidth - cursorX;
        int sizeAttr = GameClient.getInt(table, "size", -1);
        int styleAttr = GameClient.getInt(table, "style", -1);
        Font textFont;
        if (sizeAttr < 0 && styleAttr < 0) {
            textFont = font;
        } else {
            int fontStyle = 0;
            switch (styleAttr) {
                case 1:
                    fontStyle = 1;
                    break;
                case 2:
                    fontStyle = 2;
                    break;
                case 3:
                    fontStyle = 3;
                    break;
                case 4:
                    fontStyle = 4;
                    break;
                case 5:
                    fontStyle = 5;
                    break;
                case 6:
                    fontStyle = 6;
                    break;
                case 7:
                    fontStyle = 7;
                    break;
                default:
                    fontStyle = 0;
                    break;
            }
            int fontSize = Font.SIZE_SMALL;
            switch (sizeAttr) {
                default:
                    fontSize = Font.SIZE_SMALL;
                    break;
                case 1:
                    fontSize = Font.SIZE_LARGE;
                    break;
                case 2:
                    fontSize = Font.SIZE_MEDIUM;
                    break;
            }
            textFont = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
        }
        int textColor = GameClient.getInt(table, "color", 0xFF000000);
        int textWidth = textFont.stringWidth(value);
        int leftOffset = GameClient.getInt(table, "space", 0);
        // If the text is wider than what is left of the row and the pen is past the left margin,
        // the part that fits goes on the current row first. The rest is wrapped to contentWidth -
        // 5, and every wrapped line, including the first, starts a new row. Example: with 60
        // pixels left, a 200-pixel string puts the prefix that fits in 60 pixels here and the
        // remainder on the following rows.
        if (textWidth > remainingWidth) {
            if (cursorX != 5) {
                String fragment = TextUtil.truncateToWidth(value, remainingWidth, textFont);
                addTextRun(fragment, isLink, textColor, textFont.getStyle(), textFont.getSize(), leftOffset);
                value = value.substring(fragment.length(), value.length());
            }
            String[] wrappedLines = TextUtil.wrapText(value, textFont, contentWidth - 5);
            for (int i = 0; i < wrappedLines.length; i++) {
                newLine();
                addTextRun(wrappedLines[i], isLink, textColor, textFont.getStyle(), textFont.getSize(), leftOffset);
            }
        } else {
            addTextRun(value, isLink, textColor, textFont.getStyle(), textFont.getSize(), leftOffset);
        }
        // One link is added after all fragments, so every fragment of a wrapped link text carries
        // the same linkId.
        if (isLink) {
            addLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"));
        }
    }

    /**
     * Places one fragment at the pen; leftOffset moves only its drawn x, and cursorX advances by
     * the label width alone.
     */
    private void addTextRun(String value, boolean isLink, int color, int style, int size, int leftOffset) {
        TextLabel label = new TextLabel(value, rowCount, items.size(), isLink, links.size());
        label.setPosition(cursorX + leftOffset, cursorY);
        label.setFont(color, style, size);
        cursorX += label.width;
        if (label.height > rowHeight) {
            rowHeight = label.height;
        }
        addItem(label);
    }

    /**
     * Ends the current row: records its top in rowTops, moves the pen below it with a one-pixel
     * gap, resets the row height to the lineHeight - 2 minimum and counts the row.
     */
    public final void newLine() {
        cursorX = 5;
        rowTops.add(cursorY);
        cursorY += rowHeight + 1;
        rowHeight = lineHeight - 2;
        rowCount++;
    }

    /**
     * Adds the final row's height to cursorY without recording it in rowTops. If the page is now
     * taller than the view, it turns on scrolling and sizes the thumb as viewHeight / cursorY of
     * the track, scaled by 10000. Example: viewHeight 200, cursorY 400 and scrollBarHeight 202
     * give 200*10000/400 = 5000, then 5000*200/10000 = 100. The thumb is never shorter than one
     * line.
     */
    public final void advanceLine() {
        cursorY += rowHeight + 1;
        if (cursorY > viewHeight) {
            scrollable = true;
            scrollThumbHeight = viewHeight * 10000 / cursorY * (scrollBarHeight - 2) / 10000;
            if (scrollThumbHeight < lineHeight) {
                scrollThumbHeight = lineHeight;
            }
        }
    }

    /**
     * Adds a horizontal element, optionally with repeated text, an inset, a height and a colour;
     * an empty value is passed to setRepeatedText as null. A rule without href gets linkId -1,
     * which no link index equals.
     */
    public final void addRule(Hashtable table) {
        String value = GameClient.getString(table, "value");
        String href = GameClient.getString(table, "href");
        int inset = GameClient.getInt(table, "space", 0);
        int height = GameClient.getInt(table, "height", 0);
        int color = GameClient.getInt(table, "color", 0xFF000000);
        boolean isLink = href.length() > 0;
        if (value.length() <= 0) {
            value = null;
        }
        TextLine item = new TextLine(rowCount, items.size(), isLink, isLink ? links.size() : -1);
        item.setRepeatedText(value, inset, height, color);
        item.y = cursorY;
        // Moving the pen to contentWidth - inset leaves only inset pixels of the row for whatever
        // follows.
        cursorX = contentWidth - inset;
        if (height > rowHeight) {
            rowHeight = height;
        }
        addItem(item);
        if (isLink) {
            addLink(href, GameClient.getString(table, "cache"), GameClient.getString(table, "addField"));
        }
    }

    /**
     * Only in browse mode 1, stores a finished page for back and forward if it is non-empty and
     * was not reached through a redirect, then sets the soft keys for the page.
     */
    public final void pushHistory(Hashtable[] tables) {
        if (mode == 1) {
            if (tables != null && tables.length > 0 && !currentLink.redirect) {
                TableHolder holder = new TableHolder(this, tables, currentLink);
                int historySize = history.size();
                // Opening a new page while viewing an earlier one drops the forward pages before
                // appending.
                if (historyPos != historySize - 1) {
                    for (int i = historySize - 1; i > historyPos; i--) {
                        history.removeElementAt(i);
                    }
                }
                // at most five pages are kept; the oldest one is dropped first
                if (history.size() < 5) {
                    historyPos++;
                    history.addElement(holder);
                } else {
                    history.removeElementAt(0);
                    history.addElement(holder);
                }
            }
            // The left key opens the menu (5) unless the page defined a left soft link (10). The
            // right key goes to the page's right soft link (11), else back in history (9), else
            // the exit prompt (4).
            byte leftCmd = hasLeftSoftLink ? (byte) 10 : (byte) 5;
            byte rightCmd = hasRightSoftLink ? (byte) 11 : (hasHistoryBack() ? (byte) 9 : (byte) 4);
            setCommands(leftCmd, rightCmd);
        }
    }

    private boolean hasHistoryBack() {
        return historyPos > 0;
    }

    /**
     * Clears everything that belongs to one laid-out page, including the static focus and row
     * tops, but keeps history and historyPos.
     */
    public final void reset() {
        cursorX = 5;
        cursorY = 0;
        scrollTop = 0;
        PageItem.originY = PageItem.pageTop - scrollTop;
        rowCount = 0;
        activeItem = -1;
        focusedItemIndex = -1;
        focusIndex = -1;
        firstVisibleRow = 0;
        lastVisibleRow = 0;
        scrollable = false;
        hasLeftSoftLink = false;
        hasRightSoftLink = false;
        rowHeight = 0;
        items.removeAllElements();
        links.removeAllElements();
        rowTops.clear();
    }

    /**
     * Mode 0 shows the login-required message with commands 6 and 4. Mode 1 starts browsing with
     * historyPos at -1 and focus and editing cleared. Any other value only stores the mode.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        backToMenu = true;
        switch (newMode) {
            default:
                break;
            case 1:
                setCommands((byte) 5, (byte) 4);
                historyPos = -1;
                editing = false;
                scrollable = false;
                activeItem = -1;
                focusedItemIndex = -1;
                break;
            case 0:
                showMessage("包月游戏运行时,必须登录,请先登录!");
                setCommands((byte) 6, (byte) 4);
                break;
        }
    }

    /**
     * The connecting message is shown before the request is sent, so the screen has content while
     * it runs.
     */
    public final void showConnecting(int requestType) {
        showMessage("正在连接中...请稍后!");
        engine.sendRequest(requestType);
    }

    /**
     * Finds the row focus should move to, or -1. Odd directions scan forward: 5 returns the
     * focused link's row, 1 the row of a later link lying below it, and 3 the row of the next
     * later link. Even directions scan backward: 0 returns the row of an earlier link lying above,
     * and 2 the row of the nearest earlier link. Links are compared by linkId, which grows in
     * layout order.
     */
    private int findLinkRow(int direction) {
        int row = 0;
        int i;
        if (direction % 2 == 1) {
            for (i = 0; i < items.size(); i++) {
                PageItem item = (PageItem) items.elementAt(i);
                if (item.linkId == focusIndex) {
                    row = item.row;
                    if (direction == 5) {
                        return row;
                    }
                }
                if (item.linkId > focusIndex && item.hasLink) {
                    if (direction == 1 && item.row > row) {
                        return item.row;
                    }
                    if (direction == 3) {
                        return item.row;
                    }
                }
            }
            return -1;
        }
        for (i = items.size() - 1; i >= 0; i--) {
            PageItem item = (PageItem) items.elementAt(i);
            if (item.linkId == focusIndex) {
                row = item.row;
            }
            // While the next row starts with the focused link, row moves down, so a focused link
            // that wraps onto later rows is measured from its lowest row.
            if (linkInRow(row + 1, 0) == focusIndex) {
                row++;
            }
            if (item.linkId < focusIndex && item.hasLink) {
                if (direction == 0 && item.row < row) {
                    return item.row;
                }
                if (direction == 2) {
                    return item.row;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index in items of the first element with the given linkId, or -1.
     */
    private int indexOfItem(int linkId) {
        for (int i = 0; i < items.size(); i++) {
            PageItem item = (PageItem) items.elementAt(i);
            if (item.linkId == linkId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the top y of the row, or of the row after it when skip is non-zero, because the
     * first pass only clears skip; rows outside rowTops give 0. Example: rowTop(3, 1) returns
     * rowTops.get(4).
     */
    private int rowTop(int row, int skip) {
        for (int i = row; i >= 0 && i < rowTops.getSize(); i++) {
            if (skip == 0) {
                return rowTops.get(i);
            }
            skip = 0;
        }
        return 0;
    }

    /**
     * Returns the linkId of the first link element in the row, or -1 if the row has none.
     */
    private int linkInRow(int row, int unused) {
        int linkId = -1;
        for (int i = 0; i < items.size(); i++) {
            PageItem item = (PageItem) items.elementAt(i);
            if (item.hasLink && item.row == row) {
                linkId = item.linkId;
                break;
            }
        }
        return linkId;
    }

    /**
     * Direction 0 jumps to the first link of an earlier row; direction 2 steps to the previous
     * link only if its row is not above firstVisibleRow. Then, if there are rows above, it scrolls
     * up one row when no earlier link exists or focus is at or above the threshold. The threshold
     * is the row just past the middle of the visible range: first 2 and last 10 give 2 + 4 + 1 =
     * 7.
     */
    private void navigateUp(int direction) {
        if (hasActiveInput()) {
            EditorItem editor = (EditorItem) items.elementAt(activeItem);
            // The input losing focus is deselected first; syncActiveItem selects the newly focused
            // input again if editing stays on.
            editor.selected = false;
        }
        int nextRow = findLinkRow(direction);
        int currentRow = findLinkRow(5);
        if (nextRow != -1) {
            if (direction == 0) {
                focusIndex = linkInRow(nextRow, 0);
                focusedItemIndex = indexOfItem(focusIndex);
            } else if (direction == 2 && nextRow >= firstVisibleRow && focusIndex > 0) {
                focusIndex--;
                focusedItemIndex = indexOfItem(focusIndex);
            }
        }
        int threshold = firstVisibleRow + (lastVisibleRow - firstVisibleRow) / 2 + 1;
        if (firstVisibleRow > 0) {
            boolean needScroll = false;
            if (nextRow == -1) {
                needScroll = true;
            } else if (direction == 0 && currentRow <= threshold) {
                needScroll = true;
            } else if (currentRow > nextRow & currentRow <= threshold) {
                needScroll = true;
            } else if (direction == 3 && rowTop(nextRow, 1) < scrollTop) {
                needScroll = true;
            }
            if (needScroll) {
                firstVisibleRow--;
                lastVisibleRow--;
                updateScroll();
            }
        }
        syncActiveItem();
    }

    /**
     * Direction 1 jumps to the first link of a lower row and 3 steps to the next link, both only
     * if the target row is within lastVisibleRow. It scrolls down one row, while page content
     * still extends below the view, when no later link exists, focus is at or below the threshold,
     * or the target row starts below the view. lastVisibleRow stops growing at rowCount.
     */
    private void navigateDown(int direction) {
        if (hasActiveInput()) {
            EditorItem editor = (EditorItem) items.elementAt(activeItem);
            editor.selected = false;
        }
        int nextRow = findLinkRow(direction);
        int currentRow = findLinkRow(5);
        if (nextRow != -1) {
            if (direction == 1 && nextRow <= lastVisibleRow) {
                focusIndex = linkInRow(nextRow, 0);
                focusedItemIndex = indexOfItem(focusIndex);
            } else if (direction == 3 && nextRow <= lastVisibleRow && focusIndex < links.size()) {
                focusIndex++;
                focusedItemIndex = indexOfItem(focusIndex);
            }
        }
        int threshold = firstVisibleRow + (lastVisibleRow - firstVisibleRow) / 2 + 1;
        if (cursorY - scrollTop >= viewHeight) {
            boolean needScroll = false;
            if (nextRow == -1) {
                needScroll = true;
            } else if (direction == 1 && currentRow >= threshold) {
                needScroll = true;
            } else if (direction == 3 && currentRow < nextRow && currentRow >= threshold) {
                needScroll = true;
            } else if (rowTop(nextRow, 0) > scrollTop + viewHeight) {
                needScroll = true;
            }
            if (needScroll) {
                firstVisibleRow++;
                if (lastVisibleRow < rowCount) {
                    lastVisibleRow++;
                }
                updateScroll();
            }
        }
        syncActiveItem();
    }

    /**
     * The scroll position is always a row top, and item placement follows it through the shared
     * PageItem.originY.
     */
    private void updateScroll() {
        scrollTop = rowTop(firstVisibleRow, 0);
        PageItem.originY = PageItem.pageTop - scrollTop;
    }

    /**
     * If the focused element is an input (kind 1), it becomes the active input and is selected
     * again when inline editing was on; focusing any other element ends editing.
     */
    private void syncActiveItem() {
        if (focusedItemIndex != -1) {
            PageItem item = (PageItem) items.elementAt(focusedItemIndex);
            if (item.kind == 1) {
                activeItem = focusedItemIndex;
                if (editing) {
                    EditorItem editor = (EditorItem) item;
                    editor.selected = true;
                }
            } else {
                editing = false;
            }
        }
    }

    /**
     * An input is active only while it is also the focused item; moving focus away keeps
     * activeItem but makes this false.
     */
    private boolean hasActiveInput() {
        return activeItem >= 0 && activeItem == focusedItemIndex;
    }

    public final void refresh() {
    }

    /**
     * In mode 0 only two keys act: -507 gives the exit prompt, and -506 sends
     * context.pendingRequest and enters mode 1. In mode 1 an open menu takes every key; otherwise
     * soft keys -507 and -506 are handled. Next a focused input gets the key and may let it move
     * focus, and last the keys move focus or follow the focused link.
     */
    protected final void onAction() {
        switch (mode) {
            default:
                return;
            case 0: {
                switch (keyCode) {
                    default:
                        return;
                    case -507: {
                        if (rightCommand == 4) {
                            showMessage("您确定要退出吗?", 1);
                        }
                        return;
                    }
                    case -506: {
                        if (leftCommand == 6) {
                            showConnecting(context.pendingRequest);
                            setMode(1);
                        }
                        return;
                    }
                }
            }
            case 1: {
                if (menuOpen) {
                    switch (keyCode) {
                        default:
                            return;
                        case -507: {
                            menuOpen = false;
                            setCommands(prevLeftCommand, prevRightCommand);
                            return;
                        }
                        case -502: {
                            // Menu selection wraps both ways; adding length - 1 keeps the modulo
                            // operand non-negative, so from entry 0 it goes to entry 5.
                            menuIndex = (menuIndex + 1) % menuLabels.length;
                            return;
                        }
                        case -501: {
                            menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
                            return;
                        }
                        case -506:
                        case -505: {
                            menuOpen = false;
                            switch (menuIndex) {
                                default:
                                    return;
                                case 0: {
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    engine.sendRequest(10);
                                    return;
                                }
                                case 1: {
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    engine.sendWithFields(currentLink, null);
                                    return;
                                }
                                // Forward replays the next stored page through
                                // engine.handleResponses and recomputes the soft keys the same way
                                // pushHistory does.
                                case 2: {
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    if (historyPos < history.size() - 1) {
                                        historyPos++;
                                        TableHolder holder = (TableHolder) history.elementAt(historyPos);
                                        engine.handleResponses(holder.tables);
                                        byte leftCmd = hasLeftSoftLink ? (byte) 10 : (byte) 5;
                                        byte rightCmd = hasRightSoftLink ? (byte) 11 : (hasHistoryBack() ? (byte) 9 : (byte) 4);
                                        setCommands(leftCmd, rightCmd);
                                    }
                                    return;
                                }
                                case 3: {
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    engine.sendRequest(100);
                                    return;
                                }
                                case 4: {
                                    setCommands(prevLeftCommand, prevRightCommand);
                                    // With a known user, the entry asks for confirmation and sets
                                    // confirmingLogout; otherwise it sends request 101 instead.
                                    if (canLogout) {
                                        showMessage("你确定要注销当前的号码吗?", 1);
                                        confirmingLogout = true;
                                    } else {
                                        engine.sendRequest(101);
                                    }
                                    return;
                                }
                                case 5: {
                                    // Leaving releases the page state and saves settings, then
                                    // switches the display to context.screen.
                                    onBack();
                                    context.display.setCurrent(context.screen);
                                    return;
                                }
                            }
                        }
                    }
                }
                switch (keyCode) {
                    default:
                        break;
                    case -507: {
                        // While engine.state is 1, the right key only cancels a request not yet
                        // received and the left key is ignored, so no other action starts
                        // meanwhile.
                        if (engine.state == 1) {
                            if (!engine.received) {
                                engine.cancel();
                                engine.state = 0;
                            }
                            return;
                        }
                        switch (rightCommand) {
                            case 4: {
                                showMessage("您确定要退出吗?", 1);
                                return;
                            }
                            case 9: {
                                // Back moves historyPos down one and replays that page; the bounds
                                // check keeps it within history.
                                if (historyPos > 0 && historyPos < history.size()) {
                                    historyPos--;
                                    TableHolder holder = (TableHolder) history.elementAt(historyPos);
                                    engine.handleResponses(holder.tables);
                                    byte leftCmd = hasLeftSoftLink ? (byte) 10 : (byte) 5;
                                    byte rightCmd = hasRightSoftLink ? (byte) 11 : (hasHistoryBack() ? (byte) 9 : (byte) 4);
                                    setCommands(leftCmd, rightCmd);
                                }
                                return;
                            }
                            case 11: {
                                // The soft link is sent with the inputs named in its fieldNames,
                                // and the previous commands are restored.
                                engine.sendWithFields(rightSoftLink, findInputsByName(rightSoftLink.fieldNames));
                                setCommands(prevLeftCommand, prevRightCommand);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    case -506: {
                        if (engine.state == 1) {
                            return;
                        }
                        switch (leftCommand) {
                            default:
                                return;
                            case 5: {
                                menuOpen = true;
                                // Entry 4 is relabelled each time the menu opens, and the menu
                                // sets the soft keys to 6 and 9 until it closes.
                                if (context.settings != null && context.hasUserId()) {
                                    canLogout = true;
                                    menuLabels[4] = "5.注销登录";
                                } else {
                                    canLogout = false;
                                    menuLabels[4] = "5.QQ登录";
                                }
                                setCommands((byte) 6, (byte) 9);
                                return;
                            }
                            case 10: {
                                engine.sendWithFields(leftSoftLink, findInputsByName(leftSoftLink.fieldNames));
                                setCommands(prevLeftCommand, prevRightCommand);
                                return;
                            }
                        }
                    }
                }
                // The focused input sees the key before navigation does. Keys -501 and -502 still
                // move focus unless its picker is open; -503 and -504 also wait while inline
                // editing is on.
                if (hasActiveInput()) {
                    EditorItem input = (EditorItem) items.elementAt(activeItem);
                    input.handleKey(keyCode, gameAction);
                    switch (keyCode) {
                        case -501:
                            if (!input.isPickerOpen()) {
                                navigateUp(0);
                                return;
                            }
                            return;
                        case -502:
                            if (!input.isPickerOpen()) {
                                navigateDown(1);
                                return;
                            }
                            return;
                        case -503:
                            if (!(input.isPickerOpen() || editing)) {
                                navigateUp(2);
                                return;
                            }
                            return;
                        case -504:
                            if (!(input.isPickerOpen() || editing)) {
                                navigateDown(3);
                                return;
                            }
                            return;
                        case -505:
                            // For type 0 inputs, -505 toggles inline editing; other types are
                            // edited through a full-screen TextBox.
                            if (input.editorType == 0) {
                                input.selected = !input.selected;
                                editing = input.selected;
                                return;
                            }
                            // The TextBox and its two commands are created once and reused; each
                            // use resets the limit, constraints, title and text for the current
                            // input and sends commands to commandAction.
                            if (textBox == null) {
                                textBox = new TextBox("请输入", "", 16, TextField.ANY);
                                okCommand = new Command("确定", Command.OK, 1);
                                backCommand = new Command("返回", Command.BACK, 1);
                            }
                            EditorItem inputRef = (EditorItem) items.elementAt(activeItem);
                            textBox.setMaxSize(inputRef.limit);
                            textBox.setConstraints(inputRef.inputMode);
                            textBox.setTitle(inputRef.getTitle());
                            textBox.setString("");
                            textBox.addCommand(okCommand);
                            textBox.addCommand(backCommand);
                            textBox.setCommandListener(this);
                            context.display.setCurrent(textBox);
                            return;
                        default:
                            return;
                    }
                }
                switch (keyCode) {
                    case -505: {
                        // Follows the focused link, sending the values of the inputs named in its
                        // fieldNames.
                        if (links.size() > 0) {
                            Request req = (Request) links.elementAt(focusIndex);
                            EditorItem[] fields = findInputsByName(req.fieldNames);
                            engine.sendWithFields(req, fields);
                        }
                        return;
                    }
                    case -504: {
                        navigateDown(3);
                        return;
                    }
                    case -503: {
                        navigateUp(2);
                        return;
                    }
                    case -502: {
                        navigateDown(1);
                        return;
                    }
                    case -501: {
                        navigateUp(0);
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The TextBox text is copied into the active input only on OK; both commands return the
     * display to this canvas.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            EditorItem editor = (EditorItem) items.elementAt(activeItem);
            editor.setText(textBox.getString());
        }
        context.display.setCurrent(this);
    }

    /**
     * Calls release, saves the serialized settings through context.saveRecord and stops the engine
     * queue. It also nulls the page collections and static references, so items, links, rowTops
     * and history must be created again before another page is laid out.
     */
    public final void onBack() {
        release();
        context.saveRecord(NetworkConnection.serialize(context.settings));
        errorImage = null;
        items.removeAllElements();
        links.removeAllElements();
        rowTops.clear();
        items = null;
        links = null;
        rowTops = null;
        history.removeAllElements();
        history = null;
        currentLink = null;
        leftSoftLink = null;
        rightSoftLink = null;
        engine.stopQueue();
    }

    /**
     * Runs only while initialized is false. It creates the collections and the geometry: a 5-pixel
     * scroll bar 1 pixel from the right edge, contentWidth reduced by the bar plus 2 pixels, and
     * viewHeight as the space between the header and the soft-key bar. If the image load fails,
     * the trace is printed and errorImage stays null.
     */
    public final void initialize() {
        if (initialized) {
            return;
        }
        super.initLayout(true);
        activeItem = -1;
        focusedItemIndex = -1;
        items = new Vector();
        links = new Vector();
        history = new Vector();
        images = new Vector();
        rowTops = new IntStack(this);
        scrollBarWidth = 5;
        scrollBarX = screenWidth - scrollBarWidth - 1;
        scrollBarY = contentTop + 1;
        scrollBarHeight = screenHeight - contentTop - barHeight - 2;
        scrollThumbWidth = scrollBarWidth - 2;
        scrollThumbHeight = 0;
        contentWidth = screenWidth - scrollBarWidth - 2;
        viewHeight = screenHeight - contentTop - barHeight;
        PageItem.pageTop = contentTop + 2;
        try {
            errorImage = Image.createImage("/com/tencent/mbox/error.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initialized = true;
        canLogout = false;
    }

    /**
     * The type argument is ignored; the message is shown the same way as any other.
     */
    public final void showPageMessage(int type, String message) {
        showMessage(message);
    }

    protected final void onFallbackKey() {
    }
}
