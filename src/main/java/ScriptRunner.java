/*
 * Runs one event script. A flat table of short rows is turned into a tree of nested Vector blocks,
 * a trigger string decides when the script starts, and execute or executeBattle steps the tree on
 * each call while the script runs. Each block holds its type ("0" runs all children together, "1"
 * runs them in order), a status string ("2" once finished) and a pointer string, followed by its
 * rows and sub-blocks. Rows that must wait register their label id as a callback, and they
 * complete later through finishStep, which walks the stored path back down the tree with markDone.
 * The triggering actor's saved state, pending scene moves and position snapshots are static, so
 * every instance shares them.
 */
import java.util.Vector;

public class ScriptRunner
{

	//触发类型
	static final byte  
	KIND_AREA = 0,//区域
	KIND_SPRITE= 1,//精灵
	KIND_NULL = 2,//null
	KIND_NEXT_AREA = 3,//nextArea
	KIND_NINE = 9,
	KIND_TEN = 10;
	
	//脚本操作码
	static final short OP_255= 255,//if ,要配合254
	OP_254= 254,//endif
	OP_253= 253,//while ,要配合252
	OP_252= 252,//wend
	OP_251= 251,//顺序块 ,要配合250
	OP_250= 250,
	OP_249= 249,//并行块 ,要配合248
	OP_248= 248,
	OP_247= 247,//else

	OP_1= 1,
	OP_2= 2,
	OP_3= 3,
	OP_4= 4,
	OP_5= 5,
	OP_6= 6,
	OP_7= 7,
	OP_8= 8,
	OP_9= 9,
	OP_10= 10,
	OP_11= 11,
	OP_12= 12,
	OP_13= 13,
	OP_14= 14,
	OP_15= 15,
	OP_16= 16,
	OP_17= 17,
	OP_18= 18,
	OP_19= 19,
	OP_20= 20,
	OP_32= 32,
	OP_33= 33,
	OP_34= 34,
	OP_35= 35,
	OP_36= 36,
	OP_37= 37,
	OP_38= 38,
	OP_39= 39,
	OP_40= 40,
	OP_41= 41,
	OP_42= 42,
	OP_43= 43,
	OP_44= 44,
	OP_45= 45,
	OP_46= 46,
	OP_47= 47,
	OP_48= 48,
	OP_49= 49,
	OP_50= 50,
	OP_51= 51,
	OP_52= 52,
	OP_53= 53,
	OP_54= 54,
	OP_55= 55,
	OP_56= 56,
	OP_57= 57,

	OP_64= 64,
	OP_65= 65,
	OP_66= 66,
	OP_67= 67,
	OP_68= 68,
	OP_69= 69,
	OP_70= 70,
	OP_71= 71,
	OP_72= 72,
	OP_73= 73,
	OP_74= 74,
	OP_75= 75,
	OP_76= 76,
	OP_77= 77,
	OP_78= 78,
	OP_79= 79,
	OP_80= 80,

	OP_96= 96,
	OP_97= 97,
	OP_98= 98,
	OP_99= 99,
	OP_100= 100,
	OP_101= 101,
	OP_102= 102,
	OP_103= 103,
	OP_104= 104,
	OP_105= 105,
	OP_106= 106,
	OP_107= 107,
	OP_108= 108,
	OP_109= 109,
	OP_110= 110,
	OP_111= 111,
	OP_112= 112,
	OP_113= 113,
	OP_114= 114,
	OP_115= 115,
	OP_128= 128,
	OP_129= 129,
	OP_161= 161,
	OP_162= 162,
	OP_163= 163
	;
	
	/**
	 * Extra constants with the same values as OP_3 to OP_10.
	 */
	static final short OP_3B = 3;
	static final short OP_4B = 4;
	static final short OP_5B = 5;
	static final short OP_6B = 6;
	static final short OP_7B = 7;
	static final short OP_8B = 8;
	static final short OP_9B = 9;
	static final short OP_10B = 10;
	/**
	 * Item list last opened by OP_47; it is kept after the menu call.
	 */
	short[] shopList = null;

	/**
	 * Chooses which table set the read helpers use: 0 selects the GameState globals, 1 the local
	 * tables, and any other value makes the getters return null.
	 */
	byte mode;
	
	/**
	 * Values of row[0]. markDone writes 2 once a row has finished, and resetBlock puts rows back
	 * to ROW_IDLE.
	 */
	static final byte ROW_IDLE = 0;
	static final byte ROW_STARTED = 1;

	static final byte ARG_0 = (byte)0, ARG_1 = (byte)1, ARG_2 = (byte)2;

	/**
	 * Path strings indexed by label id. row[1] of every command row holds the index returned by
	 * addLabel, so removing or reordering entries would point rows at the wrong paths.
	 */
	Vector labels=new Vector();

	static final int FLAG_NONE  = 0, FLAG_SET = 1;
	
	/**
	 * Root block built by setScript; execute, isDone and finishStep all start from it.
	 */
	private Vector block=new Vector();

	
	public String label;

	/**
	 * Index into Config.featureFlags. A value of zero or more makes execute skip the script while
	 * that flag is non-zero, and a negative value disables the check.
	 */
	public int areaIndex;

	/**
	 * Written by OP_101.
	 */
	static int scriptValue;

	int widen(short value)
	{return value;
	}

	int toUnsigned(short value)
	{return value&255;
	}

	/**
	 * The three table getters share the same switch on mode; their results go straight to the
	 * Config lookups.
	 */
	String[] getStringTable()
	{switch(mode)
	{case 0:
		return GameState.globalStrings;
	case 1:
		return GameState.strings;
	}
	return null;
	}

	int[] getIntTable()
	{switch(mode)
	{case 0:
		return GameState.globalNumbers;
	case 1:
		return GameState.numbers;
	}
	return null;
	}

	short[][] getShortTable()
	{switch(mode)
	{case 0:
		return GameState.globalShortTable;
	case 1:
		return GameState.shortTable;
	}
	return null;
	}

	/**
	 * Each read helper passes the row's short to Config together with the tables picked by mode,
	 * so a row argument is looked up rather than used as a literal.
	 */
	int readInt(short key)
	{return Config.lookupInt(key,getStringTable(),getIntTable());
	}

	boolean readBool(short key)
	{return Config.lookupBool(key,getStringTable());
	}

	String readString(short key)
	{return Config.lookupString(key,getStringTable());
	}

	short[] readShortArray(short key)
	{return Config.lookupShorts(key,getShortTable());
	}

	/**
	 * Builds the root as a sequential block over all rows. With fromIndex 0 no opener row is
	 * added, so the first row sits at index 3, where the pointer starts.
	 */
	public void setScript(short[][] rows)
	{block=buildBlock(rows,0,rows.length,"",1);
	}
	
