import java.util.Vector;

public class MenuScreen {
	static final int SEED_BASE = 12309122;
	static final byte ITEM_LIMIT = 6;
	static final int NULL_MARGIN = 170;
	static int maxSeed;
	private static int SCREEN_W = 25;
	private static int SCREEN_H = 55;
	static int selectedIndex;
	static int actorIndex;
	static int slotIndex;
	static int confirmFlag;
	static int level;
	static String[] buttonLabels;
	static int scrollOffset;
	static boolean inBattle;
	static byte animTick;
	static short[] selectedItemA;
	static short[] selectedEntry;
	static int caseIndex;
	static int counter;
	static int selectedSlot;
	static short damageMultiplier;
	static short defenseMultiplier;
	static int byteCount;
	private static byte equipTemplates;
	static boolean confirmed;
	static byte[] flags2;
	static String flavorTexts[];
	static short itemSlots[][];
	static int scrollY;
	static byte flagByte;
	static Vector itemList;
	static short[] itemIds;
	static short[] equipItems;
	static int charCount;
	static String strings[];
	static char bitmaps[][];
	static final byte BAR_HEIGHT = 20;
	static byte lastKey;
	final static byte MAX_INDEX = 5;
	static char boxImage[][];
	static CatalogEntry categories[];
	static byte lastIndex;
	static byte lastIndexAlt;

	public static void reset() {
		confirmFlag = 0;
		slotIndex = selectedIndex = actorIndex = level = 0;
		strings = null;
		bitmaps = new char[2][];
		damageMultiplier = 1;
		selectedItemA = selectedEntry = null;
	}

	public static void updateScroll() {
		int originX = Viewport.offsetX + SCREEN_W;
		int anchor = 10000;
		drawBackground();
		drawButtons(originX, Viewport.offsetY + scrollOffset, anchor);
		if (inBattle) {
			scrollOffset = scrollOffset >= 40 ? scrollOffset : (scrollOffset + 8);
		} else if (!inBattle) {
			if (scrollOffset > 0)
				scrollOffset -= 8;
			else {
				confirmFlag = 0;
				GameData.battle.setMode((byte) 10, animTick);
			}
		}
	}

	private static void drawButtons(int originX, int originY, int anchor) {
		Render.drawImage(11, 0, originX + 95, originY, (byte) 8, (byte) 0,
				anchor);
		Render.drawImage(11, 0, originX + 95, originY,(byte) 2, (byte) 1,
				anchor);
		for (int btn = 0; btn < ITEM_LIMIT; btn++) {
			if (btn == confirmFlag) {
				Render.drawImageCell(11, 1, originX + 30 + btn * 26, originY - 36, ITEM_LIMIT, 1, btn, 0, (byte) 3, (byte) 0, anchor);
			} else {
				Render.drawImageRegion(11, 2, originX + 30 + btn * 26, originY - 31, btn * 16, 0, 15, 23, (byte) 3, (byte) 0, anchor);
			}

		}

	}

	public static void drawPanelByState() {
        int originX = Viewport.offsetX + SCREEN_W;
        int originY = Viewport.offsetY + SCREEN_H;
        int anchor = 10000;

        drawBackground();
        drawPanel(originX, originY, anchor);

        switch (confirmFlag) {
            case 0:
                drawDetailPanel(originX, originY, anchor);
                break;

            case 1:
                drawTabs2(originX, originY, anchor);
                break;

            case 2:
                drawMainPanel(originX, originY, anchor);
                break;

            case 3:
                drawDetailScreen(originX, originY, anchor);
                break;
            case 4:
                drawEquipmentScreen(originX, originY, anchor);
                break;
            case 5:
                drawInventory(originX, originY, anchor);
                break;
        }
    }

