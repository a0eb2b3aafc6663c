import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Unit slots, animated unit drawing, the battle state and the gold, health and
// experience helpers of GameCanvas.
// Members used here, declared elsewhere in the class:
//   static int resourceCount
//   static byte[] unitDefs
//   static byte[] iconFrames
//   static int currentTime()
//   static void setUnitDelay(int unit, int value)
//   static int countEntries(int a, int b)
//   static int findEntry(int a, int b, int c)
//   static void fillDefaultSlots(int index)
//   static void setDirection(int index, int dir)
//   static void fillUnitSlots(int index, boolean flag)
//   static int findRecord(int a, int b)
//   static void spawnUnit(int index, int group)
//   static int getMoveCost(int index)
//   static void assignSlot(int a, int b, int c)
//   static int getPriority(int index)
//   static boolean isGameKey(int key)
//   static boolean isActive(int index)
//   static int indexOfEntry(int a, int b)
//   static void showDialog(String text)
//   static void setClipArea(Graphics graphics, int x, int y, int w, int h)
public class GameCanvas extends Canvas implements Runnable
 {

    static boolean running=true;
    
    static int screenWidth=0;//全局屏幕宽度
    static int screenHeight=0;//全局屏幕高度
    
    static int colors[];//调色表
    
    public static int screenState=-1;//当前屏幕状态
   
    static byte buffer[]=new byte[resourceCount];//资源缓冲区
    static int currentIndex=0;//当前 单位的下标
    static int lastSelected=-1;
    static int scene=0;
    static int currentTrack=0;//当前播放的音乐
    static int turn=0;
    static boolean doubleSpeed=false;
    static int selectedAction=-1;
    static String errorMsg="";
    static int viewWidth=0,viewHeight=0;
    
    static int unitStats[][]=new int[30][30];
    static int slotCount=5;//当前单位数
    static int frameCounter=0;//全局计时器
    
    static int recordCount=0;//各种类型数据的数量
    static byte entityFlags[][]=new byte[30][10];    
    static byte extraSlots[][]=new byte[30][3];
    static int barStart=findRecord(14,0);
    static int barEnd=findRecord(14,4);
    
    public static int animState[][]=new int[30][4];//闲置奔跑动画
    static int menuIndex=4;//当前循环的菜单项
    public static int activeUnitState[]=new int[9];//战斗没开始时为-1
    static boolean tutorialMode=true;
    static boolean dirty = false;
    public static void drawUnitSprites(Graphics g,int dx,int dy,int idx,int side){
        int count=5;
         if(screenState==14&&idx==currentIndex){
            count=menuIndex+1;
            if(menuIndex==1){
                count+=1;
            }
        }
         for(int i=0;i<count;i++){
            byte type=entityFlags[idx][i*2+0];
            if(type<0){
                continue;
            }          
            int record=type*6;
            int col=unitDefs[record+0]&0xff;
            int row=unitDefs[record+1]&0xff;
            byte icon=entityFlags[idx][i*2+1];
            if(icon<0){
                icon=0;
            }
             Engine.drawPart(g,side,dx,dy,col,row,icon);
        }  
    }
    
    public static void drawAnimatedUnit(Graphics g,int dx,int dy,int idx,int side){
        int group=unitStats[idx][20];
        int id=unitStats[idx][27];

        if(id==1||id==2){
            int time=currentTime();
            //随机奔跑
            if(animState[idx][0]-time<=0){
                animState[idx][0]=time+Engine.randomRange(1000,2500);
                if(Engine.random(2)==0){
                    animState[idx][1]=0;
                }else{
                    animState[idx][1]=Engine.randomRange(-1,1);
                }
            }  
            
            if(animState[idx][2]-time<=0){
                animState[idx][2]=time+Engine.random(250);
                animState[idx][3]=Engine.random(2);
            }           
        }else{
            animState[idx][1]=0;
            animState[idx][3]=0;
        }
        
        int animFrame=side+animState[idx][1];
        int animHeight=dy+animState[idx][3];

        if(animFrame<0){
            animFrame=3;            
        }
        if(animFrame>=4){
            animFrame=0;
        }
        
        switch(group){        
        
        case 1:
        case 5:            
            Engine.drawSprite(g,18,animFrame,dx,animHeight,true,0);                
            break;        
        case 2:
        case 3:
        case 4:
        case 6:        
        case 8: 
            Engine.drawSprite(g,7,animFrame,dx,animHeight,true,0);
            break; 
        default:
            Engine.drawSprite(g,1,20+animFrame,dx,animHeight,true,0);
            if(idx==0&&animFrame==0){
                Engine.drawEffect(g,13,dx,animHeight);
                if(frameCounter%2==0){
                    Engine.nextEffectFrame(13);
                }                
            }
            break;
        } 
        
        if(unitStats[idx][14]==13){
            Engine.drawEffect(g,12,dx,animHeight);
            if(frameCounter%4==0){
                Engine.nextEffectFrame(12);
            }
            if(idx==0&&animFrame==0){
                 Engine.drawSprite(g,3,0,dx,animHeight,true,0);     
            }
        }
        switch(group){
        case 1:
        case 5:
            for(int i=0;i<3;i++){
                if(i>0){
                    int sprite=extraSlots[idx][i];
                    if(sprite<0) continue;
                     int s44=sprite<<2;
                     Engine.drawSprite(g,iconFrames[s44+0]&0xff,(iconFrames[s44+1]&0xff)+animFrame,dx,animHeight,true,0);      
                }else{                    
                     //按生命值选取叠加图
                     if(animFrame==0){
                         int spriteRecord=100-unitStats[idx][2];
                         spriteRecord*=(barEnd-barStart-1);
                         spriteRecord/=80;
                         spriteRecord+=barStart;
                         extraSlots[idx][i]=(byte)spriteRecord;
                         spriteRecord<<=2;
                         Engine.drawSprite(g,iconFrames[spriteRecord+0]&0xff,iconFrames[spriteRecord+1]&0xff,dx,animHeight,true,0);
                     }
                     
                }
            }             
            break;  
        default:
            for(int i=0;i<3;i++){
                int sprite=extraSlots[idx][i];
               
                if(sprite<0) continue;             
                int s44=sprite<<2;
                Engine.drawSprite(g,iconFrames[s44+0]&0xff,(iconFrames[s44+1]&0xff)+animFrame,dx,animHeight,true,0);             
            }
            break;
        }
    }
 
    
     public static void drawScreen(Graphics g){ 
        g.setColor(colors[35]);
        g.fillRect(0,0,screenWidth,screenHeight);
        int hw=screenHeight>>1;//屏幕高度的一半
        int fh=hw+(Engine.spriteInfo[13][4]>>1);
        byte ww=Engine.spriteInfo[26][24];      
         
         Engine.drawSprite(g,26,3,screenWidth/2-2*ww,screenHeight>>1,false,0);
         Engine.drawSprite(g,26,2,screenWidth/2+2*ww,screenHeight>>1,false,0);
         setClipArea(g,0,0,viewWidth,viewHeight);
         Engine.drawFlags[0]=0;
         Engine.drawPart(g,0,screenWidth/2,fh,13,0,0);
         int selection=currentIndex;//当前单位
         drawUnitSprites(g,screenWidth/2,fh,selection,0);
         drawAnimatedUnit(g,screenWidth/2,fh,selection,0);     
    }

     
 public static void cycleSlot(int delta)
 {
     int selection=currentIndex;//当前单位
     int origX=entityFlags[selection][menuIndex*2+0];//原种类
     int origY=entityFlags[selection][menuIndex*2+1];//原外观     
     int x=origX,y=origY;
     if(y==-1){
         y=0;
     }
     if(delta==0){
         int labels=-1;
         int index=-1;
         while(labels!=2||index!=menuIndex){
             y+=1;
             if(y>=1){
                 y=0;
                 x+=1;
                 if(x>=recordCount){
                     x=-1;
                 }
             }
             if(x>=0){
                 int d6=x*6;
                 labels=unitDefs[d6+2];
                 index=unitDefs[d6+3];
             }else{
                 if(y==0){//-1 表示空槽
                     labels=2;
                     index=menuIndex;
                 }
             }
         }         
         
         entityFlags[selection][menuIndex*2+0]=(byte)x;//种类
         entityFlags[selection][menuIndex*2+1]=(byte)y;//外观
         return;
     }
     int labels=-1;
     int index=-1;
     while(labels!=2||index!=menuIndex){
         y-=1;
         if(y<0){
             y=0;
             x-=1;
             if(x<-1){
                 x=recordCount-1;
             }
         }
         if(x>=0){
            int d6=x*6;
             labels=unitDefs[d6+2];
             index=unitDefs[d6+3];
         }else{
             if(y==0){//-1 表示空槽
                 labels=2;
                 index=menuIndex;
             }
         }
     }
     
     entityFlags[selection][menuIndex*2+0]=(byte)x;
     entityFlags[selection][menuIndex*2+1]=(byte)y;
}

public static void fillRandomSlots(int idx){
    int labels=entityFlags[idx].length;
    
    while(--labels>=0){
        entityFlags[idx][labels]=-1;
    }
    
    if(Engine.random(5)==0){
        int i=findEntry(1,2,Engine.random(countEntries(1,2)));
        if(i>=0){
            entityFlags[idx][4]=(byte)i;
            entityFlags[idx][5]=randomVariant(i);
        }
    }
    
    if(Engine.random(5)==0){
        int i=findEntry(1,0,Engine.random(countEntries(1,0)));
        entityFlags[idx][0]=(byte)i;
        entityFlags[idx][1]=randomVariant(i);        
    }else{
        int i=findEntry(1,3,Engine.random(countEntries(1,3)));
        entityFlags[idx][6]=(byte)i;
        entityFlags[idx][7]=randomVariant(i);  
    }
    
    if(Engine.random(2)==0){
        int i=findEntry(1,1,Engine.random(countEntries(1,1)));
        entityFlags[idx][2]=(byte)i;
        entityFlags[idx][3]=randomVariant(i);
    }
    fillDefaultSlots(idx);
}



public static void fillRandomSlotsTwo(int idx){
    int labels=entityFlags[idx].length;
    
    while(--labels>=0){
        entityFlags[idx][labels]=-1;
    }
    
    if(Engine.random(5)==0){
         int i=findEntry(2,3,Engine.random(countEntries(2,3)));
         if(i>=0){
             entityFlags[idx][6]=(byte)i;
             entityFlags[idx][7]=randomVariant(i);  
         }        
    }else{
         int i=findEntry(2,2,Engine.random(countEntries(2,2)));
        entityFlags[idx][4]=(byte)i;
        entityFlags[idx][5]=randomVariant(i);  
        
        if(Engine.random(3)==0){
            i=findEntry(2,0,Engine.random(countEntries(2,0)));
            entityFlags[idx][0]=(byte)i;
            entityFlags[idx][1]=randomVariant(i);        
        }else{
            i=findEntry(2,1,Engine.random(countEntries(2,1)));
            entityFlags[idx][2]=(byte)i;
            entityFlags[idx][3]=randomVariant(i);
        }
        if(Engine.random(3)==0){
            i=findEntry(2,4,Engine.random(countEntries(2,4)));
            entityFlags[idx][8]=(byte)i;
            entityFlags[idx][9]=randomVariant(i);
        }       
    }
    fillUnitSlots(idx,true);
}
//为记录随机选一种外观
public static byte randomVariant(int idx){
    int i=unitDefs[idx*6+0];
    int count=Engine.variants[i].length;
    byte home=0;
    if(count>1){
       home=(byte)Engine.random(count) ;
    }
    return home;
}

public static void setDefaultSlots(int idx){
    int i=5;
    while(--i>=0){
        entityFlags[idx][i*2+0]=-1;
    } 
    i=3;
    while(--i>=0){
        extraSlots[idx][i]=-1;
    }  
    
    entityFlags[idx][0]=(byte)indexOfEntry(8,0);
    entityFlags[idx][2]=(byte)indexOfEntry(8,40);
    entityFlags[idx][4]=-1;
    
    entityFlags[idx][1]=0;
    entityFlags[idx][3]=1;
    entityFlags[idx][5]=0;
    extraSlots[idx][0]=(byte)findRecord(9,12);
    extraSlots[idx][1]=-1;
}

public static void setAltDefaultSlots(int idx){
    int i=5;
    while(--i>=0){
        entityFlags[idx][i*2+0]=-1;
    } 
    i=3;
    while(--i>=0){
        extraSlots[idx][i]=-1;
    }  
    
    entityFlags[idx][6]=(byte)indexOfEntry(8,40);
    entityFlags[idx][2]=(byte)indexOfEntry(8,20);
    entityFlags[idx][4]=(byte)indexOfEntry(8,60);
    
    entityFlags[idx][7]=2;
    entityFlags[idx][3]=0;
    entityFlags[idx][5]=1;
    extraSlots[idx][0]=(byte)findRecord(9,8);
    extraSlots[idx][1]=(byte)findRecord(11,8);
    extraSlots[idx][2]=(byte)findRecord(11,24);
    setDirection(idx,2);
    
}


//读取敌军数据表中的一项并换算
public static int getStat(int category,int slot){
    int result=0;
    byte record[]=Engine.forceData[category];
    switch(slot){
        case 0:
            result=240+(record[0]&0xff);
            break;
        case 1:
            result=record[1]&0xff;
            break;
        case 2:
            result=record[2]&0xff;
            result*=2000;
            break;
        case 3:
            result=record[3]&0xff;
            break;
        case 4:
            result=record[4]&0xff;            
            break;
        case 5:
            result=(record[5]&0xff)*10;
            break;
        case 6:
            result=(record[6]&0xff)*10;
            break;
        case 7:
            result=(record[7]&0xff);
            result*=10;
            break;
        case 8:
            result=record[8]&0xff;
             result*=150000;
            break;
        case 9:
            result=record[9]&0xff;            
            break;
        case 10:
            result=record[10]&0xff;
            break;
        case 11:
            result=record[11]&0xff;
            break;
         case 12:
            result=record[12]&0xff;
            break;
        default:
            break;
   
    }  
    return result;
 }

    public static void resetBattleState(){
        int n=activeUnitState.length;
        while(--n>=0){
            activeUnitState[n]=-1;
        }
    }

    public static void startBattle(int idx){
        if(idx<0){
            int n=activeUnitState.length;
            while(--n>=0){
                activeUnitState[n]=-1;
             }
            return;
         }  
        int clock=currentTime();
        int delay=clock+1;
        int step=getStat(idx, 8);
        int money=getStat(idx, 2);
        activeUnitState[0]=idx;
        if(tutorialMode){
            activeUnitState[1]=delay;
        }else{
            activeUnitState[1]=clock+10000;
        }
        activeUnitState[2]=activeUnitState[1]+step;
        activeUnitState[3]=money;
        activeUnitState[6]=0;
        activeUnitState[7]=0;
        activeUnitState[8]=unitStats[0][3];        
        //扣钱
        if(!tutorialMode){
            addGold(-money);
        }
        
     }
    
    public static void updateBattle(){
        int enemy=activeUnitState[0];
         if(enemy<0){
             return;
         }  
         
         int clock=currentTime();
         int enemy2=activeUnitState[0];
         boolean battlePhase = (activeUnitState[4] <= -1);
         int startTime = activeUnitState[1];
         int queryTime = clock;
         
         if(battlePhase && startTime > -1) {
             boolean noDefense = true;
             for(int obj=0; obj<slotCount; ++obj) {
                 
                 if (((unitStats[obj][13] >> 8) & 1)==1)
                     noDefense=false;
         	 }
         	if(noDefense == false && queryTime>startTime) {
                int shift = queryTime - startTime;
                startTime += shift;
                activeUnitState[1] = startTime;
                activeUnitState[2] += shift;
	        }
         	
         	if(noDefense && activeUnitState[1] < queryTime) {
         		activeUnitState[4] = 1;
				if(isGameKey(Engine.lastKey))
					Engine.keyHeld=false;
     		
                int knightCount=Engine.randomRange(getStat(enemy2,9),getStat(enemy2,10) );
                int archerCount=knightCount>>1;
                int baseCount=slotCount;
                int total=baseCount+knightCount+archerCount;
                int offset=0;
            //总数超出上限时逐步削减
                while(total>=30){
                 total=baseCount+knightCount+archerCount;
                 if((offset&31)==0){
                     archerCount--;
                     if(archerCount<0){
                         knightCount-=1;
                         archerCount=0;
                     }
                 }else{
                     knightCount-=1;
                 }
                 offset++;
                } 
                currentTrack=getMoveCost(0);
                Engine.playMusic(currentTrack);
               int attack=getStat(enemy2,3) ;
                attack+=Engine.random(10);
                int health=getStat(enemy2,4) ;
                health+=Engine.random(10);
                int ultLifeMin=getStat(enemy2,6) ;
                int ultLifeMax=getStat(enemy2,7) ;
                if(attack>100){
                    attack=100;
                }
                if(health>100){
                    health=100;
                } 
                if(tutorialMode){
                    health=Engine.randomRange(70,85);
                }
                for(int i=0;i<knightCount;i++){

                    slotCount++;
                    int offset2=i+baseCount;
                    if(offset2>=30){
                        knightCount=i-1;
                        break;
                    }
                    spawnUnit(offset2,5);
                    unitStats[offset2][0]=Engine.randomRange(0,100) ;
                    unitStats[offset2][2]=attack;
                    unitStats[offset2][1]=health;                    
                    unitStats[offset2][4]=0;
                    unitStats[offset2][3]=1000+ unitStats[offset2][11]*50;
                    if(tutorialMode){
                       unitStats[offset2][19]=0;
                       unitStats[offset2][22]=0;
                    }else{
                       setUnitDelay(offset2,Engine.randomRange(5,7000));
                    }

                    addExperience(offset2,Engine.randomRange(ultLifeMin,ultLifeMax));
                    for(int j=0;j<slotCount;j++){
                    }
                }
               int percent=getStat(enemy2,11);
               int amount=percent*knightCount/100;
               for(int i=0;i<amount;i++){
                 if(Engine.randomRange(0,99)<=percent){
                     int offset2=i+baseCount;
                     unitStats[offset2][4]=0;
                     addExperience(offset2,Engine.randomRange(2000,8000));
                 }
               } 
               int idx2=slotCount;
               for(int i=0;i<archerCount;i++){
                    slotCount++;
                    int offset2=i+idx2;
                    if(offset2>=30){
                        archerCount=i-1;
                        break;
                    }                    
                    spawnUnit(offset2,6);
                    for(int j=0;j<slotCount;j++){
                    }
                    if(tutorialMode){
                       unitStats[offset2][19]=0;
                       unitStats[offset2][22]=0;
                    }else{
                       setUnitDelay(offset2,Engine.randomRange(5,7000));
                    }
                    
               } 
             activeUnitState[5]=knightCount+archerCount;
              
              String text;
              String temp;
            if(tutorialMode){
                text=Engine.getText(377);
            }else{
               temp=Engine.getText(getStat(enemy2,0)) + "\n\n";
               text= temp+Engine.getText(264);
               text=text+" "+activeUnitState[5];              
            }
             
              if(tutorialMode){
                  assignSlot(0,selectedAction,getPriority(0));
                  errorMsg=Engine.getText(71);                                            
              }     
              
              tutorialMode=false;
              Engine.playMusic(9);
              showDialog(text);                       
            }
         } 
         
         if(activeUnitState[1]>0 && clock<=activeUnitState[2] ) {
             int timeRemaining=activeUnitState[2]-activeUnitState[1];
             int timeLeft=activeUnitState[2]-clock;
             int unlocks= ( timeRemaining- timeLeft)/ (timeRemaining/5);
             if(unlocks > 0 && unlocks < 5){
            	 unlocks -=1;
            	 if(((unitStats[0][13]>>(11+unlocks))&1)!=1) {
                     unitStats[0][13] |= 1<<(11+unlocks);
                     //display text
                     showDialog(Engine.getText(349)+"\n"+Engine.getText(344+unlocks));
                 }
            	 
             }
             if( activeUnitState[2]-clock <= 60000 && ((unitStats[0][13]>>21)&1)!=1 ) {
            	 int nobles=0;
            	 for(int obj=0; obj<slotCount; ++obj) {
                     if(unitStats[obj][20]==1) {
                    	 nobles+=1;
                     	}
                 }
            	 if(nobles ==0) {  
	            	 showDialog(Engine.getText(257));
	            	 unitStats[0][13]|= 1<<21;
	             }
             }
            
             int healthSum=0;
         	 int active=0;
             for(int obj=0; obj<slotCount; ++obj) {
             	if(isActive(obj)) {
             		healthSum+=unitStats[obj][2];
             		active+=1;
             	}
             }
             
             if(healthSum == 0) healthSum =1;
             if(active > 0) {
            	 healthSum = healthSum/active;
            	 activeUnitState[6]+=healthSum;
            	 activeUnitState[7]+=1;
             }
         }
         
         if(clock > activeUnitState[2] ) {
            unitStats[0][13]&=~(1<<21);
            boolean notList = true;
            for(int obj=0; obj<slotCount; ++obj) {
	            switch (unitStats[obj][20]) {
	        	case 5:
	        	case 6:
	            	if(((unitStats[obj][13]>>8)&1)==1)
	            		{
		            	if(unitStats[obj][17]!=0) {
		            				notList=false;
		            		  	}
	            		} else {
		        	     	unitStats[obj][13]|=1<<8;
	     	     		}
	                 break;
	       		}
            }
            if(notList) {
            	int uni=getStat(enemy,5);
            	int dia = 0;
	            for(int obj=0; obj<slotCount; ++obj) {
	                if(unitStats[obj][20]==1) {
	                	dirty=true;
	               	 	addExperience(obj, uni);
	                 	dia+=1;
	                 	}
	             }
            
            	 if(dia <=0 && ((unitStats[0][13]>>18)&1)!=1) {
            		 	unitStats[0][13]|=1<<18;
            		 	showDialog(Engine.getText(349)+"\n"+Engine.getText(352));
            	 }            
             }
             
            
            // RESULTS
             if(activeUnitState[4] == 1) {
            	 activeUnitState[4] = 2;
            	 String text= Engine.getText(getStat(activeUnitState[0],0)) + ":\n\n";
            	int result=activeUnitState[6];
            	  if(result<=0) result = 1;
            	  int completed = 0;
            	  if(activeUnitState[7]>0) {
                      completed=1;
                      int average = (result/activeUnitState[7]);
                      if(average < 50) {
                    	  	text+=Engine.getText(271);
                      	} else
                      if(average < 85) {
                    	  	text+=Engine.getText(270);
                      	} else {
                      		text+=Engine.getText(272);
                      	}
                      int drop = average-20;
                      if(drop >0)
                      		unitStats[0][3]+=drop;
                      
                      result = unitStats[0][3]-activeUnitState[8];
                      text += "\n";
                      if(result < 75){
                    	  	text+=Engine.getText(249);
                      	}
                      	else if(result < 150){
                    	  	text+=Engine.getText(248);
                      	}
                      	else {
                      		text+=Engine.getText(250);
                      	}
                      if(isGameKey(Engine.lastKey))
                          Engine.keyHeld=false;
  	             }
            	 
            	  startBattle(-1);//reset
            	  int track=getMoveCost(unitStats[0][17]);
            	  if(track != currentTrack) {
            		  Engine.stopMusic();
                      currentTrack=track;
                      Engine.playMusic(currentTrack);
            	  }
            	  if(completed!=0)
            		  showDialog(text);
             	}
	    }       
            

     
    }

	public static void addGold(int val) {
        setGold(unitStats[0][4] + val);
	}
    
    public static void setGold(int val) {
        unitStats[0][4]=val;
		if(unitStats[0][4] < 25000 && unitStats[0][4] >=0 && ((unitStats[0][13]>>19)&1)!=1) {
            unitStats[0][13] |= 1<<19;
            showDialog(Engine.getText(349)+"\n"+Engine.getText(150));
        }
		if(unitStats[0][4] < 0 && ((unitStats[0][13]>>20)&1)!=1) {
            unitStats[0][13] |= 1<<20;
            unitStats[0][13] |= 1<<19;
            showDialog(Engine.getText(349)+"\n"+Engine.getText(151));
        }
		//重置
		if(unitStats[0][4] >0) {
			unitStats[0][13] &= ~(1<<20);
		}
		if(unitStats[0][4] >25000) {
            unitStats[0][13] &= ~(1<<19);
        }
	}

	public static void adjustHealth(int obj, int amount) {
		int set=unitStats[obj][2] + amount;
        unitStats[obj][2]=Engine.clamp(set,0,100);
        if(unitStats[obj][20]==1&&(unitStats[obj][2]<20)
        	    &&unitStats[obj][7]==0){
            showDialog(Engine.getText(unitStats[obj][12])+":\n"
                +Engine.getText(143));
            unitStats[obj][7]=1;
        }
		if(unitStats[obj][2]>20 && unitStats[obj][20]==1){
			unitStats[obj][7]=0;
		}
	}
    
    public static void addExperience(int obj, int amount) {
    	int x=unitStats[obj][4];
    	if(x==0)
    		x=1;
    	x/=10;
    	int oldLevel = Engine.levelOf(x)+1;
    	unitStats[obj][4] += amount;
    	
    	x=unitStats[obj][4]/10;
    	x=Engine.levelOf(x)+1;
    	int y=x;
    	int skillCore=0;
    	while(y>=3) {
    		y/=3;
    		skillCore|=((1<<y)-1);
    	}
    	unitStats[obj][6]=skillCore;
    	if(oldLevel<x) {
    		//dialog here
    		 if(dirty)
			 	  	showDialog(Engine.getText(unitStats[obj][12])+":\n"+
			 	     Engine.getText(142));
         	}
    	dirty=false;
	}

}