	//从参数中读取区域索引、触发条件和触发方式
	public void initTrigger()
	{areaIndex=readInt(argCodes[1]);
	// argCodes must be filled first: argCodes[1] is the area index, argCodes[2] the trigger text
	// and argCodes[3] the repeat flag. argCodes is set to null afterwards, so each assignment of
	// argCodes supports one call.
	parseTrigger(readString(argCodes[2]));
	// Runs after parseTrigger, so it replaces the false that parseTrigger assigns for sprite
	// triggers.
	repeat=readBool(argCodes[3]);
	argCodes=null;
	}
	
	short[] argCodes;
	
	public boolean repeat;
	
	/**
	 * True from the moment a trigger fires until the root block finishes or ended is set.
	 */
	boolean running;

	/**
	 * Set by OP_96 and OP_107 to finish the script at the end of the current execute call, even
	 * when rows remain.
	 */
	boolean ended=false;//是否要暂停
	
	//触发事件的精灵及其被保存的状态
	static byte pendingActor = -1;
	static byte savedAi = 0;
	static int savedAnimTick = 0;
	static byte savedFrameDelay = 0;
	static byte savedAction;
	static byte savedNextAction;
	static int savedCurFacing, savedTargetFacing, savedFacing, savedNextFacing;
	
	/**
	 * An area trigger is armed only after the player has been outside its rect once. This stays
	 * true until then, and a non-repeating area trigger sets it again when it fires, so standing
	 * still inside does not fire it twice.
	 */
	boolean mustLeave=true;

	/**
	 * KIND_NONE marks an unknown trigger type. No case in checkTrigger matches it, so checkTrigger
	 * never starts such a script.
	 */
	public static final int
	KIND_NONE=-1,
	ZERO=0,
	ONE=1,TWO=2,THREE=3,KIND_EXPRESSION=4;

	//解析触发条件: area/nextArea/sprite/null/expression
	private void parseTrigger(String trigger)
	{int space=trigger.indexOf(' ');
	// Everything after the first space is split on commas, and parts[0] names the kind. With no
	// space, indexOf gives -1 and the whole text is used. For "area,5,10,32,32" the rect becomes
	// {4,10,32,32}, because the first number is reduced by one.
	String[] parts=Config.split(trigger.substring(space+1,trigger.length()),",");

	String type=parts[0];
	if(type.equals("area"))
	{triggerKind=KIND_AREA;
	areaRect=new int[] {Config.parseInt(parts[1])-1,Config.parseInt(parts[2]),Config.parseInt(parts[3]),Config.parseInt(parts[4])};
	}else
	if(type.equals("nextArea"))
	{triggerKind=KIND_NEXT_AREA;
	// nextArea uses the same rect layout, but checkTrigger probes ahead of the player for it, as
	// it does for sprite triggers.
	areaRect=new int[] {Config.parseInt(parts[1])-1,Config.parseInt(parts[2]),Config.parseInt(parts[3]),Config.parseInt(parts[4])};
	}else
	if(type.equals("sprite"))
	{spriteIds=new int[parts.length-1];
	for(int i=0;i<spriteIds.length;i++)
	{spriteIds[i]=Config.parseInt(parts[i+1]);
	}
	triggerKind=KIND_SPRITE;
	repeat=false;
	}else
	if(type.equals("null"))
	{triggerKind=KIND_NULL;
	}else
	if(type.equals("expression"))
	{triggerKind=KIND_EXPRESSION;
	// Only parts[1] is kept, so an expression containing a comma is cut at that comma.
	expression=parts[1];
	}else
	{triggerKind=KIND_NONE;
	}
	}

	private int triggerKind;

	private int[] spriteIds;

	private int[] areaRect;

	private String expression;
	
	//保存精灵状态并重置
	public static void saveState(Player p)
	{savedAi = p.aiMode;
	 // Copies the triggering sprite's animation and facing fields into the static saved fields,
	 // then resets the sprite, so restoreState can put it back after the script. Only one sprite's
	 // state is held at a time.
	 savedAnimTick = p.animTick;
	 savedFrameDelay = p.frameDelay;
	 
	 savedAction = p.action;
	 savedNextAction = p.nextAction;
	 savedCurFacing = p.curFacing;
	 savedTargetFacing = p.targetFacing;
	 savedFacing = p.facing;
	 savedNextFacing = p.nextFacing;
	
	resetState(p);
	}
	
	public static void resetState(Player p)
	{p.aiMode = 0;
	
	// Turns the sprite toward the hero: facing ^ 2 swaps 0 with 2 and 1 with 3, so a hero facing 1
	// gets a sprite facing 3.
	int towardHero = oppositeFacing(GameData.players[GameData.activePlayer].curFacing);
	// Only sprites whose action is -1 or -2 are stopped and turned. Any other action keeps
	// running, although aiMode is still cleared.
	if ((p.action == -1) || (p.action == -2))
	{p.action = -1;
	 p.nextAction = -1;
	 p.frameDelay = 0;
	 p.animTick = 0;
	 p.facing = towardHero;
	 p.nextFacing = towardHero;
	 p.targetFacing = towardHero;
	 p.curFacing = towardHero;
	}
	}
	
	static int oppositeFacing(int facing)
	{return facing ^ 2;
	}
	
	private void restoreState()
	{if (pendingActor != -1) {
		// aiMode is always restored, but the motion and facing fields come back only if the action
		// is still -1, so an action the script gave this sprite is kept.
		Player p = GameData.players[pendingActor];
		p.aiMode = savedAi;
	if (p.action == -1)
	{p.action = savedAction;
		p.nextAction = savedNextAction;
		p.animTick = savedAnimTick;
		p.frameDelay = savedFrameDelay;
		p.curFacing = savedCurFacing;
		p.targetFacing = savedTargetFacing;
		p.facing = savedFacing;
		p.nextFacing = savedNextFacing;
	}
	pendingActor = -1;
	}
	}
	
	//执行脚本
	public void execute()
	{if (areaIndex >= 0)
	{if (Config.featureFlags[areaIndex] != 0) {
		// A non-zero feature flag stops all work here, whether or not the script is running.
		return;
	}
	}
	
	// A call either checks the trigger or, once the script is running, advances the tree. A
	// trigger that fires is also stepped in the same call.
	if(!running)
	{checkTrigger();
	if(running)
	{GameState.inputEnabled=false;
	}
	}
	if(running)
	{runBlock(block);
	
	// The script finishes when a row set ended or the root status reached 2. The tree is reset
	// only if the feature flag is still zero, so a script that stored a non-zero state stays
	// finished and is skipped by the check above.
	if(ended||Config.parseInt((String)block.elementAt(1))==2)
	{if (areaIndex < 0 || Config.featureFlags[areaIndex] == 0)
	{resetBlock(block);
	}
	// The triggering sprite is put back before input is re-enabled.
	restoreState();
	running=false;
	ended=false;
	GameState.inputEnabled=true;
	GameData.paused=false;
	}
	}
	}
	
