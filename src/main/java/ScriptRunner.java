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
	
	static final short OP_3B = 3;
	static final short OP_4B = 4;
	static final short OP_5B = 5;
	static final short OP_6B = 6;
	static final short OP_7B = 7;
	static final short OP_8B = 8;
	static final short OP_9B = 9;
	static final short OP_10B = 10;
	short[] pendingArgs = null;

	byte mode;
	
	static final byte STATE_0 = (byte)0;
	static final byte STATE_1 = (byte)1;

	static final byte ARG_0 = (byte)0, ARG_1 = (byte)1, ARG_2 = (byte)2;

	Vector labels=new Vector();

	static final int FLAG_NONE  = 0, FLAG_SET = 1;
	
	private Vector block=new Vector();

	
	public String label;

	public int areaIndex;

	static int scriptValue;

	int widen(short s)
	{return s;
	}

	int toUnsigned(short s)
	{return s&255;
	}

	String[] getStringTable()
	{switch(mode)
	{case STATE_0:
		return ScriptData.stringTableA;
	case STATE_1:
		return ScriptData.stringTableB;
	}
	return null;
	}

	int[] getIntTable()
	{switch(mode)
	{case STATE_0:
		return ScriptData.intTableA;
	case STATE_1:
		return ScriptData.intTableB;
	}
	return null;
	}

	short[][] getShortTable()
	{switch(mode)
	{case STATE_0:
		return ScriptData.shortTableA;
	case STATE_1:
		return ScriptData.shortTableB;
	}
	return null;
	}

	int readInt(short s)
	{return ScriptUtil.lookupInt(s,getStringTable(),getIntTable());
	}

	boolean readBool(short s)
	{return ScriptUtil.lookupBool(s,getStringTable());
	}

	String readString(short s)
	{return ScriptUtil.lookupString(s,getStringTable());
	}

	short[] readShortArray(short s)
	{return ScriptUtil.lookupShorts(s,getShortTable());
	}

	public void setScript(short[][] scripts)
	{block=buildBlock(scripts,0,scripts.length,"",1);
	}
	
	//从参数中读取区域索引、触发条件和触发方式
	public void initTrigger()
	{areaIndex=readInt(argCodes[1]);
	parseArea(readString(argCodes[2]));
	repeat=readBool(argCodes[3]);
	argCodes=null;
	}
	
	short[] argCodes;
	
	public boolean repeat;
	
	boolean running;

	boolean waiting=false;//是否要暂停
	
	//触发事件的精灵及其被保存的状态
	static byte pendingActor = -1;
	static byte savedChar = 0;
	static int savedAnim = 0;
	static byte savedDir = 0;
	static byte savedFrame;
	static byte savedTarget;
	static int savedX, savedY, savedZ, savedTime;
	
	boolean firstPass=true;

	public static final int
	NONE=-1,
	ZERO=0,
	ONE=1,TWO=2,THREE=3,FOUR=4;

	//解析触发条件: area/nextArea/sprite/null/expression
	private void parseArea(String args)
	{int index=args.indexOf(' ');
	String[] argArra=ScriptUtil.split(args.substring(index+1,args.length()),",");

	String type=argArra[0];
	if(type.equals("area"))
	{Kind5=KIND_AREA;
	areaRect=new int[] {ScriptUtil.parseInt(argArra[1])-1,ScriptUtil.parseInt(argArra[2]),ScriptUtil.parseInt(argArra[3]),ScriptUtil.parseInt(argArra[4])};
	}else
	if(type.equals("nextArea"))
	{Kind5=KIND_NEXT_AREA;
	areaRect=new int[] {ScriptUtil.parseInt(argArra[1])-1,ScriptUtil.parseInt(argArra[2]),ScriptUtil.parseInt(argArra[3]),ScriptUtil.parseInt(argArra[4])};
	}else
	if(type.equals("sprite"))
	{spriteIds=new int[argArra.length-1];
	for(int ix=0;ix<spriteIds.length;ix++)
	{spriteIds[ix]=ScriptUtil.parseInt(argArra[ix+1]);
	}
	Kind5=KIND_SPRITE;
	repeat=false;
	}else
	if(type.equals("null"))
	{Kind5=KIND_NULL;
	}else
	if(type.equals("expression"))
	{Kind5=FOUR;
	expression=argArra[1];
	}else
	{Kind5=NONE;
	}
	}

	private int Kind5;

	private int[] spriteIds;

	private int[] areaRect;

	private String expression;
	
	//保存精灵状态并重置
	public static void saveState(Player p)
	{savedChar = p.aiMode;
	 savedAnim = p.animTick;
	 savedDir = p.turnDir;
	 
	 savedFrame = p.action;
	 savedTarget = p.nextAction;
	 savedX = p.curFacing;
	 savedY = p.targetFacing;
	 savedZ = p.facing;
	 savedTime = p.nextFacing;
	
	resetState(p);
	}
	
	public static void resetState(Player p)
	{p.aiMode = 0;
	
	int flipped = flipIndex(Game.players[Game.activeIndex].curFacing);
	if ((p.action == -1) || (p.action == -2))
	{p.action = -1;
	 p.nextAction = -1;
	 p.turnDir = 0;
	 p.animTick = 0;
	 p.facing = flipped;
	 p.nextFacing = flipped;
	 p.targetFacing = flipped;
	 p.curFacing = flipped;
	}
	}
	
	static int flipIndex(int index)
	{return index ^ 2;
	}
	
	private void restoreState()
	{if (pendingActor != -1) {
		Player p = Game.players[pendingActor];
		p.aiMode = savedChar;
	if (p.action == -1)
	{p.action = savedFrame;
		p.nextAction = savedTarget;
		p.animTick = savedAnim;
		p.turnDir = savedDir;
		p.curFacing = savedX;
		p.targetFacing = savedY;
		p.facing = savedZ;
		p.nextFacing = savedTime;
	}
	pendingActor = -1;
	}
	}
	
	//执行脚本
	public void execute()
	{if (areaIndex >= 0)
	{if (ScriptUtil.areaStates[areaIndex] != 0) {
		return;
	}
	}
	
	if(!running)
	{checkAreaHit();
	if(running)
	{ScriptData.sceneWaiting=false;
	}
	}
	if(running)
	{runBlock(block);
	
	if(waiting||ScriptUtil.parseInt((String)block.elementAt(1))==2)
	{if (areaIndex < 0 || ScriptUtil.areaStates[areaIndex] == 0)
	{resetBlock(block);
	}
	restoreState();
	running=false;
	waiting=false;
	ScriptData.sceneWaiting=true;
	Game.eventPending=false;
	}
	}
	}
	
	//战斗中执行脚本
	public void executeBattle()
	{if (areaIndex >= 0)
	{if (ScriptUtil.areaStates[areaIndex] != 0) {
		return;
	}
	}
	
	if(!running)
	{checkAreaHit();
	if(running)
	{Battle.sceneDone=false;
	}
	}
	if(running)
	{runBlock(block);
	
	if(waiting||ScriptUtil.parseInt((String)block.elementAt(1))==2)
	{if (areaIndex < 0 || ScriptUtil.areaStates[areaIndex] == 0)
	{resetBlock(block);
	}
	running=false;
	waiting=false;
	Battle.sceneDone=true;
	}
	}
	}
	
	//检测当前精灵是否满足触发条件
	private void checkAreaHit()
	{

	if((Game.battleMode&&!Battle.sceneDone)||(!Game.battleMode&&!ScriptData.sceneWaiting))
	{return;
	}
	
	int x=Game.players[Game.activeIndex].tileX;
	int y=Game.players[Game.activeIndex].tileY;
	int w=0;
	int h=0;

	short w1=Game.players[Game.activeIndex].width;
	short h1=Game.players[Game.activeIndex].height;
	if((Game.players[Game.activeIndex].posX==x&&Game.players[Game.activeIndex].posY==y+1))
	{if(Kind5==KIND_SPRITE||Kind5==KIND_NEXT_AREA)
	{if(Game.players[Game.activeIndex].spriteType!=21)
	{switch(Game.players[Game.activeIndex].curFacing)
	{case 0:
		x+=w1/2;
		y+=-h1-8;
		break;
	case 1:
		x+=w1+8;
		y+=-h1/2;
		break;
	case 2:
		x+=w1/2;
		y+=8;
		break;
	case 3:
		x-=8;
		y+=-h1/2;
		break;
	}
	}else
	{w=16;
	h=16;
	}
	}
	switch(Kind5)
	{case KIND_AREA:
	case KIND_NEXT_AREA:
		if(firstPass)
		{if(!Tools.rectsOverlap(x,y,w,h,areaRect[0],areaRect[1],areaRect[2],areaRect[3]))
		{firstPass=false;
		}
		}else
		{if(Tools.rectsOverlap(x,y,w,h,areaRect[0],areaRect[1],areaRect[2],areaRect[3]))
		{if(!repeat)
		{firstPass=true;
		running=true;

		Game.eventPending=true;
		}else
		{if(Screen.canInteract)
		{running=true;
		Game.eventPending=true;
		}
		}
		}
		}
		break;
	case KIND_SPRITE:
		if(spriteIds==null)
		{return;
		}
		if(repeat)
		{if(!Screen.canInteract)
			{return;
			}
			for(int ix=0;ix<spriteIds.length;ix++)
			{if(Game.players[spriteIds[ix]].visible&&
					Tools.rectsOverlap(x,y,w,h,Game.players[spriteIds[ix]].posX,Game.players[spriteIds[ix]].posY,Game.players[spriteIds[ix]].width,Game.players[spriteIds[ix]].height))
			{running=true;

			pendingActor=(byte)spriteIds[ix];
			saveState(Game.players[spriteIds[ix]]);

			break;
			}
			}
		}else
		{for(int ix=0;ix<spriteIds.length;ix++)
		{if(Game.players[spriteIds[ix]].visible&&
				Tools.rectsOverlap(x,y,w,h,Game.players[spriteIds[ix]].posX-16,Game.players[spriteIds[ix]].posY+16,Game.players[spriteIds[ix]].width+32,Game.players[spriteIds[ix]].height+32))
		{running=true;

		pendingActor=(byte)spriteIds[ix];
		saveState(Game.players[spriteIds[ix]]);

		break;
		}
		}
		}
		break;
	case KIND_NULL:
		running=true;
		Game.eventPending=true;
		break;
	case FOUR:
		if(ScriptUtil.evalExpression(expression))
		{running=true;
		Game.eventPending=true;
		}
		break;
	}
	return;
	}
	}
	
	//注册字符串
	short addString(String str)
	{labels.addElement(str);
	return(short)(labels.size()-1);
	}
	
	//添加带参数脚本
	private void addCommand(Vector block,short op,String nextStep,short[] args)
	{short[] datas=new short[args.length+2];
	datas[0]=op;
	datas[1]=addString(nextStep);
	System.arraycopy(args,0,datas,2,args.length);
	
	block.addElement(datas);
	}
	
	private Vector buildBlock(short[][] scripts,int fromIndex,int toIndex,String label,int mode)
	{int nexts=3;
	Vector block=new Vector();
	
	block.addElement(mode+"");
	block.addElement("0");
	block.addElement(nexts+"");
	
	if(fromIndex>0)
	{addCommand(block,(short)0,label+"|"+nexts++,scripts[fromIndex-1]);
	}
	for(int index=fromIndex;index<toIndex;index++)
	{
		String name=label+"|"+nexts++;
		switch(widen(scripts[index][0]))
		{case OP_249:// 并行块
			int wend=findMatchingEnd(scripts,index,OP_249,OP_248);
			block.addElement(buildBlock(scripts,index+1,wend+1,name,0));
			index=wend;
			break;
		case OP_251:// 顺序块
			int end=findMatchingEnd(scripts,index,OP_251,OP_250);
			block.addElement(buildBlock(scripts,index+1,end+1,name,1));
			index=end;
			break;
		case OP_253:// while
			int endif=findMatchingEnd(scripts,index,OP_253,OP_252);
			block.addElement(buildBlock(scripts,index+1,endif+1,name,1));
			index=endif;
			break;
		case OP_255:// if
			int dountil=findMatchingEnd(scripts,index,OP_255,OP_254);
			block.addElement(buildBlock(scripts,index+1,dountil+1,name,1));
			index=dountil;
			break;
		default:
			 addCommand(block,(short)0,name,scripts[index]);
		}
	}
	return block;
	}
	
	private int findElse(Vector block)
	{for(int ix=3;ix<block.size();ix++)
	{
		Object obj=block.elementAt(ix);
		if(!(obj instanceof Vector))
		{if(opcodeOf((short[])obj)==OP_247)
			return ix;
		}
	}
	return -1;
	}
	
	// 查找与起始操作码配对的结束操作码,支持嵌套
	private int findMatchingEnd(short[][] scripts,int startIndex,short openOp,short closeOp)
	{int nestLevel=0;
	for(int index=startIndex;index<scripts.length;index++)
	{int op=widen(scripts[index][0]);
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
	public void runString(int id)
	{String label=(String)labels.elementAt(id);
	evalBlock(block,label);
	}
	
	//执行一个block
	//从一个分段中找到下个分段
	private short evalBlock(Vector block,String label)
	{if(block.size()<=0)
	{return 2;
	}
	int i=label.indexOf('|',1);
	if(i==-1)
	{i=label.length();
	}
	
	int type=ScriptUtil.parseInt((String)block.elementAt(0));
	int id=ScriptUtil.parseInt(label.substring(1,i));
	switch(type)
	{case 0:
		int state=2;
		for(int ix=4;ix<block.size()-1;ix++)
		{Object obj=block.elementAt(ix);
		if(obj instanceof Vector)
		{Vector nested=(Vector)obj;
		if(ix==id)
		{short s=evalBlock(nested,label.substring(i,label.length()));
		if(s!=2)
		{state=0;
		}
		}else
		{int b=ScriptUtil.parseInt((String)nested.elementAt(1));
			if(b!=2)
			{state=0;
			}
		}
		}else
		{short[] datas=(short[])obj;
		if(ix==id)
		{datas[0]=2;
		}
		if(datas[0]!=2)
		{state=0;
		}
		}
		}
		block.setElementAt("" + state,1);
		return (short)state;
	case 1:
		Object obj=block.elementAt(id);
		if(obj instanceof Vector)
		{int index=evalBlock((Vector)obj,label.substring(i,label.length()));
			if(index==2)
			{block.setElementAt(ScriptUtil.parseInt((String)block.elementAt(2))+1+"",2);
				if(id==block.size()-1)
				{block.setElementAt("2",1);
					return 2;
				}
				return STATE_0;
			}
			return STATE_0;
		}else
		{block.setElementAt(ScriptUtil.parseInt((String)block.elementAt(2))+1+"",2);
		((short[])block.elementAt(id))[0]=2;
		
			if(id==block.size()-1)
			{block.setElementAt("2",1);
				return 2;
			}
			
			return STATE_0;
		}
	}
	
	return 2;
	}
	
	
	//执行block
	private void runBlock(Vector block)
	{if(block.size()<=0)
	{return;
	}
	if(ScriptUtil.parseInt((String)block.elementAt(1))==2)
	{return;
	}
	int type=ScriptUtil.parseInt((String)block.elementAt(0));
	switch(type)
	{case 0:
		for(int ix=4;ix<block.size()-1;ix++)
		{Object obj=block.elementAt(ix);
		if(obj instanceof Vector)
		{runBlock((Vector)obj);
		}else
		{runCommand((short[])obj);
		}
		}
		break;
	case 1:
		int id=ScriptUtil.parseInt((String)block.elementAt(2));
		Object obj=block.elementAt(id);
		if(obj instanceof Vector)
		{runBlock((Vector)obj);
		break;
		}
		
		short[] args=(short[])obj;
		switch(opcodeOf(args))
		{case OP_247://else: 跳到结尾
			{int endIndex=block.size()-1;
			block.setElementAt(endIndex+"",2);
			runString(((short[])block.elementAt(endIndex))[1]);
			}
			break;
		case OP_248:
		case OP_250:
		case OP_254:
			block.setElementAt(ScriptUtil.parseInt((String)block.elementAt(2))+1+"",2);
			runString(((short[])obj)[1]);
			break;
		case OP_249:
		case OP_251:
			block.setElementAt(ScriptUtil.parseInt((String)block.elementAt(2))+1+"",2);
			runBlock(block);
			break;
		case OP_252://wend: 回到开头
			block.setElementAt("3",2);
			runBlock(block);
			break;
		case OP_253://while
			if(readBool(args[3]))
			{resetBlock(block);
				block.setElementAt((id+1)+"",2);
				runBlock(block);
			}else
			{
				int endIndex=block.size()-1;
				block.setElementAt(endIndex+"",2);
				runString(((short[])block.elementAt(endIndex))[1]);
				return;
			}
			break;
		case OP_255://if
			if(readBool(args[3]))
			{block.setElementAt((id+1)+"",2);
				runBlock(block);
			}else
			{int index=findElse(block);
				if(index==-1)
				{
					int endIndex=block.size()-1;
					block.setElementAt(endIndex+"",2);
					runString(((short[])block.elementAt(endIndex))[1]);
					return;
				}
				id=index+1;
				block.setElementAt(id+"",2);
				runBlock(block);
			}
			break;
		default:
			runCommand(args);
		}
		break;
	}
	}
	
	//重置block
	private void resetBlock(Vector block)
	{for(int ix=0;ix<block.size();ix++)
	{Object obj=block.elementAt(ix);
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
		if(obj instanceof Vector)
		{resetBlock((Vector)obj);
		}else
		{((short[])obj)[0]=STATE_0;
		}
	}
	}
	}
	
	//执行命令
	private void runCommand(short[] args)
	{
	if(args[0]!=STATE_0)
	{	
		return;
	}
	
	args[0]=STATE_1;
	
	switch(opcodeOf(args))
	{
	case OP_1:
		String[] arg=ScriptUtil.split(readString(args[3]),",");
		if(arg.length == 1)
		{Game.activeIndex = (byte)ScriptUtil.parseInt(arg[0]);
		 Game.hasRange = false;
		} else
		{Game.argLeft = ScriptUtil.parseInt(arg[0]);
		 Game.argRight = ScriptUtil.parseInt(arg[1]);
		 Game.hasRange = true;
		}
		Game.dispatcher.runCallback(this,args[1]);
		
		GameMap.pendingMove = true;
		Game.refreshScene();
		return;
	case OP_2:
		if(readBool(args[3]))
		{Game.resultValue = 1;
		resumeCycle();
		}else
		{Game.resultValue = -1;
		}
		
		Game.runCallback(this, args[1]);
		return;
	case OP_3:
		int sceneId=readInt(args[3]);
		int focusY=readInt(args[4])+GameMap.tileWidth/2;
		int alpha=readInt(args[5])-GameMap.tileWidth/2;
		int blend=readInt(args[6])==STATE_0?STATE_0:STATE_1;
		int frameCount=readInt(args[7]);
		int skin=readInt(args[8]);
		int mode=readInt(args[9]);
		int step=readInt(args[10]);
		

		int sceneZ=alpha+1000+16;
		switch(mode)
		{case 1:
			sceneZ=2000;
			break;
		case 2:
			sceneZ=100;
			break;
		}
		SceneLayer.scheduleFull(focusY,alpha,sceneId,blend,sceneZ,frameCount,step,STATE_0,skin);
		break;
	case OP_4:
		SceneLayer.removeByTag(readInt(args[3]));
		break;
	case OP_5:
		int id=readInt(args[3]);
		GameMap.addMarker(id,readInt(args[4]),readInt(args[5]),readInt(args[6]),readInt(args[7]));
		Tools.loadImageGroupNamed(1,new String[] {id+""});
		break;
	case OP_6:
		GameMap.removeMarkers(readInt(args[3]));
		break;
	case OP_7:
		short[] SELs=readShortArray(args[3]);
		for(int ix=0;ix<Game.activeFlags.length;ix++)
		{Game.activeFlags[ix]=false;
		}
		if(SELs!=null)
		{for(int ix=0;ix<SELs.length;ix++)
		{for(int i=0;i<Game.activeFlags.length;i++)
		{if(SELs[ix]==i)
		{Game.activeFlags[i]=true;
		break;
		}
		}
		}
		}
		break;
	case OP_8:
		int placeId= 0;
		int eq=readInt(args[4]);
		switch(eq)
		{case 6:
			placeId=6;
			break;
		case 7:
			placeId=5;
			break;
		default:
			placeId=readInt(args[3]);
		}
		Game.setActiveTile(placeId,eq);
		break;
	case OP_9:
		Game.tempo=readInt(args[3]);
		break;
	case OP_10:
		GameMap.setPhase((byte)readInt(args[3]));
		break;
	case OP_11:
		int loopId=readInt(args[3]);
		int loopCount=readInt(args[4]);
		boolean restart=readBool(args[5]);
		if(loopCount==0)
		{LoopControl.reset();
		break;
		}
		if(restart)
		{LoopControl.active=false;
			LoopControl.startLoop(loopId,loopCount);
			GameMap.spriteBase=loopId;
		}else
		{GameMap.spriteBase=loopId;
		}
		break;
	case OP_12:
		int sceneKind=readInt(args[3]);
		readInt(args[4]);
		int sceneMode=readInt(args[5]);
		short[] positions=readShortArray(args[6]);
		for(int ix=0;ix<positions.length;ix+=4)
		{int sceneX=positions[ix]+GameMap.tileWidth/2;
		int sceneY=positions[ix+1]-GameMap.tileWidth/2;
		short sceneTag=positions[ix+2];
		int sceneDepth=sceneY+1000+16;
		switch(sceneMode)
		{case 1:
			sceneDepth=2000;
			break;
		case 2:
			sceneDepth=sceneY+1000-GameMap.depthOffset;
			break;
		}
		SceneLayer.schedule(sceneX,sceneY,sceneKind,sceneTag,sceneDepth);
		}
		break;
	case OP_13:
		Game.setPhaseFlag(readBool(args[3]));
		Game.runCallback(this,args[1]);
		return;
	case OP_14:
		GameMap.dirty++;
		break;
	case OP_15:
		Game.flagRaised=readBool(args[3]);
		break;
	case OP_16:
		Game.showBorder = readBool(args[3]);
		Game.borderX = readInt(args[4]);
		Game.borderY = readInt(args[5]);
		Game.borderW = readInt(args[6]);
		break;
	case OP_17:
		Game.setBattleTurn((byte)readInt(args[3]),(byte)readInt(args[4]),(short)readInt(args[5]));
		break;
	case OP_18:
		Game.setRandomRange(readInt(args[3]),readInt(args[4]),readInt(args[5]),readBool(args[6]));
		break;
	case OP_19:
		Game.setBattleCell((byte)readInt(args[3]),(byte)readInt(args[4]),readInt(args[5]),readInt(args[6]));
		break;
	case OP_20:
		Game.setFlagState((byte)readInt(args[3]));
		break;
	case OP_32:
		short[] oldIds = new short[Game.skillIds.length];
		for(int ix=0;ix<oldIds.length;ix++)
		{oldIds[ix]=Game.skillIds[ix];
		}
		Game.skillIds=readShortArray(args[3]);
		clearOverlap(oldIds,Game.skillIds);
		Game.refreshUnits();
		Screen.showTeamChange(STATE_0);
		break;
	case OP_33:
		Game.setBattleText(readInt(args[3]),readInt(args[4]),readInt(args[5]),readString(args[6]));
		break;
	case OP_34:
		boolean knowTag=readBool(args[3]);
		boolean setBattleChapter=readBool(args[4]);
		String customInfo=readString(args[5]);
		if(!customInfo.equals("null"))
		{String[] ids1=ScriptUtil.split(customInfo,",");
			ScriptData.savedBytes=new byte[ids1.length];
			for(int ix=0;ix<ScriptData.savedBytes.length;ix++)
			{ScriptData.savedBytes[ix]=(byte)ScriptUtil.parseInt(ids1[ix]);
			}
		}else
		{ScriptData.savedBytes=null;
		}
		Game.setControl(false,knowTag,setBattleChapter,false);
		Game.refreshScene();
		break;
	case OP_35:
		Assets.setAssetValue(readInt(args[3]),readInt(args[4]));
		break;
	case OP_36:
		Assets.setAssetFlag(readInt(args[3]),readInt(args[4]));
		break;
	case OP_37:
		boolean isEnemy=readInt(args[3])==9;
		int alignRadius=readInt(args[4]);
		int alignLevel=readInt(args[5]);
		if(isEnemy)
		{Game.setBattleAt(0,alignRadius,alignLevel,true);
		}else
		{Game.setSlot(0,alignRadius,alignLevel);
		}
		break;
	case OP_38:
		boolean isEnemy1=readInt(args[3])==9;
		int alignRadius1=readInt(args[4]);
		int alignLevel1=readInt(args[5]);
		if(isEnemy1)
		{Game.setBattleAt(1,alignRadius1,alignLevel1,true);
		}else
		{Game.setSlot(1,alignRadius1,alignLevel1);
		}
		break;
	case OP_39:
		boolean isEnemy2=readInt(args[3])==9;
		int alignRadius2=readInt(args[4]);
		int alignLevel2=readInt(args[5]);
		if(isEnemy2)
		{Game.setBattleAt(3,alignRadius2,alignLevel2,false);
		}else
		{Game.setSlot(3,alignRadius2,alignLevel2);
		}
		break;
	case OP_40:
		boolean isAddAll=readInt(args[3])==9;
		int value=readInt(args[4]);
		Game.shiftIndex(isAddAll?value:-value);
		break;
	case OP_41:
		boolean add=readInt(args[3])==9;
		id = readInt(args[4]);
		int exp = readInt(args[5]);
		if(add)
		{Game.units[id].exp+=exp;
		}
		break;
	case OP_42:
		int idLevel = readInt(args[3]);
		int levelTo = readInt(args[4]);
		Game.units[idLevel].changeLevel(levelTo);
		break;
	case OP_43:
		boolean isAddClass=readInt(args[3])==9;
		int id1= readInt(args[4]);
		int classId=readInt(args[5]);
		break;
	case OP_44:
		BattleUnit id2 = Game.units[readInt(args[3])];
		short[] string_id2 = readShortArray(args[4]);
		for(int ix=0;ix<string_id2.length;ix++)
		{Game.setUnitStat(id2,ix,Game.statValue(STATE_1,string_id2[ix],STATE_1));
		}
		int iSD=id2.exp;
		id2.recalcStats();
		id2.exp=iSD;
		break;
	case OP_45:
		Game.applySkillList(Game.skillIds);
		break;
	case OP_46:
		Menu.showItemList(STATE_1,readShortArray(args[3]),100);
		break;
	case OP_47:
		pendingArgs=readShortArray(args[3]);
		Menu.showItemList(STATE_0,pendingArgs,100);
		break;
	case OP_48:
		Menu.openSlot(STATE_1,50);
		resumeCycle();
		break;
	case OP_49:
		Menu.openSlot(STATE_0,50);
		resumeCycle();
		break;
	case OP_53:
		boolean forward=readInt(args[3])==9;
		int step1=readInt(args[4]);
		Game.nudgeRow(forward?step1:-step1);
		break;
	case OP_54:
		if(readBool(args[3]))
		{Game.advanceScene();
		}
		else
		{Game.advanceTurn();
		}
		break;
	case OP_55:
		ScriptUtil.lastValue=Game.pickValue(readInt(args[3]),readInt(args[4]));
		break;
	case OP_56:
		Game.autoSkip=readBool(args[3]);
		break;
	case OP_57:
		Assets.applyAsset(readInt(args[3]),readInt(args[4]));
		break;
		
	case OP_64:
		id=readInt(args[3]);
		short[] dest=readShortArray(args[4]);
		Game.players[id].setPath(dest);
		Game.players[id].setCallback(this,args[1]);
		return;
	case OP_65:
		id=readInt(args[3]);
		boolean onOff=readBool(args[4]);
		int count=readInt(args[5]);
		if(readBool(args[6]))id=Game.activeIndex;
		Game.players[id].startWalk(onOff,count);
		Game.players[id].setCallback(this,args[1]);
		return;
	case OP_66:
		id=readInt(args[3]);
		int x=readInt(args[5]);
		int y=readInt(args[6]);
		argC=readInt(args[7]);
		Game.players[id].setNextAction(-1);
		Game.players[id].setPosition(x,y,argC);
		break;
	case OP_67:
		String[] ss=ScriptUtil.split(readString(args[3]),",");
		boolean visible1=ss[ss.length-1].equals("true");
		for(int ix=0;ix<ss.length-1;ix++)
		{Game.players[ScriptUtil.parseInt(ss[ix])].setVisible(visible1);
		}
		break;
	case OP_68:
		id=readInt(args[3]);
		Game.players[id].waitTimer=(short)readInt(args[4]);
		Game.players[id].blinkPeriod=(short)readInt(args[5]);
		Game.players[id].waitTimer*=Game.players[id].blinkPeriod*2;
		Game.players[id].setCallback(this,args[1]);
		return;
	case OP_69:
		id=readInt(args[3]);
		argC=readInt(args[4]);
		Game.players[id].setFacing(argC);
		break;
	case OP_70:
		id=readInt(args[3]);
		int motion=readInt(args[4]);
		Game.players[id].setCallback(this,args[1]);
		Game.players[id].setAnim(motion);
		return;
	case OP_71:
		id=readInt(args[3]);
		byte action=(byte)readInt(args[4]);
		Game.players[id].requestAction(action);
		Game.players[id].setCallback(this,args[1]);
		return;
	case OP_72:
		id=readInt(args[3]);
		action=(byte)readInt(args[4]);
		Game.players[id].setNextAction(action);
		break;
	case OP_73:
		id=readInt(args[3]);
		Game.players[id].setSpeedLevel(readInt(args[4]));
		break;
	case OP_74:
		id=readInt(args[3]);
		Game.players[id].setMoveSpeed(readInt(args[4]));
		break;
	case OP_75:
		id=readInt(args[3]);
		short[] string_id=readShortArray(args[4]);
		Game.players[id].setPathAndState(string_id);
		break;
	case OP_76:
		id=readInt(args[3]);
		int trackId=readInt(args[4]);
		Game.players[id].setSpriteType(trackId);
		break;
	case OP_77:
		id=readInt(args[3]);
		int cm=readInt(args[4]);
		Game.players[id].setDelay(cm);
		Game.players[id].setCallback(this,args[1]);
		return;
	case OP_78:
		id=readInt(args[3]);
		mode=readInt(args[4]);
		Game.players[id].aiMode=(byte)mode;
		break;
	case OP_79:
		id=readInt(args[3]);
		int pair1=readInt(args[4]);
		int pair2=readInt(args[5]);
		if(id!=-1)
		{Game.players[id].setOwner(id,pair1,pair2);
		}
		if(pair1!=-1)
		{Game.players[pair1].setOwner(id,pair1,pair2);
		}
		break;
	case OP_80:
		Tools.loadImageGroupNamed(1,new String[] {4+""});
		id=readInt(args[3]);
		Game.players[id].showHint=readBool(args[4]);
		break;
		
	case OP_96:
		int typeId=readInt(args[3]);
		if(areaIndex>=0){
			ScriptUtil.areaStates[areaIndex]=(byte)typeId;
		}
		if(hasPending)
		{applyFlags();
		}
		waiting=true;
		break;
	case OP_97:
		setFlags(readInt(args[3]),readInt(args[4]),readInt(args[5]),readInt(args[6]));
		Game.refreshScene();
		break;
	case OP_98:
		Screen.showSlide((byte)readInt(args[3]),(byte)readInt(args[4]),readInt(args[5]),readString(args[6]),readString(args[7]),false,false);
		Game.refreshScene();
		break;
	case OP_99:
		ScriptData.sceneWaiting=readBool(args[3]);
		Game.refreshScene();
		break;
	case OP_100:
		String mark=readString(args[3]);
		String value1=readString(args[4]);
		ScriptUtil.setVariable(mark,value1);
		break;
	case OP_101:
		int value3=readInt(args[3]);
		scriptValue=value3;
		break;
	case OP_102:
		boolean openLeft=readBool(args[3]);
		String title=readString(args[4]);
		String choice=readString(args[5]);
		Screen.showOptions(title,ScriptUtil.split(choice,","),openLeft);
		Game.refreshScene();
		break;
	case OP_103:
		Game.updateScene();
		break;
	case OP_104:
		Game.activeIndex=(byte)readInt(args[3]);
		break;
	case OP_105:
		String regionMini=readString(args[3]);
		int minValue=readInt(args[4]);
		int highValue=readInt(args[5]);
		int randomValue=Tools.randomRange(minValue,highValue);
		ScriptUtil.setVariable(regionMini,randomValue+"");
		break;
	case OP_106:
		Screen.loadFrames(ScriptUtil.split(readString(args[3]),"/"));
		break;
	case OP_107:
		if(readInt(args[3])==STATE_0){
		if(areaIndex>=0)
		{ScriptUtil.areaStates[areaIndex]=1;
		}
		if(hasPending)
		{applyFlags();
		}
		waiting=true;
		 }
		Menu.confirmFlag=5;
		Screen.setState((byte)12);
		break;
	case OP_108:
		String[] arg2=ScriptUtil.split(readString(args[3]),",");
		if(arg2[0].equals("null"))
		{GameMap.highlightKind=-1;
		}else
		{GameMap.highlightKind=ScriptUtil.parseInt(arg2[0]);
		GameMap.highlightX=ScriptUtil.parseInt(arg2[1]);
		GameMap.highlightY=ScriptUtil.parseInt(arg2[2]);
		}
		break;
	case OP_109:
		byte toIndex=(byte)readInt(args[3]);
		Menu.lastIndexAlt=0;
		Menu.lastIndex=toIndex;
		Menu.helpLines=new char[2][];
		switch(toIndex){
		case STATE_0:
			Menu.confirmFlag=3;
			Screen.setState((byte)81);
			Menu.showPageAt((byte)0,Menu.lastIndexAlt);
			runString(args[1]);
			return;
		case STATE_1:
			Menu.level=10;
			Screen.setState((byte)79);
			Menu.showPageAt((byte)1,Menu.lastIndexAlt);
			runString(args[1]);
			return;
		case 2:
			Battle.setPhase((byte)13);
			Menu.lastIndex=2;
			Menu.lastIndexAlt=STATE_0;
			Menu.showPageAt(Menu.lastIndex,Menu.lastIndexAlt);
			runString(args[1]);
			return;
		default:
			runString(args[1]);
			return;
		}
	case OP_110:
		int effectId= readInt(args[3]);
		if(Effects.hasEffect(effectId)){
		Screen.view.effectPlayer.play(effectId);
		resumeCycle();
		}
		break;
	case OP_111:
			int blockId=readInt(args[3]);
			if(ScriptData.scripts[blockId].areaIndex>=0){
			ScriptUtil.areaStates[ScriptData.scripts[blockId].areaIndex]=(byte)0;
			}
			ScriptData.scripts[blockId].resetBlock(ScriptData.scripts[blockId].block);
		break;
	case OP_112:
		Screen.loadText(readString(args[3]));
		Game.refreshScene();
		break;
	case OP_113:
		Screen.showMessage(readInt(args[3]),readString(args[4]),readString(args[5]));
		Game.refreshScene();
		break;
	case OP_114:
		if(readInt(args[3])==STATE_0){
		saveSnapshot(STATE_0);
		}else{
		loadSnapshot(STATE_0);
		Game.refreshScene();
		}
		break;
	case OP_115:
		int pageIndex=readInt(args[3]);
		if(pageIndex==STATE_0){
			Menu.level=10;
			Screen.setState((byte)79);
		}else{
			Menu.level=9;
			Menu.caseIndex=pageIndex*50;
		Screen.setState((byte)86);
		}
		break;
	case OP_128:
		Battle.battleRequested=true;
		break;
	case OP_129:
		id=readInt(args[3]);
		Battle.moveUnitTo(id,readInt(args[4]),readInt(args[5]));
		Battle.unitList[id].setCallback(this,args[1]);
		return;
	case OP_161:
		int exp3=readInt(args[3]);
		Game.units[Game.skillIds[0]].levelBonus+=exp3;
		break;
	case OP_162:
		int resetId=readInt(args[3]);
		Game.rankedUnits[resetId].rank=2;
		break;
	case OP_163:
		Menu.confirmFlag=5;
		Menu.buildGameText(2+(readInt(args[3])*6),6);
		Screen.setState((byte)6);
		break;
	}
	
	runString(args[1]);
	}
	
	public static void resumeCycle()
	{if(Game.players[Game.activeIndex].action==-2)
	{Game.players[Game.activeIndex].setNextAction(-1);
	Game.players[Game.activeIndex].animTick=0;
	}
	}
	
	//旧队伍中不在新队伍里的单位设置状态3
	static void clearOverlap(short[] grid, short[] lastGrid)
	{for(int ix=0;ix<grid.length;ix++)
	{for(int i=0;i<lastGrid.length;i++)
	{if(grid[ix]==lastGrid[i])
	{grid[ix]=-1;
	}
	}
	
	if(grid[ix]>0)
	{Game.setUnitState(Game.units[grid[ix]],3);
	}		
	}
	}

	static int flagsA;
	static int argA;
	static int argB;
	static int argC;
	
	static final byte SNAPSHOT_FIRST = 0;
	static final byte SNAPSHOT_SECOND = 1;
	
	static int[][] savedStates = new int[2][];

	static byte savedFlag = 0;

	static boolean hasPending;
	
	public static void setFlags(int status,int type,int key,int param){
		flagsA=status;
		argA=type;
		argB=key;
		argC=param;
		hasPending=true;
	}
	
	public static void applyFlags()
	{Game.restoreScene(argA,argB,argC,true);
	Game.selectScene(flagsA);
	}
	
	private int opcodeOf(short[] ss)
	{return widen(ss[2]);
	}
	
	public boolean isDone()
	{runBlock(block);
	if(ScriptUtil.parseInt((String)block.elementAt(1))==2)
	{return true;
	}
	return false;
	}

	public static void saveSnapshot(int i)
	{savedStates[i] = new int[4];
	savedStates[i][0] = Game.dispatcher.sceneId;
	savedStates[i][1] = Game.players[0].posX;
	savedStates[i][2] = Game.players[0].posY;
	savedStates[i][3] = Game.players[0].curFacing;

	savedFlag = GameMap.phase;
	}
	
	public static void loadSnapshot(int i)
	{Game.restoreScene(savedStates[i][1], savedStates[i][2], savedStates[i][3],true);
	Game.selectScene(savedStates[i][0]);
	}

}