	static void enterSubMode() {
		int originX = Viewport.offsetX + SCREEN_W;
		int originY = Viewport.offsetY + SCREEN_H;
		int anchor = 10000;
		switch (lastIndexAlt) {
		case 3:
			confirmFlag = 1;
			slotIndex = 0;
			selectedSlot = 0;
			buildEquipDetail(selectedSlot);
			drawPanelByState();
			break;
		case 5:
			confirmFlag = 1;
			slotIndex = 2;
			selectedIndex = 0;
			setItems(GameData.recipes, GameData.readBytes(2), true);
			loadGemInfo(selectedIndex);
			drawPanelByState();
			break;
		case 4:
			selectedSlot = -1;
			drawRoundedFrame(originX + 22, originY + 70, 140, 28, 2, anchor + 1);
			drawEquipPanel();
			break;
		case 2:
			drawRoundedFrame(originX + 22, originY + 40, 140, 28, 2, anchor + 1);
			drawEquipPanel();
			break;
		default:
			confirmFlag = 10;
			drawEquipPanel();
			break;
		}
	}

	
	static void drawEquipPanel() {
	    String[] menuLabels = {"选择装备", "选择精魄"};
	    boolean hasElement = (selectedItemA != null && selectedEntry != null);
	    
	    int originX = Viewport.offsetX + SCREEN_W;
	    int originY = Viewport.offsetY + SCREEN_H;
	    int anchor = 10000;

	    drawPanel(originX, originY, anchor);
	    Render.fillRect(originX + 95 - 82, originY + 35, 164, 117, 0, Render.colorOf('Z'), anchor);

	    Render.drawImage(11, 39, originX + 95 + 25, originY + 12, (byte) 0, (byte) 0, anchor);
	    Render.drawDigits(GameData.gold, 11, 17, originX + 95 + 45, originY + 14, 10, 1, (byte) 0, anchor);

	    // 绘制选中的装备项
	    if (selectedItemA != null) {
	        Equipment itemData = GameData.skills[GameData.getLevel(selectedItemA[1])];
	        menuLabels[0] = itemData.name;
	        Render.drawImageCell(11, 22, originX + 27, originY + 45, 18, 1, itemData.iconFrame, 0, (byte) 0, (byte) 0, anchor + 1);
	    }

	    // 绘制选中的精魄项
	    if (selectedEntry != null) {
	        Item entryData = GameData.materials[GameData.getLevel(selectedEntry[1])];
	        menuLabels[1] = new StringBuffer().append(entryData.name).append(" x ").append(damageMultiplier).toString();
	        Render.drawImageCell(11, 10, originX + 29, originY + 77, 4, 1, entryData.iconIndex, 0, (byte) 0, (byte) 0, anchor + 1);
	    }

	    // 绘制选择界面
	    for (int idx = 0; idx < 2; idx++) {
	        boolean isChoiced = (idx == slotIndex);
	        
	        Render.drawImage(11, 36, originX + 27, originY + idx * 30 + 45, (byte) 0, (byte) 0, anchor);
	        
	        Render.drawImageRegion(11, 43, originX + 52, originY + idx * 30 + 45, 0,
	                isChoiced ? 0 : 20, 107, 20, (byte) 0, (byte) 0, anchor);
	        
	        // 选项文字
	        Render.drawText(menuLabels[idx], originX + 105, originY + idx * 30 + 46, (byte) 3,
	                isChoiced ? 0xFFFFFF : 0, anchor);
	    }

	    // 选中框
	    if (slotIndex < 2) {
	        Render.drawFrameRect(originX + 27, originY + slotIndex * 30 + 45, 17, 17, false, (byte) 0,
	                0xFFA200, anchor + 1);
	        Render.drawFrameRect(originX + 28, originY + slotIndex * 30 + 46, 15, 15, false, (byte) 0,
	                0xFFF000, anchor + 1);
	    } else {
	        Render.drawFrameRect(originX + 95 - 20, originY + 120, 40, 27, false, (byte) 0,
	                0xFFA200, anchor + 2);
	        Render.drawFrameRect(originX + 95 - 19, originY + 121, 38, 25, false, (byte) 0,
	                0xFFF000, anchor + 2);
	        Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true, (byte) 0,
	                0x014461, anchor + 1);
	    }