	//战斗中执行脚本
	public void executeBattle()
	{if (areaIndex >= 0)
	{if (Config.featureFlags[areaIndex] != 0) {
		return;
	}
	}
	
	// Same flow as execute, but it gates BattleScene input. Actor state is not restored and
	// GameData.paused is left unchanged.
	if(!running)
	{checkTrigger();
	if(running)
	{BattleScene.inputEnabled=false;
	}
	}
	if(running)
	{runBlock(block);
	
	if(ended||Config.parseInt((String)block.elementAt(1))==2)
	{if (areaIndex < 0 || Config.featureFlags[areaIndex] == 0)
	{resetBlock(block);
	}
	running=false;
	ended=false;
	BattleScene.inputEnabled=true;
	}
	}
	}
	
	//检测当前精灵是否满足触发条件
	private void checkTrigger()
	{

	if((GameData.battleActive&&!BattleScene.inputEnabled)||(!GameData.battleActive&&!GameState.inputEnabled))
	{return;
	}
	
	// The probe starts as a zero-size point at the active player's tile coordinates.
	int x=GameData.players[GameData.activePlayer].tileX;
	int y=GameData.players[GameData.activePlayer].tileY;
	int w=0;
	int h=0;

	short width=GameData.players[GameData.activePlayer].width;
	short height=GameData.players[GameData.activePlayer].height;
	// The whole test runs only when posX equals tileX and posY equals tileY+1. At any other
	// position this call starts nothing.
	if((GameData.players[GameData.activePlayer].posX==x&&GameData.players[GameData.activePlayer].posY==y+1))
	{if(triggerKind==KIND_SPRITE||triggerKind==KIND_NEXT_AREA)
	{if(GameData.players[GameData.activePlayer].spriteType!=21)
	{switch(GameData.players[GameData.activePlayer].curFacing)
	{case 0:
		x+=width/2;
		y+=-height-8;
		break;
	case 1:
		x+=width+8;
		y+=-height/2;
		break;
	case 2:
		x+=width/2;
		y+=8;
		break;
	case 3:
		x-=8;
		y+=-height/2;
		break;
	}
	}else
	{w=16;
	h=16;
	}
	}
	switch(triggerKind)
	{case KIND_AREA:
	case KIND_NEXT_AREA:
		// First wait until the probe is outside the rect. After that, an overlap fires a
		// non-repeating trigger and re-arms mustLeave; a repeating one fires only while fire is
		// held and stays armed.
		if(mustLeave)
		{if(!ImageCache.rectsOverlap(x,y,w,h,areaRect[0],areaRect[1],areaRect[2],areaRect[3]))
		{mustLeave=false;
		}
		}else
		{if(ImageCache.rectsOverlap(x,y,w,h,areaRect[0],areaRect[1],areaRect[2],areaRect[3]))
		{if(!repeat)
		{mustLeave=true;
		running=true;

		GameData.paused=true;
		}else
		{if(MainCanvas.fireHeld)
		{running=true;
		GameData.paused=true;
		}
		}
		}
		}
		break;
	// Repeating sprite triggers need the fire key and plain overlap with the sprite's rect.
	// Non-repeating ones need no key and fire on overlap with a rect grown by 32 in width and
	// height and shifted -16 in x and +16 in y. Only the first matching visible sprite is taken.
	case KIND_SPRITE:
		if(spriteIds==null)
		{return;
		}
		if(repeat)
		{if(!MainCanvas.fireHeld)
			{return;
			}
			for(int ix=0;ix<spriteIds.length;ix++)
			{if(GameData.players[spriteIds[ix]].visible&&
					ImageCache.rectsOverlap(x,y,w,h,GameData.players[spriteIds[ix]].posX,GameData.players[spriteIds[ix]].posY,GameData.players[spriteIds[ix]].width,GameData.players[spriteIds[ix]].height))
			{running=true;

			// Records which sprite fired, so execute can restore it when the script ends.
			pendingActor=(byte)spriteIds[ix];
			saveState(GameData.players[spriteIds[ix]]);

			break;
			}
			}
		}else
		{for(int ix=0;ix<spriteIds.length;ix++)
		{if(GameData.players[spriteIds[ix]].visible&&
				ImageCache.rectsOverlap(x,y,w,h,GameData.players[spriteIds[ix]].posX-16,GameData.players[spriteIds[ix]].posY+16,GameData.players[spriteIds[ix]].width+32,GameData.players[spriteIds[ix]].height+32))
		{running=true;

		pendingActor=(byte)spriteIds[ix];
		saveState(GameData.players[spriteIds[ix]]);

		break;
		}
		}
		}
		break;
	// A null trigger starts as soon as the position check passes while input is enabled.
	case KIND_NULL:
		running=true;
		GameData.paused=true;
		break;
	case KIND_EXPRESSION:
		if(Config.evalExpression(expression))
		{running=true;
		GameData.paused=true;
		}
		break;
	}
	return;
	}
	}
	
	//注册字符串
	short addLabel(String text)
	{labels.addElement(text);
	// Returns the new entry's index. Ids are handed out in insertion order and are not reused.
	return(short)(labels.size()-1);
	}
	
	//添加带参数脚本
	private void addCommand(Vector block,short state,String path,short[] args)
	{short[] row=new short[args.length+2];
	row[0]=state;
	row[1]=addLabel(path);
	System.arraycopy(args,0,row,2,args.length);
	
	block.addElement(row);
	}
	
	private Vector buildBlock(short[][] rows,int fromIndex,int toIndex,String path,int type)
	{int next=3;
	Vector block=new Vector();
	
	block.addElement(type+"");
	block.addElement("0");
	block.addElement(next+"");
	
	// Nested blocks keep their opener row at index 3, so their children start at index 4 and the
	// closer found by findMatchingEnd is the last element. The root passes fromIndex 0 and has no
	// opener.
	if(fromIndex>0)
	{addCommand(block,(short)0,path+"|"+next++,rows[fromIndex-1]);
	}
	for(int index=fromIndex;index<toIndex;index++)
	{
		// Paths chain each level's index. For a block stored at root index 4, the opener gets
		// "|4|3" and the row after it gets "|4|4".
		String childPath=path+"|"+next++;
		switch(widen(rows[index][0]))
		{case OP_249:// 并行块
			int parEnd=findMatchingEnd(rows,index,OP_249,OP_248);
			// The range includes the closing row, and index jumps to that row so the loop
			// continues after the whole nested span.
			block.addElement(buildBlock(rows,index+1,parEnd+1,childPath,0));
			index=parEnd;
			break;
		case OP_251:// 顺序块
			int seqEnd=findMatchingEnd(rows,index,OP_251,OP_250);
			block.addElement(buildBlock(rows,index+1,seqEnd+1,childPath,1));
			index=seqEnd;
			break;
		case OP_253:// while
			int wend=findMatchingEnd(rows,index,OP_253,OP_252);
			block.addElement(buildBlock(rows,index+1,wend+1,childPath,1));
			index=wend;
			break;
		case OP_255:// if
			int endif=findMatchingEnd(rows,index,OP_255,OP_254);
			block.addElement(buildBlock(rows,index+1,endif+1,childPath,1));
			index=endif;
			break;
		default:
			 addCommand(block,(short)0,childPath,rows[index]);
		}
	}
	return block;
	}
	
