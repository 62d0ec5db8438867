import java.util.Vector;

public class MenuScreen {

    static int     team_slot;
    static int     team_cursor;
    static int     itemCount;
    static byte    member_count;
    static byte    slot_index;
    static short[][]       member_slots;
    static int             panelNumber;
    static byte            menuState;
    static short[]   slotData;
    static Vector    inventory;
    static short[]   slotIndices;
    static int         memberCursor;
    static int             panelWidth;
    static final byte SCROLL_DELAY       = 20;
    static byte            lastKey;
    static byte            animOffset;
    static int             animX;
    static int             animY;
    static byte            barWidth;
    static byte            barMax;
    
    static char[][] helpText;
    static char[][] aboutText;
    static char[][] helpPageText;
    static String[] helpLines;
    
    static byte        tutorialId;
    static byte        tutorialPage;
    
    static String[][]          tutorialPages;
    
    private static void drawItemPanel(int i, int j, int k, int l) {
        i -= panelWidth / 2;
        Painter.drawSprite(11, 53, i, j, (byte)0, (byte)0, 10000);
        Painter.drawSprite(11, 53, i + 54, j, (byte)0, (byte)1, 10000);
        Painter.drawTile(11, 38, i + 18, j + 18, 1, 2, 0, 0, (byte)0, (byte)0, 10000);
        Painter.drawSpriteRegion(11, 20, i + 66, j + 14, 0, 0, 20, 20, (byte)0, (byte)0, 10000);
        // The slot grid is five columns wide
        short aword0[] = (short[])inventory.elementAt(slotIndices[member_count * 5 + slot_index]);
        byte byte0 = Items.categoryOf(aword0[1]);
        short word0 = Items.indexInCategory(aword0[1]);
        switch(byte0) {
            default:
                break;

            case 0:
                Painter.drawTile(11, 21, i + 66, j + 14, 18, 1, Items.smallIconItems[word0].iconFrame, 0, (byte)0, (byte)0, 10000);
                break;

            case 1:
                Painter.drawTile(11, 22, i + 66, j + 14, 36, 1, Items.largeIconItems[word0].largeIconFrame, 0, (byte)0, (byte)0, 10000);
                break;
        }
        Painter.drawSprite(11, 56, i + 24, j + 41, (byte)0, (byte)0, 10000);
        Painter.drawSprite(11, 56, i + 24, j + 64, (byte)0, (byte)0, 10000);
        Painter.drawNumber(k, 11, 28, i + 54, j + 47, 10, 1, (byte)4, 10000);
        Painter.drawTile(11, 69, i + 14, j + 45, 2, 1, 0, 0, (byte)0, (byte)0, 10000);
        Painter.drawTile(11, 69, i + 79, j + 45, 2, 1, 1, 0, (byte)0, (byte)0, 10000);
        Painter.drawSprite(11, 1, i + 14, j + 66, (byte)0, (byte)0, 10000);
        Painter.drawNumber(panelNumber, 11, 28, i + 54, j + 70, 10, 1, (byte)4, 10000);
    }

    private static void drawArrows(int i, int j, int k) {
        int l = (GMIDlet.tick % 6) / 3;
        k += l == 0 ? 1 : 0;
        Painter.drawSpriteRegion(11, 26, i - k - 9, j - 7, l * 9, 0, 9, 13, (byte)0, (byte)0, 10000);
        Painter.drawSpriteRegion(11, 26, i + k, j - 7, l * 9, 0, 9, 13, (byte)0, (byte)1, 10000);
    }