	    // 锻造按钮
	    boolean craftable = (selectedItemA != null && selectedEntry != null);
	    Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, false, (byte) 0, 0,
	            anchor + 1);
	    Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true, (byte) 0,
	            0x65D8EB, anchor);
	    Render.drawText("锻造", originX + 95, originY + 125, (byte) 3, craftable ? Render.colorOf('G')
	            : 0xFFFFFF, anchor + 1);

	    // 锻造消耗显示
	    if (craftable) {
	        Render.drawOutlinedText("消耗金钱：", originX + 27, originY + 95, (byte) 0, 0, Render.colorOf('C'), anchor);
	        int gemCount = computeCraftCost(selectedItemA, selectedEntry);
	        Render.drawDigits(gemCount, 11, 17, originX + 127, originY + 105, 10, 1, (byte) 0, anchor);
	    }
	}

	/**
	 * 锻造所需金钱，最少为10
	 */
	static int computeCraftCost(short recipe[], short itemL[]) {
		Equipment equipment = GameData.skills[GameData.getLevel(recipe[1])];
		short level = GameData.getLevel(itemL[1]);
		int base = itemL[2];
		return Math.max(2 * base * ((level / 7) + 1) * equipment.costFactor, 10);
	}

	/**
	 * 作用:锻造界面的按键监听
	 */
	static void handleKey3(int k) {
		final int limit = 3;
		switch (k) {
		case -2:
		   slotIndex = (slotIndex == limit - 1) ? limit - 1 : slotIndex + 1;
			break;
		case -1:
			slotIndex = (slotIndex == 0) ? 0 : slotIndex - 1;
			break;
		case -11:
		case -7:
			damageMultiplier = 1;
			selectedItemA = selectedEntry = null;
			confirmFlag = level = slotIndex = selectedIndex = 0;
			Game.setState((byte) 8);
			break;
		case 42:
			Game.setState((byte) 80);
			lastIndex = 1;
			lastIndexAlt = 0;
			showTutorialPage((byte) 1, lastIndexAlt);
			break;
		case -6:
		case -5:
			switch (slotIndex) {
			case 0:
				setItems(GameData.recipes, GameData.getMaterials(1, (byte) 5), true);
				setBufferItems(GameData.recipes, GameData.getMaterials((byte) 5), (byte) 5, true);
				confirmFlag = 1;
				slotIndex = selectedSlot = 0;
				buildEquipDetail(selectedIndex);
				Game.setState((byte) 83);
				break;
			case 1:
				if (selectedItemA == null) {
					Game.loadFrames(new String[] { "请选择装备！" });
					break;
				}
				byte types[] = Spirit.loadBytes(GameData.skills[GameData.getLevel(selectedItemA[1])].attributeData);
				setItems(GameData.recipes, GameData.getMaterials(types), false);
				Game.setState((byte)82);
				loadGemInfo(selectedIndex);
				confirmFlag = 1;
				slotIndex = 2;
				break;
			case 2:
				craftItem(selectedItemA, selectedEntry, damageMultiplier);
			}

		}
	}

	/**
	 * 作用：校验强度与金钱并执行锻造，返回是否成功
	 */
	static boolean craftItem(short[] equipmentSlot, short[] materialItem, short count) {
		boolean success = false;
		String message;

		// 校验兵器
		if (equipmentSlot == null) {
			message = "请选择装备";
		}
		// 校验精魄
		else if (materialItem == null) {
			message = "请选择精魄";
		} else {
			Equipment baseWeapon = GameData.skills[GameData.getLevel(selectedItemA[1])];
			Spirit spirit = GameData.materials[GameData.getLevel(selectedEntry[1])];
			short requirement = selectedItemA[3];
			int craftCost = computeCraftCost(equipmentSlot, materialItem);

			if (requirement < spirit.strengthCost * count) {
				message = "强度不够，无法锻造！";
			} else if (craftCost > GameData.gold) {
				message = "金钱不足，无法锻造！";
			} else {
				consumeMaterials(equipmentSlot, materialItem, count);
				message = "锻造成功！";
				GameData.gold -= craftCost;
				int one = 1;
				defenseMultiplier = 1;
				selectedItemA = selectedEntry = null;
				slotIndex = 0;
				success = true;
			}
		}

		Game.loadFrames(new String[] { message });
		return success;
	}

	/**
	 * 作用：按精魄属性提升装备数值并扣除强度，然后更新精魄记录
	 */
	private static void consumeMaterials(short[] target, short[] source, short quantity) {
		Equipment weapon = GameData.skills[GameData.getLevel(target[1])];
		Spirit spirit = GameData.materials[GameData.getLevel(source[1])];
		byte[] attrs = Spirit.loadBytes(weapon.attributeData);
		int statValue;
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] == spirit.attrType) {
				statValue = spirit.bonus;
				target[GameData.indexMap[i]] += (short) (statValue * quantity);
				target[3] -= spirit.strengthCost * quantity;
			}
		}
		int idx = GameData.indexOfSkill(source[1]);
		short hold[] = (short[]) GameData.recipes.elementAt(idx);
		GameData.upgrade(idx,  quantity);
	}

	/**
	 * 作用：装备选择界面的按键处理，移动光标、确认或返回
	 */
	 public static void moveCursor2(int k) {
	        switch (k) {
	            case -4:
	                if (selectedSlot < 0) {
	                    selectedSlot = counter % 2 == 1 ? counter / 2 * 8 : selectedSlot;
	                    counter = counter % 2 == 1 ? -1 : counter + 1;
	                    break;
	                }
	                if (counter < 0) {
	                    selectedSlot = selectedSlot == 95 ? 0 : selectedSlot + 1;
	                }
	                break;
	                
	            case -3:
	                if (selectedSlot < 0) {
	                    counter = counter == 0 ? 5 : counter - 1;
	                    break;
	                }
	                if (counter < 0) {
	                    counter = selectedSlot % 4 == 0 ? selectedSlot % 24 / 8 * 2 + 1 : counter;
	                    selectedSlot = selectedSlot % 4 == 0 ? -1 : selectedSlot - 1;
	                }
	                break;
	                
	            case -2:
	                if (selectedSlot < 0) {
	                    counter = 5 - counter < 2 ? counter - 4 : counter + 2;
	                }
	                if (counter < 0) {
	                    selectedSlot = 95 - selectedSlot < 4 ? selectedSlot % 4 : selectedSlot + 4;
	                }
	                break;
	                
	            case -1:
	                if (selectedSlot < 0) {
	                    counter = counter < 2 ? 4 + counter : counter - 2;
	                }
	                if (counter < 0) {
	                    selectedSlot = selectedSlot < 4 ? 92 + selectedSlot : selectedSlot - 4;
	                }
	                break;
	                
	            case -6:
	            case -5:
	                // 处理选择确认
	                if (counter > -1 && counter < equipItems.length) {
	                    Game.loadFrames(new String[]{"神器不能锻造！"});
	                } else if (selectedSlot > -1 && selectedSlot < itemIds.length) {
	                    selectedItemA = (short[]) itemList.elementAt(itemIds[selectedSlot]);
	                    Game.setState((byte) 79);
	                    confirmFlag = 0;
	                    selectedSlot = -1;
	                    slotIndex = 1;
	                }
	                break;
	                
	            case -11:
	            case -7:
	                // 处理取消选择
	                Game.setState((byte) 79);
	                confirmFlag = 0;
	                slotIndex = 0;
	                selectedSlot = -1;
	                counter = -1;
	                break;
	        }
	        
	        // 更新界面显示
	        if (selectedSlot > -1) {
	            buildEquipDetail(selectedSlot);
	        } else if (counter > -1) {
	            buildSkillLines(counter);
	        }
	    }

	/**
	 * 合成精魄的界面
	 * 
	 */
	static void drawCombinePanel() {
		String menuLabels[] = { "选择精魄" };
		boolean hasElement = (selectedItemA != null && selectedEntry != null);
		int originX = Viewport.offsetX + SCREEN_W;
		int originY = Viewport.offsetY + SCREEN_H;
		int anchor = 10000;

		drawPanel(originX, originY, anchor);
		Render.fillRect(originX + 95 - 82, originY + 35, 164, 117, 0, Render.colorOf('Z'), anchor);

		Render.drawImage(11, 39, originX + 95 + 25, originY + 12, (byte) 0, (byte) 0,
				anchor);
		Render.drawDigits(GameData.gold, 11, 17, originX + 95 + 45, originY + 14,
				10, 1, (byte) 0, anchor);

		if (selectedEntry != null) {
			Item entryItem = GameData.materials[GameData.getLevel(selectedEntry[1])];
			menuLabels[0] = new StringBuffer().append(entryItem.name)
					.append(" x ").append(damageMultiplier).toString();
			Render.drawImageCell(11, 10, originX + 29, originY + 77, 4, 1, entryItem.iconIndex, 0, (byte) 0, (byte) 0, anchor +1);
		}

		Render.drawImage(11, 36, originX + 27, originY + 75, (byte) 0, (byte) 0, anchor);
		Render.drawImageRegion(11, 43, originX + 52, originY + 75, 0,
				slotIndex == 0 ? 0 : 20, 107, 20, (byte) 0, (byte) 0, anchor);
		Render.drawText(menuLabels[0], originX + 105, originY + 76, (byte) 3,
				slotIndex == 0 ? 0xFFFFFF : 0, anchor);

		if (slotIndex < 1) {
			Render.drawFrameRect(originX + 27, originY + 75, 17, 17, false,(byte) 0,
					0xFFA200, anchor + 1);
			Render.drawFrameRect(originX + 28, originY + 76, 15, 15, false,(byte) 0,
					0xFFF000, anchor + 1);
		} else {
			Render.drawFrameRect(originX + 95 - 20, originY + 120, 40, 27,false, (byte) 0,
					0xFFA200, anchor + 2);
			Render.drawFrameRect(originX + 95 - 19, originY + 121, 38, 25,false, (byte) 0,
					0xFFF000, anchor + 2);
			Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5,
					5, true, (byte) 0, 0x014461, anchor + 1);
		}
		boolean hasElement2 = (selectedEntry != null);

		Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, false,
				(byte) 0, 0, anchor + 1);
		Render.drawRoundedRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true,
				(byte) 0, 0x65D8EB, anchor);
		Render.drawText("合成", originX + 95, originY + 125, (byte) 3,
				hasElement2 ? Render.colorOf('G') : 0xFFFFFF, anchor + 1);

		if (hasElement2) {
			Render.drawOutlinedText("消耗金钱：", originX + 27, originY + 95, (byte) 0, 0,
					Render.colorOf('C'), anchor);
			int gemCount = upgradeCost(selectedEntry);
			Render.drawDigits(gemCount, 11, 17, originX + 127, originY + 105,
					10, 1, (byte) 0, anchor);
		}
	}

	/**
	 * 精魄合成所需金钱
	 * 
	 */
	public static int upgradeCost(short[] arr) {
		int part1 = GameData.getLevel(arr[1]) / 3 + 1;
		int part2 = damageMultiplier / 3;
		int perPart2 = 20;
		boolean isExactly50 = (caseIndex / 50) == 1;
		int part3 = isExactly50 ? 1 : 3;
		int totalCost = part2 * perPart2 * part1 * part3;
		return totalCost;
	}

	private static boolean tryUpgrade(short[] itemInfo) {
		if (itemInfo == null) {
			Game.loadFrames(new String[] { "请选择精魄！" });
			return false;
		}
		if (damageMultiplier < 3) {
			Game.loadFrames(new String[] { "精魄数量不足！" });
			return false;
		}
		short todayL = GameData.getLevel(itemInfo[1]);
		int highL = GameData.materials.length / 3 * 2;

		if (todayL >= highL) {
			Game.loadFrames(new String[] { "精魄已升至最高级！" });
			return false;
		}
		int needPrice = upgradeCost(itemInfo);

		if (GameData.gold < needPrice) {
			Game.loadFrames(new String[] { "金钱不足！" });
			return false;
		}
		if (Render.randomRange(1, 100) > caseIndex) {
			Game.loadFrames(new String[] { "合成失败！" });
			GameData.consume(2, todayL, damageMultiplier / 3 * 3);
			damageMultiplier -= damageMultiplier / 3 * 3;
			GameData.gold -= needPrice;
			return false;
		} else {
			GameData.addItem(2, todayL + GameData.materials.length / 3, damageMultiplier / 3, true);
			GameData.consume(2, todayL, damageMultiplier / 3 * 3);
			damageMultiplier -= damageMultiplier / 3 * 3;
			GameData.gold -= needPrice;
			return true;
		}

	}

	/**
	 * 作用：精魄合成界面的按键监听
	 */
	public static void handleSubKey(int keyCode) {
		switch (keyCode) {
		case -2:
		case -1:
			slotIndex = (slotIndex == 0) ? 1 : 0;
			break;
		case -11:
		case -7:
			selectedEntry = null;
			slotIndex = 0;
			level = 0;
			damageMultiplier = 1;
			Game.setState((byte) 8);
			break;

		case -6:
		case -5:
			if (slotIndex == 0) {
				confirmFlag = 1;
				slotIndex = 2;
				setItems(GameData.recipes, GameData.readBytes(2), true);
				loadGemInfo(selectedIndex);
				Game.setState((byte) 82);
			} else {
				tryUpgrade(selectedEntry);
			}
			break;
		}
	}

	private static void drawInventory(int originX, int originY, int anchor) {
		drawNavArrows(originX, originY, 0, 0, anchor);
		int count = 9;
		for (int i = 0; i < count; i++) {
			boolean isSelected = selectedIndex == i;
			Render.drawImageCell(11, 47, originX + 95, originY + selectedIndex * 18 + 27, 1,
					2, 0, 0, (byte) 3, (byte) 0, anchor);
			Render.drawImageRegion(11, isSelected ? 51 : 50, originX + 95, originY + i * 18 + 27, 0, i * 17,
					136, 17, (byte) 3, (byte) 0, anchor + 1);
		}
	}

	private static void drawEquipmentScreen(int originX, int originY, int anchor) {
		Render.fillRect(originX + 95 - 82, originY + 34, 164, 117, 0, Render.colorOf('Z'), anchor);
		drawNavArrows(originX, originY, -1, 0, anchor);
		drawBottomBar(originX, originY, anchor);
		drawTabs3(originX, originY, anchor + 1);
		drawItemGrid(originX, originY, anchor);
		drawScrollbar(originX, originY, anchor);

	}

	private static void drawTabs3(int originX, int originY, int anchor) {
		boolean tabWepon = slotIndex == 0;
		if (tabWepon) {
			Render.drawImageRegion(11, 48, originX + 95 + 19, originY + 27, 0, 15, 29, 22,
					(byte) 8, (byte) 0, anchor);
			Render.drawImageRegion(11, 48, originX + 95 + 21, originY + 26, 29, 0, 29, 15,
					(byte) 2, (byte) 0, anchor);
		} else {
			Render.drawImageRegion(11, 48, originX + 95 + 19, originY + 26, 0, 0, 29, 15,
					(byte) 8, (byte) 0, anchor);
			Render.drawImageRegion(11, 48, originX + 95 + 21, originY + 27, 29, 15, 29, 22,
					(byte) 2, (byte) 0, anchor);
		}
	}

	// 物品项绘制
	private static void drawItemGrid(int originX, int originY, int anchor) {
		String items[] = new String[0];
		int rows = 4;
		int currentRow = selectedIndex / rows;
		int start = currentRow * rows;
		int end = (categories.length);
		for (int idx = 0; idx < rows; ++idx) {
			boolean isSelected = selectedIndex % rows == idx;
			Render.drawImageCell(11, 43, originX + 95, originY + idx * 27 + 44, 1, 2, 0,
					isSelected ? 0 : 1, (byte) 3, (byte) 0, anchor);
			if (idx < end - start) {
				CatalogEntry item = categories[currentRow * rows + idx];
				Render.drawText(
						item.state == 0 ? "????" : item.title,
						originX + 95 - 4, originY + idx * 27 + 45, (byte) 3, (isSelected ? 0xFFFFFF : 0),
						anchor + 1);
				if (item.state == 2) {
					Render.drawImage(11, 49, originX + 120, originY + idx * 27 + 40, (byte) 0,(byte) 0,anchor + 1);
				}
			}
			if (isSelected && bitmaps[0] != null) {
				drawCharList(bitmaps, originX + 95 - 70, originY + 155, 140, 28, 7, anchor);
			}
		}
	}

	// 滚动条绘制
	private static void drawScrollbar(int originX, int originY, int anchor) {
		int totalItems = categories.length;
		int pageSize = 4;
		int totalPages = (totalItems % pageSize) == 0 ? (totalItems / pageSize) : (totalItems / pageSize + 1);
		for (int i = 0; i < MAX_INDEX; i++) {
			Render.drawImageRegion(11, 29, originX + 164, originY + 10 + 54 + i * 12, 7, 1, 5,
					12, (byte) 0, (byte) 0, anchor);
		}
		Render.drawImageRegion(11, 29, originX + 164, originY + 10 + 42, 7, 0, 5, 13,
				(byte) 0, (byte) 0, anchor);
		Render.drawImageRegion(11, 29, originX + 164, originY + 121, 7, 0, 5, 13,
				(byte) 0, (byte) 2, anchor);
		Render.drawImageRegion(11, 29, originX + 163,
				originY + 10 + 47 + (65 / Math.max(totalPages - 1, 1)) * (selectedIndex / pageSize), 0, 2, 7, 8, (byte) 0, (byte) 0,
				anchor);
	}

	private static void drawDetailScreen(int originX, int originY, int anchor) {
		Unit u = GameData.units[GameData.unitSlots[actorIndex]];
		Render.fillRect(originX + 95 - 82, originY + 34,164, 117, 0, Render.colorOf('Z'), anchor);
		drawInfoPanel(u, originX, originY, anchor);
		drawNavArrows(originX, originY, 0, 0, anchor);
		drawBottomBar(originX, originY, anchor);
		drawPageArrows(originX, originY, anchor);
		drawLevelGrid(u, originX, originY, anchor);
		drawActionPanel(originX, originY, anchor + 2);
	}

}