	private int findElse(Vector block)
	{for(int i=3;i<block.size();i++)
	{
		// Only this block's own rows are scanned; sub-blocks are skipped, so an else inside a
		// nested if is not found here.
		Object item=block.elementAt(i);
		if(!(item instanceof Vector))
		{if(opcodeOf((short[])item)==OP_247)
			return i;
		}
	}
	return -1;
	}
	
	// 查找与起始操作码配对的结束操作码,支持嵌套
	private int findMatchingEnd(short[][] rows,int startIndex,short openOp,short closeOp)
	{int nestLevel=0;
	// Counting starts at the opener itself, which raises the depth to 1. Each nested opener of the
	// same kind adds one and each closer removes one, and the closer that brings the depth back to
	// 0 is the match. If none does, -1 is returned.
	for(int index=startIndex;index<rows.length;index++)
	{int op=widen(rows[index][0]);
	if(op==openOp)
	{nestLevel++;
	}else
	if(op==closeOp)
	{nestLevel--;
	if(nestLevel==0)
	{return index;
	}
	}
	}
	return -1;
	}
	
	
	//直接执行一个命令
	public void finishStep(int labelId)
	{String path=(String)labels.elementAt(labelId);
	markDone(block,path);
	}
	
	//执行一个block
	//从一个分段中找到下个分段
	private short markDone(Vector block,String path)
	{if(block.size()<=0)
	{return 2;
	}
	// The path is consumed one level per call: for "|4|5", child is 4 and "|5" is passed to the
	// sub-block at index 4.
	int cut=path.indexOf('|',1);
	if(cut==-1)
	{cut=path.length();
	}
	
	int type=Config.parseInt((String)block.elementAt(0));
	int child=Config.parseInt(path.substring(1,cut));
	switch(type)
	{case 0:
		int state=2;
		// A parallel block looks only at indices 4 to size-2, skipping its opener and closer. It
		// reaches status 2 only when every row and sub-block in that range is finished, and the
		// named child is marked along the way.
		for(int ix=4;ix<block.size()-1;ix++)
		{Object item=block.elementAt(ix);
		if(item instanceof Vector)
		{Vector nested=(Vector)item;
		if(ix==child)
		{short status=markDone(nested,path.substring(cut,path.length()));
		if(status!=2)
		{state=0;
		}
		}else
		{int status=Config.parseInt((String)nested.elementAt(1));
			if(status!=2)
			{state=0;
			}
		}
		}else
		{short[] row=(short[])item;
		if(ix==child)
		{row[0]=2;
		}
		if(row[0]!=2)
		{state=0;
		}
		}
		}
		block.setElementAt("" + state,1);
		return (short)state;
	// A sequential block advances its pointer by one when the named child finishes, and it reports
	// 2 only when that child is its last element. An unfinished sub-block leaves the pointer
	// unchanged.
	case 1:
		Object item=block.elementAt(child);
		if(item instanceof Vector)
		{int status=markDone((Vector)item,path.substring(cut,path.length()));
			if(status==2)
			{block.setElementAt(Config.parseInt((String)block.elementAt(2))+1+"",2);
				if(child==block.size()-1)
				{block.setElementAt("2",1);
					return 2;
				}
				return 0;
			}
			return 0;
		}else
		{block.setElementAt(Config.parseInt((String)block.elementAt(2))+1+"",2);
		((short[])block.elementAt(child))[0]=2;
		
			if(child==block.size()-1)
			{block.setElementAt("2",1);
				return 2;
			}
			
			return 0;
		}
	}
	
	// Unknown block types count as finished.
	return 2;
	}
	
	
	//执行block
	private void runBlock(Vector block)
	{if(block.size()<=0)
	{return;
	}
	// Finished blocks are not run again until resetBlock clears their status.
	if(Config.parseInt((String)block.elementAt(1))==2)
	{return;
	}
	// Parallel blocks run every element between opener and closer on each call. runCommand ignores
	// rows that have already started, so only new rows act.
	int type=Config.parseInt((String)block.elementAt(0));
	switch(type)
	{case 0:
		for(int ix=4;ix<block.size()-1;ix++)
		{Object item=block.elementAt(ix);
		if(item instanceof Vector)
		{runBlock((Vector)item);
		}else
		{runCommand((short[])item);
		}
		}
		break;
	case 1:
		// Sequential blocks run only the element at the pointer. Control rows are handled here and
		// never reach runCommand.
		int pointer=Config.parseInt((String)block.elementAt(2));
		Object item=block.elementAt(pointer);
		if(item instanceof Vector)
		{runBlock((Vector)item);
		break;
		}
		
		short[] row=(short[])item;
		// Reaching else in order means the if branch has run through. The pointer jumps to the
		// closing row, and finishing that row marks the block done.
		switch(opcodeOf(row))
		{case OP_247://else: 跳到结尾
			{int endIndex=block.size()-1;
			block.setElementAt(endIndex+"",2);
			finishStep(((short[])block.elementAt(endIndex))[1]);
			}
			break;
		case OP_248:
		case OP_250:
		case OP_254:
			// Closers move the pointer past themselves and then finish through their label. That
			// finish moves the pointer again and, because the closer is the last element, sets
			// status 2.
			block.setElementAt(Config.parseInt((String)block.elementAt(2))+1+"",2);
			finishStep(((short[])item)[1]);
			break;
		case OP_249:
		case OP_251:
			// An opener met in order is skipped, and the first real child runs in the same call.
			block.setElementAt(Config.parseInt((String)block.elementAt(2))+1+"",2);
			runBlock(block);
			break;
		case OP_252://wend: 回到开头
			// wend sends the pointer back to the while row at index 3, whose condition is tested
			// again in this same call.
			block.setElementAt("3",2);
			runBlock(block);
			break;
		case OP_253://while
			// A true condition resets every row in the loop body to idle before running again from
			// the row after the while. A false condition jumps to wend and finishes the block.
			if(readBool(row[3]))
			{resetBlock(block);
				block.setElementAt((pointer+1)+"",2);
				runBlock(block);
			}else
			{
				int endIndex=block.size()-1;
				block.setElementAt(endIndex+"",2);
				finishStep(((short[])block.elementAt(endIndex))[1]);
				return;
			}
			break;
		case OP_255://if
			// When the condition is false, execution continues after the first else in this block;
			// without an else, the block finishes at its endif.
			if(readBool(row[3]))
			{block.setElementAt((pointer+1)+"",2);
				runBlock(block);
			}else
			{int elseIndex=findElse(block);
				if(elseIndex==-1)
				{
					int endIndex=block.size()-1;
					block.setElementAt(endIndex+"",2);
					finishStep(((short[])block.elementAt(endIndex))[1]);
					return;
				}
				pointer=elseIndex+1;
				block.setElementAt(pointer+"",2);
				runBlock(block);
			}
			break;
		default:
			runCommand(row);
		}
		break;
	}
	}
	