    public static void drawScrollingList(String as[], int i, int j, int k, int l, 
            int i1, int j1) {
        
        if(as == null) {
            return;
        }
        Painter.setClipRect(i, j, k, l, j1);
        int k1 = l / lastKey;
        int l1 = as.length;
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animY = 0;
        }
        if(l1 > k1) {
            if(animOffset > 0) {
                animOffset--;
            }
            if(animOffset == 0) {
                animY += 2;
                if(animY >= l1 * lastKey) {
                    animY = -l - 5;
                }
            }
        }
        for(int i2 = 0; i2 < l1; i2++) {
            Painter.drawString(as[i2], i, j + lastKey * i2 - animY, (byte)0, i1, j1);
        }

        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, j1);
    }

    public static void drawScrollingListSpaced(String as[], int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if(as == null) {
            return;
        }
        Painter.setClipRect(i, j, k, l, l1);
        int i2 = l / j1;
        int j2 = as.length;
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animY = 0;
        }
        if(animOffset > 0) {
            animOffset--;
        }
        if(animOffset == 0) {
            animY += 2;
            if(animY >= 2 * j1 * j2) {
                animY = 0;
            }
        }
        for(int k2 = 0; k2 < j2; k2++) {
            Painter.drawString(as[k2], i, j + l + j1 * k2 - animY, (byte)0, k1, l1);
        }

        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, l1);
    }

    public static void drawScrollingListOutlined(String as[], int i, int j, int k, int l, int i1, 
            int j1, int k1) {
        
        Painter.setClipRect(i, j, k, l, k1);
        int i2 = l / lastKey;
        int j2 = as.length;
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animY = 0;
        }
        if(j2 > i2) {
            if(animOffset > 0) {
                animOffset--;
            }
            if(animOffset == 0) {
                animY += 2;
                if(animY >= lastKey * j2) {
                    animY = -l - 5;
                }
            }
        }
        for(int k2 = 0; k2 < j2; k2++) {
            byte abyte0[][] = {
                {
                    1, 0
                }, {
                    0, 1
                }, {
                    -1, 0
                }, {
                    0, -1
                }
            };
            for(int l2 = 0; l2 < abyte0.length; l2++) {
                Painter.drawString(as[k2], i + abyte0[l2][0], j + abyte0[l2][1] + lastKey * k2 - animY, (byte)0, i1, k1);
            }

            Painter.drawString(as[k2], i, j + lastKey * k2 - animY, (byte)0, j1, k1);
        }

        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, k1);
    }

    public static void drawScrollingText(String s1, int i, int j, int k, int l, int i1, int j1) {
        Painter.setClipRect(i, j, k, l, j1);
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animX = 0;
        }
        if(animOffset > 0) {
            animOffset--;
        }
        if(animOffset == 0) {
            animX -= 2;
            if(animX <= -(s1.length() * GameCanvas.charWidth)) {
                animX = k + 5;
            }
        }
        Painter.drawString(s1, i + animX, j, (byte)0, i1, j1);
        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, j1);
    }

    public static void drawScrollingCharText(char chars[][], int i, int j, int k, int l, int i1) {
        Painter.setClipRect(i, j, k, l, i1);
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animX = 0;
        }
        if(animOffset > 0) {
            animOffset--;
        }
        if(animOffset == 0) {
            animX -= 2;
            if(animX <= -(chars[0].length * GameCanvas.charWidth)) {
                animX = k + 5;
            }
        }
        Painter.drawCharRows(chars, i + animX, j, GameCanvas.charWidth, GameCanvas.lineSpacing, chars[0].length, (byte)0, i1);
        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, i1);
    }

    public static void drawCharList(char chars[][], int i, int j, int k, int l, int i1, int j1) {
        Painter.setClipRect(i, j, k, l, j1);
        int k1 = l / lastKey;
        int l1 = (chars[0].length + i1 - 1) / i1;
        if(GameCanvas.scrollReset) {
            animOffset = 20;
            animY = 0;
        }
        if(l1 > k1) {
            if(animOffset > 0) {
                animOffset--;
            }
            if(animOffset == 0) {
                animY += 2;
                if(animY >= lastKey * l1) {
                    animY = -l - 5;
                }
            }
        }
        Painter.drawCharRows(chars, i, j - animY, GameCanvas.charWidth, lastKey, i1, (byte)0, j1);
        Painter.setClipRect(Screen.offsetX, Screen.offsetY, 240, 320, j1);
    }

    private static void drawProgressBar(int i, int j, int k, int l, int i1, int j1, int k1) {
        if(l >= i1) {
            return;
        } else {
            Painter.drawRect(i - barWidth, j, barWidth, k, true, (byte)0, 0x482300, k1);
            Painter.drawSpriteRegion(11, 29, ((i - barWidth) - 2) + 0, j + ((k - barMax) * j1) / (i1 - 1) + 0, 0, 2, 7, 8, (byte)0, (byte)0, k1);
            return;
        }
    }

    public static int drawWrappedText(String s1, int i, int j, int k, int l, int i1, int j1, byte byte0) {
        int k1 = 0;
        int l1 = 0;
        int i2 = s1.length();
        do {
            int j2 = Math.min(k1 + j1, i2);
            Painter.drawString(s1.substring(k1, j2), i, j + l1 * k, byte0, l, i1);
            k1 = j2;
            l1++;
        } while(k1 < i2);
        return l1;
    }

    // '#' followed by a color code switches the color of the following characters
    public static void parseColorMarkup(String s1, char achar[][]) {
        int i = s1.length();
        int k = i;
        for(int j = 0; j < i; j++) {
            if(s1.charAt(j) == '#') {
                k -= 2;
            }
        }
        achar[0] = new char[k];
        achar[1] = new char[k];
        int l = 0;
        char c = 'A';
        for(int i1 = 0; i1 < i; i1++) {
            char c1 = s1.charAt(i1);
            if(c1 == '#') {
                c1 = s1.charAt(++i1);
                c = c1;
                continue;
            }
            achar[0][l] = c1;
            achar[1][l] = c;
            l++;
        }
    }

    // Sections start at a "<tag" line and end at a line containing "/>"
    static void loadGameInfo() {
        byte byte0 = 0;
        Vector vector = new Vector();
        String as[] = TextUtil.split(Resources.readText("/gameInfo.txt"), "\n");
        String as1[] = null;
        for(int i = 0; i < as.length; i++) {
            if(byte0 != 0) {
                int j = as[i].indexOf("/>");
                if(j != -1) {
                    switch(byte0) {
                        case 1:
                            helpLines = new String[vector.size()];
                            vector.copyInto(helpLines);
                            helpText = Painter.wrapLines(helpLines, 'X', 8);
                            break;
    
                        case 2:
                            as1 = new String[vector.size()];
                            vector.copyInto(as1);
                            aboutText = Painter.wrapLines(as1, 'X', 8);
                            break;
    
                        case 3:
                            GameCanvas.gameLines = new String[vector.size()];
                            vector.copyInto(GameCanvas.gameLines);
                            break;
    
                        case 4:
                            GameCanvas.disLines = new String[vector.size()];
                            vector.copyInto(GameCanvas.disLines);
                            break;
    
                        case 5:
                            GameCanvas.loadLines = new String[vector.size()];
                            vector.copyInto(GameCanvas.loadLines);
                            break;
                    }
                    vector.removeAllElements();
                    byte0 = 0;
                } else {
                    vector.addElement(as[i]);
                }
                continue;
            }
            if(as[i].indexOf("<help") != -1) {
                byte0 = 1;
                continue;
            }
            if(as[i].indexOf("<about") != -1) {
                byte0 = 2;
                continue;
            }
            if(as[i].indexOf("<game") != -1) {
                byte0 = 3;
                continue;
            }
            if(as[i].indexOf("<dis") != -1) {
                byte0 = 4;
                continue;
            }
            if(as[i].indexOf("<load") != -1) {
                byte0 = 5;
            }
        }

        as = null;
        as1 = null;
        vector = null;
    }

    static void buildGameText(int i, int j) {
        helpPageText = Painter.wrapLines(Painter.subLines(helpLines, i, j), 'X', 8);
    }

    static void showTutorialPage(byte byte0, byte byte1) {
        
        if(byte1 < 0) {
            return;
        }
        if(byte1 >= tutorialPages[byte0].length) {
            tutorialPage = -1;
            if(byte0 == 1) {
                team_cursor = 0;
                GameCanvas.setState((byte)79);
                GameCanvas.subState = 0;
            } else
            if(byte0 == 0) {
                team_slot = 0;
                GameCanvas.subState = 0;
            } else
            if(byte0 == 2) {
                GameCanvas.subState = 0;
            }
            return;
        }
        if(byte0 == 2) {
            switch(byte1) {
                case 6:
                    memberCursor = 0;
                    setItems(null, Items.itemsOfMember(Team.members[Team.current]), true);
                    loadMemberSlot(Team.members[Team.current]);
                    Team.setMode((byte)7);
                    break;

                case 7:
                    Team.reset();
                    Team.update();
                    break;
            }
        }
        GameCanvas.showSlide(-1, 0, 0, "\u6559\u5B66\u63D0\u793A", tutorialPages[byte0][byte1], false, false);
    }

    static void updateTutorial() {
        switch(GameCanvas.state) {
            default:
                break;

            case 80: 
                setItems(Items.itemList, Items.itemsFor(1, (byte)5), false);
                setBufferItems(Items.itemList, Items.itemsOfKind((byte)5), (byte)5, false);
                break;
        }
        showTutorialPage(tutorialId, ++tutorialPage);
    }

    static void drawRoundedFrame(int i, int j, int k, int l, int i1, int j1) {
        int k1 = Painter.colorOf('G');
        
        if(GameCanvas.frameCount % 4 == 0) {
            return;
        }
        for(int l1 = 0; l1 < i1; l1++) {
            Painter.drawRect(i + l1, j + l1, k - 2 * l1, l - 2 * l1, false, (byte)0, k1, j1);
        }

    }

    static void drawPulsingFrame(int i, int j, int k, int l, int i1, int j1) {
        int ai[] = {
            Painter.colorOf('B'), Painter.colorOf('B')
        };
        
        if(GameCanvas.frameCount % 4 >= ai.length) {
            return;
        }
        for(int k1 = 0; k1 < i1; k1++) {
            Painter.drawArc(i - k / 2, (j + k1 - l / 2) - 0, k, l - 2 * k1, 0, 0x168, false, (byte)0, ai[0], j1);
            Painter.drawArc((i + k1 - k / 2) - 0, j - l / 2, k - 2 * k1, l, 0, 0x168, false, (byte)0, ai[0], j1);
        }

    }

}