	//重置block
	private void resetBlock(Vector block)
	{for(int ix=0;ix<block.size();ix++)
	{Object item=block.elementAt(ix);
	// Resets the status to "0" and the pointer to "3", sets every row (openers and closers
	// included) back to idle, and recurses into sub-blocks. Slot 0 keeps the type.
	switch(ix)
	{case 2:
		block.setElementAt("3",ix);
		break;
	case 1:
		block.setElementAt("0",ix);
		break;
	case 0:
		break;
	default:
		if(item instanceof Vector)
		{resetBlock((Vector)item);
		}else
		{((short[])item)[0]=ROW_IDLE;
		}
	}
	}
	}
	
	//执行命令
	private void runCommand(short[] args)
	{
	// A row acts only once per reset. It is marked started here and left alone until markDone sets
	// it to 2 or resetBlock clears it.
	if(args[0]!=ROW_IDLE)
	{	
		return;
	}
	
	args[0]=ROW_STARTED;
	
	// Cases that return keep the row open and register args[1] as a callback, so the step stays
	// open until finishStep is called with that id. Cases that break reach the finishStep below
	// and complete at once.
	switch(opcodeOf(args))
	{
	case OP_1:
		// One number selects a player to follow with the camera unlocked; two numbers lock the
		// camera on that x,y.
		String[] target=Config.split(readString(args[3]),",");
		if(target.length == 1)
		{GameData.activePlayer = (byte)Config.parseInt(target[0]);
		 GameData.cameraLocked = false;
		} else
		{GameData.cameraFocusX = Config.parseInt(target[0]);
		 GameData.cameraFocusY = Config.parseInt(target[1]);
		 GameData.cameraLocked = true;
		}
		GameData.mapView.setCallback(this,args[1]);
		
		TileMapView.pendingMove = true;
		GameData.stopPlayerWalk();
		return;
	case OP_2:
		if(readBool(args[3]))
		{GameData.letterboxDir = 1;
		stopWalking();
		}else
		{GameData.letterboxDir = -1;
		}
		
		GameData.setScriptCallback(this, args[1]);
		return;
	case OP_3:
		// Arguments in order: effect id, x, y, flip, repeat count, minimum frames, depth mode and
		// tag.
		int effect=readInt(args[3]);
		int effectX=readInt(args[4])+TileMapView.tileWidth/2;
		int effectY=readInt(args[5])-TileMapView.tileWidth/2;
		int flip=readInt(args[6])==0?0:1;
		int repeats=readInt(args[7]);
		int minFrames=readInt(args[8]);
		int depthMode=readInt(args[9]);
		int tag=readInt(args[10]);
		

		// Depth follows the effect's y unless mode 1 or 2 fixes it. With a tileWidth of 16 and y
		// of 64, effectY is 56 and depth is 1072.
		int depth=effectY+1000+16;
		switch(depthMode)
		{case 1:
			depth=2000;
			break;
		case 2:
			depth=100;
			break;
		}
		EventScheduler.scheduleFull(effectX,effectY,effect,flip,depth,repeats,tag,0,minFrames);
		break;
	case OP_4:
		EventScheduler.removeByTag(readInt(args[3]));
		break;
	case OP_5:
		int id=readInt(args[3]);
		TileMapView.addMarker(id,readInt(args[4]),readInt(args[5]),readInt(args[6]),readInt(args[7]));
		ImageCache.loadImageGroupNamed(1,new String[] {id+""});
		break;
	case OP_6:
		TileMapView.removeMarkers(readInt(args[3]));
		break;
	case OP_7:
		// All layers are hidden first, then each listed index is shown. Indices outside the layer
		// array match nothing, and a null list leaves every layer hidden.
		short[] layers=readShortArray(args[3]);
		for(int ix=0;ix<GameData.layerVisible.length;ix++)
		{GameData.layerVisible[ix]=false;
		}
		if(layers!=null)
		{for(int ix=0;ix<layers.length;ix++)
		{for(int i=0;i<GameData.layerVisible.length;i++)
		{if(layers[ix]==i)
		{GameData.layerVisible[i]=true;
		break;
		}
		}
		}
		}
		break;
	case OP_8:
		int duration= 0;
		int kind=readInt(args[4]);
		// Kinds 6 and 7 use fixed durations of 6 and 5; other kinds take the duration argument.
		switch(kind)
		{case 6:
			duration=6;
			break;
		case 7:
			duration=5;
			break;
		default:
			duration=readInt(args[3]);
		}
		GameData.startFlash(duration,kind);
		break;
	case OP_9:
		GameData.shakeTimer=readInt(args[3]);
		break;
	case OP_10:
		TileMapView.setPhase((byte)readInt(args[3]));
		break;
	case OP_11:
		int track=readInt(args[3]);
		int loops=readInt(args[4]);
		boolean restart=readBool(args[5]);
		// A loop count of 0 calls AppLifecycle.reset and skips the rest. Otherwise the track
		// restarts only when the flag is set, and musicId is updated either way.
		if(loops==0)
		{AppLifecycle.reset();
		break;
		}
		if(restart)
		{AppLifecycle.active=false;
			AppLifecycle.playTrack(track,loops);
			TileMapView.musicId=track;
		}else
		{TileMapView.musicId=track;
		}
		break;
	case OP_12:
		int groupEffect=readInt(args[3]);
		// This argument is read and its value discarded.
		readInt(args[4]);
		int groupDepthMode=readInt(args[5]);
		short[] spots=readShortArray(args[6]);
		// Spots come in groups of four shorts: x, y, flip and a fourth value this loop does not
		// read. With a tileWidth of 16, spot {32,48,1,0} gives x 40, y 40 and a default depth of
		// 1056.
		for(int ix=0;ix<spots.length;ix+=4)
		{int spotX=spots[ix]+TileMapView.tileWidth/2;
		int spotY=spots[ix+1]-TileMapView.tileWidth/2;
		short spotFlip=spots[ix+2];
		int spotDepth=spotY+1000+16;
		switch(groupDepthMode)
		{case 1:
			spotDepth=2000;
			break;
		case 2:
			spotDepth=spotY+1000-TileMapView.depthOffset;
			break;
		}
		EventScheduler.schedule(spotX,spotY,groupEffect,spotFlip,spotDepth);
		}
		break;
	case OP_13:
		GameData.setFadeIn(readBool(args[3]));
		// The step stays open until the fade reports back with this label.
		GameData.setScriptCallback(this,args[1]);
		return;
	case OP_14:
		TileMapView.dirty++;
		break;
	case OP_15:
		GameData.dimmed=readBool(args[3]);
		break;
	case OP_16:
		GameData.introActive = readBool(args[3]);
		GameData.introX = readInt(args[4]);
		GameData.introY = readInt(args[5]);
		GameData.introPage = readInt(args[6]);
		break;
	case OP_17:
		GameData.initBubbles((byte)readInt(args[3]),(byte)readInt(args[4]),(short)readInt(args[5]));
		break;
	case OP_18:
		GameData.startRipple(readInt(args[3]),readInt(args[4]),readInt(args[5]),readBool(args[6]));
		break;
	case OP_19:
		GameData.setMarker((byte)readInt(args[3]),(byte)readInt(args[4]),readInt(args[5]),readInt(args[6]));
		break;
	case OP_20:
		GameData.startTip((byte)readInt(args[3]));
		break;
	case OP_32:
		// The old party is copied before partyIndices is replaced, because clearOverlap overwrites
		// entries of the array it receives.
		short[] oldIds = new short[GameData.partyIndices.length];
		for(int ix=0;ix<oldIds.length;ix++)
		{oldIds[ix]=GameData.partyIndices[ix];
		}
		GameData.partyIndices=readShortArray(args[3]);
		// Units in the old party but not in the new one get slot 3 cleared.
		clearOverlap(oldIds,GameData.partyIndices);
		GameData.resetAllUnits();
		MainCanvas.showTeamChange(0);
		break;
	case OP_33:
		GameData.queueEnemy(readInt(args[3]),readInt(args[4]),readInt(args[5]),readString(args[6]));
		break;
	case OP_34:
		boolean canWin=readBool(args[3]);
		boolean canLose=readBool(args[4]);
		String idList=readString(args[5]);
		// The literal text "null" means no id list.
		if(!idList.equals("null"))
		{String[] ids=Config.split(idList,",");
			GameState.savedBytes=new byte[ids.length];
			for(int ix=0;ix<GameState.savedBytes.length;ix++)
			{GameState.savedBytes[ix]=(byte)Config.parseInt(ids[ix]);
			}
		}else
		{GameState.savedBytes=null;
		}
		GameData.startBattle(false,canWin,canLose,false);
		GameData.stopPlayerWalk();
		break;
	case OP_35:
		AssetLoader.setQuestState(readInt(args[3]),readInt(args[4]));
		break;
	case OP_36:
		AssetLoader.setQuestState(readInt(args[3]),readInt(args[4]));
		break;
	case OP_37:
		// For OP_37 to OP_40, a first argument of 9 means add and any other value means remove.
		// The category is 0 for items, 1 for equipment and 3 for other goods. OP_41 adds
		// experience only when this argument is 9.
		boolean addItem=readInt(args[3])==9;
		int itemIndex=readInt(args[4]);
		int itemCount=readInt(args[5]);
		if(addItem)
		{GameData.tryAddStack(0,itemIndex,itemCount,true);
		}else
		{GameData.removeItems(0,itemIndex,itemCount);
		}
		break;
	case OP_38:
		boolean addEquip=readInt(args[3])==9;
		int equipIndex=readInt(args[4]);
		int equipCount=readInt(args[5]);
		if(addEquip)
		{GameData.tryAddStack(1,equipIndex,equipCount,true);
		}else
		{GameData.removeItems(1,equipIndex,equipCount);
		}
		break;
	case OP_39:
		boolean addOther=readInt(args[3])==9;
		int otherIndex=readInt(args[4]);
		int otherCount=readInt(args[5]);
		if(addOther)
		{GameData.tryAddStack(3,otherIndex,otherCount,false);
		}else
		{GameData.removeItems(3,otherIndex,otherCount);
		}
		break;
	case OP_40:
		boolean earn=readInt(args[3])==9;
		int amount=readInt(args[4]);
		GameData.addGold(earn?amount:-amount);
		break;
	case OP_41:
		boolean add=readInt(args[3])==9;
		id = readInt(args[4]);
		int exp = readInt(args[5]);
		if(add)
		{GameData.units[id].exp+=exp;
		}
		break;
	case OP_42:
		int levelUnit = readInt(args[3]);
		int level = readInt(args[4]);
		GameData.units[levelUnit].changeLevel(level);
		break;
	case OP_43:
		boolean isAddClass=readInt(args[3])==9;
		int classUnit= readInt(args[4]);
		int classId=readInt(args[5]);
		break;
	case OP_44:
		BattleUnit member = GameData.units[readInt(args[3])];
		short[] equipIds = readShortArray(args[4]);
		for(int ix=0;ix<equipIds.length;ix++)
		{GameData.setEquipSlot(member,ix,GameData.newItemEntry(1,equipIds[ix],1));
		}
		// exp is saved before recalcStats and written back afterwards, so the recalculation cannot
		// change it.
		int savedExp=member.exp;
		member.recalcStats();
		member.exp=savedExp;
		break;
	case OP_45:
		GameData.clearUnitStates(GameData.partyIndices);
		break;
	case OP_46:
		MenuScreen.showItemList(1,readShortArray(args[3]),100);
		break;
	case OP_47:
		shopList=readShortArray(args[3]);
		MenuScreen.showItemList(0,shopList,100);
		break;
	case OP_48:
		MenuScreen.openSellList(1,50);
		stopWalking();
		break;
	case OP_49:
		MenuScreen.openSellList(0,50);
		stopWalking();
		break;
	case OP_53:
		boolean addPoints=readInt(args[3])==9;
		int points=readInt(args[4]);
		GameData.addPotential(addPoints?points:-points);
		break;
	case OP_54:
		if(readBool(args[3]))
		{GameData.startFlying();
		}
		else
		{GameData.stopFlying();
		}
		break;
	case OP_55:
		// The count goes into Config.lastValue rather than into a row argument.
		Config.lastValue=GameData.countItems(readInt(args[3]),readInt(args[4]));
		break;
	case OP_56:
		GameData.levelDone=readBool(args[3]);
		break;
	case OP_57:
		AssetLoader.setQuestState(readInt(args[3]),readInt(args[4]));
		break;
		
	case OP_64:
		id=readInt(args[3]);
		short[] path=readShortArray(args[4]);
		GameData.players[id].setPath(path);
		GameData.players[id].setCallback(this,args[1]);
		return;
	case OP_65:
		id=readInt(args[3]);
		boolean reverse=readBool(args[4]);
		int steps=readInt(args[5]);
		// A true fourth argument walks the active player instead of the given id.
		if(readBool(args[6]))id=GameData.activePlayer;
		GameData.players[id].startWalk(reverse,steps);
		GameData.players[id].setCallback(this,args[1]);
		return;
	case OP_66:
		id=readInt(args[3]);
		int x=readInt(args[5]);
		int y=readInt(args[6]);
		// pendingFacing is the shared static that applyPendingMove also reads, so this overwrites
		// a facing stored earlier by OP_97.
		pendingFacing=readInt(args[7]);
		GameData.players[id].setNextAction(-1);
		GameData.players[id].setPosition(x,y,pendingFacing);
		break;
	case OP_67:
		String[] parts=Config.split(readString(args[3]),",");
		// The text is a comma list of player indices ending in true or false; anything other than
		// "true" hides them.
		boolean visible=parts[parts.length-1].equals("true");
		for(int ix=0;ix<parts.length-1;ix++)
		{GameData.players[Config.parseInt(parts[ix])].setVisible(visible);
		}
		break;
	case OP_68:
		id=readInt(args[3]);
		GameData.players[id].waitTimer=(short)readInt(args[4]);
		GameData.players[id].blinkPeriod=(short)readInt(args[5]);
		// The total wait is count times twice the blink period: 3 blinks with period 4 gives 24.
		GameData.players[id].waitTimer*=GameData.players[id].blinkPeriod*2;
		GameData.players[id].setCallback(this,args[1]);
		return;
	case OP_69:
		id=readInt(args[3]);
		pendingFacing=readInt(args[4]);
		GameData.players[id].setFacing(pendingFacing);
		break;
	case OP_70:
		id=readInt(args[3]);
		int motion=readInt(args[4]);
		GameData.players[id].setCallback(this,args[1]);
		GameData.players[id].setAnim(motion);
		return;
	case OP_71:
		id=readInt(args[3]);
		byte action=(byte)readInt(args[4]);
		GameData.players[id].requestAction(action);
		GameData.players[id].setCallback(this,args[1]);
		return;
	case OP_72:
		id=readInt(args[3]);
		action=(byte)readInt(args[4]);
		GameData.players[id].setNextAction(action);
		break;
	case OP_73:
		id=readInt(args[3]);
		GameData.players[id].setSpeedLevel(readInt(args[4]));
		break;
	case OP_74:
		id=readInt(args[3]);
		GameData.players[id].setMoveSpeed(readInt(args[4]));
		break;
	case OP_75:
		id=readInt(args[3]);
		short[] patrol=readShortArray(args[4]);
		GameData.players[id].setPathAndState(patrol);
		break;
	case OP_76:
		id=readInt(args[3]);
		int sprite=readInt(args[4]);
		GameData.players[id].setSpriteType(sprite);
		break;
	case OP_77:
		id=readInt(args[3]);
		int delay=readInt(args[4]);
		GameData.players[id].setDelay(delay);
		GameData.players[id].setCallback(this,args[1]);
		return;
	case OP_78:
		id=readInt(args[3]);
		GameData.players[id].aiMode=(byte)readInt(args[4]);
		break;
	case OP_79:
		id=readInt(args[3]);
		int partner=readInt(args[4]);
		int task=readInt(args[5]);
		// Either side may be -1 to skip it. Both linked players receive the same owner, partner
		// and task values.
		if(id!=-1)
		{GameData.players[id].setOwner(id,partner,task);
		}
		if(partner!=-1)
		{GameData.players[partner].setOwner(id,partner,task);
		}
		break;
	case OP_80:
		ImageCache.loadImageGroupNamed(1,new String[] {4+""});
		id=readInt(args[3]);
		GameData.players[id].showHint=readBool(args[4]);
		break;
		
	case OP_96:
		int state=readInt(args[3]);
		// The state goes into this script's feature flag. A non-zero value keeps execute from
		// running the script until OP_111 clears the flag. A stored scene move is applied, and the
		// script ends at the end of this execute call.
		if(areaIndex>=0){
			Config.featureFlags[areaIndex]=(byte)state;
		}
		if(hasPending)
		{applyPendingMove();
		}
		ended=true;
		break;
	case OP_97:
		setPendingMove(readInt(args[3]),readInt(args[4]),readInt(args[5]),readInt(args[6]));
		GameData.stopPlayerWalk();
		break;
	case OP_98:
		MainCanvas.showSlide((byte)readInt(args[3]),(byte)readInt(args[4]),readInt(args[5]),readString(args[6]),readString(args[7]),false,false);
		GameData.stopPlayerWalk();
		break;
	case OP_99:
		GameState.inputEnabled=readBool(args[3]);
		GameData.stopPlayerWalk();
		break;
	case OP_100:
		String name=readString(args[3]);
		String value=readString(args[4]);
		Config.setVariable(name,value);
		break;
	case OP_101:
		scriptValue=readInt(args[3]);
		break;
	case OP_102:
		boolean cancelable=readBool(args[3]);
		String title=readString(args[4]);
		String choices=readString(args[5]);
		MainCanvas.showOptions(title,Config.split(choices,","),cancelable);
		GameData.stopPlayerWalk();
		break;
	case OP_103:
		GameData.showEnding();
		break;
	case OP_104:
		GameData.activePlayer=(byte)readInt(args[3]);
		break;
	case OP_105:
		String varName=readString(args[3]);
		int min=readInt(args[4]);
		int max=readInt(args[5]);
		int randomValue=ImageCache.randomRange(min,max);
		Config.setVariable(varName,randomValue+"");
		break;
	case OP_106:
		MainCanvas.showPopup(Config.split(readString(args[3]),"/"));
		break;
	case OP_107:
		// Argument 0 disables and ends the script like OP_96 with state 1 before the save screen
		// opens; other values only open the save screen.
		if(readInt(args[3])==0){
		if(areaIndex>=0)
		{Config.featureFlags[areaIndex]=1;
		}
		if(hasPending)
		{applyPendingMove();
		}
		ended=true;
		 }
		MenuScreen.menuPage=5;
		MainCanvas.setState(MainCanvas.STATE_SAVE_SLOTS);
		break;
	case OP_108:
		String[] arrow=Config.split(readString(args[3]),",");
		if(arrow[0].equals("null"))
		{TileMapView.highlightKind=-1;
		}else
		{TileMapView.highlightKind=Config.parseInt(arrow[0]);
		TileMapView.highlightX=Config.parseInt(arrow[1]);
		TileMapView.highlightY=Config.parseInt(arrow[2]);
		}
		break;
	case OP_109:
		byte tutorial=(byte)readInt(args[3]);
		MenuScreen.tutorialPage=0;
		MenuScreen.tutorialId=tutorial;
		MenuScreen.helpLines=new char[2][];
		switch(tutorial){
		case 0:
			MenuScreen.menuPage=3;
			MainCanvas.setState((byte)81);
			MenuScreen.showTutorialPage((byte)0,MenuScreen.tutorialPage);
			// Tutorial cases finish the step and return themselves, so the shared finishStep after
			// the switch is not reached a second time.
			finishStep(args[1]);
			return;
		case 1:
			MenuScreen.craftMode=10;
			MainCanvas.setState((byte)79);
			MenuScreen.showTutorialPage((byte)1,MenuScreen.tutorialPage);
			finishStep(args[1]);
			return;
		case 2:
			BattleScene.setPhase((byte)13);
			MenuScreen.tutorialId=2;
			MenuScreen.tutorialPage=0;
			MenuScreen.showTutorialPage(MenuScreen.tutorialId,MenuScreen.tutorialPage);
			finishStep(args[1]);
			return;
		default:
			finishStep(args[1]);
			return;
		}
	case OP_110:
		int effectId= readInt(args[3]);
		if(EffectPlayer.isEnabled(effectId)){
		MainCanvas.instance.effectPlayer.play(effectId);
		stopWalking();
		}
		break;
	case OP_111:
			int scriptIndex=readInt(args[3]);
			// Re-arms another script by index: its feature flag is cleared and its tree reset, so
			// its trigger can fire again.
			if(GameState.scripts[scriptIndex].areaIndex>=0){
			Config.featureFlags[GameState.scripts[scriptIndex].areaIndex]=0;
			}
			GameState.scripts[scriptIndex].resetBlock(GameState.scripts[scriptIndex].block);
		break;
	case OP_112:
		MainCanvas.loadText(readString(args[3]));
		GameData.stopPlayerWalk();
		break;
	case OP_113:
		MainCanvas.showMessage(readInt(args[3]),readString(args[4]),readString(args[5]));
		GameData.stopPlayerWalk();
		break;
	case OP_114:
		// 0 stores the current stage and player 0's position in snapshot slot 0; any other value
		// returns to that snapshot.
		if(readInt(args[3])==0){
		saveSnapshot(SNAPSHOT_FIRST);
		}else{
		loadSnapshot(SNAPSHOT_FIRST);
		GameData.stopPlayerWalk();
		}
		break;
	case OP_115:
		int pageIndex=readInt(args[3]);
		if(pageIndex==0){
			MenuScreen.craftMode=10;
			MainCanvas.setState((byte)79);
		}else{
			MenuScreen.craftMode=9;
			// Page 2 gives a combineChance of 100.
			MenuScreen.combineChance=pageIndex*50;
		MainCanvas.setState((byte)86);
		}
		break;
	case OP_128:
		BattleScene.battleOver=true;
		break;
	case OP_129:
		id=readInt(args[3]);
		BattleScene.forceAction(id,readInt(args[4]),readInt(args[5]));
		// The step stays open; the battle unit gets this runner and label as its owner.
		BattleScene.units[id].setOwner(this,args[1]);
		return;
	case OP_161:
		int bonus=readInt(args[3]);
		GameData.units[GameData.partyIndices[0]].talentPoints+=bonus;
		break;
	case OP_162:
		int unitId=readInt(args[3]);
		GameData.units[unitId].rank=2;
		break;
	case OP_163:
		MenuScreen.menuPage=5;
		// The text start index is 2 plus six per step, so argument 1 starts at 8.
		MenuScreen.buildGameText(2+(readInt(args[3])*6),6);
		MainCanvas.setState((byte)6);
		break;
	}
	
	// Commands that broke out of the switch, and opcodes with no case, finish at once here.
	finishStep(args[1]);
	}
	
	/**
	 * Acts only when the active player's action is -2: it clears the next action and the animation
	 * tick.
	 */
	public static void stopWalking()
	{if(GameData.players[GameData.activePlayer].action==-2)
	{GameData.players[GameData.activePlayer].setNextAction(-1);
	GameData.players[GameData.activePlayer].animTick=0;
	}
	}
	
	//旧队伍中不在新队伍里的单位设置状态3
	static void clearOverlap(short[] oldIds, short[] newIds)
	{for(int ix=0;ix<oldIds.length;ix++)
	{for(int i=0;i<newIds.length;i++)
	{if(oldIds[ix]==newIds[i])
	{oldIds[ix]=-1;
	}
	}
	
	// Ids found in the new party were set to -1 above, so only units that left the party reach
	// clearSlot.
	if(oldIds[ix]>=0)
	{GameData.clearSlot(GameData.units[oldIds[ix]],3);
	}		
	}
	}

	/**
	 * Scene, position and facing applied when a script ends through OP_96 or OP_107; hasPending
	 * says whether a move was stored. OP_66 and OP_69 also write pendingFacing.
	 */
	static int pendingScene;
	static int pendingX;
	static int pendingY;
	static int pendingFacing;
	
	static final byte SNAPSHOT_FIRST = 0;
	static final byte SNAPSHOT_SECOND = 1;
	
	/**
	 * Two snapshot slots, each holding stage, x, y and facing as filled by saveSnapshot.
	 */
	static int[][] savedStates = new int[2][];

	static byte savedPhase = 0;

	static boolean hasPending;
	
	public static void setPendingMove(int scene,int x,int y,int facing){
		pendingScene=scene;
		pendingX=x;
		pendingY=y;
		pendingFacing=facing;
		hasPending=true;
	}
	
	public static void applyPendingMove()
	{GameData.setPlayerPos(pendingX,pendingY,pendingFacing,true);
	GameData.startScript(pendingScene);
	}
	
	private int opcodeOf(short[] row)
	{return widen(row[2]);
	}
	
	public boolean isDone()
	{runBlock(block);
	// Advances the tree one step and reports whether the root has finished.
	if(Config.parseInt((String)block.elementAt(1))==2)
	{return true;
	}
	return false;
	}

	public static void saveSnapshot(int slot)
	{savedStates[slot] = new int[4];
	// Records the map stage and player 0's position and facing. TileMapView.phase goes into the
	// single savedPhase, which both slots share.
	savedStates[slot][0] = GameData.mapView.stage;
	savedStates[slot][1] = GameData.players[0].posX;
	savedStates[slot][2] = GameData.players[0].posY;
	savedStates[slot][3] = GameData.players[0].curFacing;

	savedPhase = TileMapView.phase;
	}
	
	public static void loadSnapshot(int slot)
	{GameData.setPlayerPos(savedStates[slot][1], savedStates[slot][2], savedStates[slot][3],true);
	GameData.startScript(savedStates[slot][0]);
	}

}
