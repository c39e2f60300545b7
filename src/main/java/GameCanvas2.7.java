import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas2 extends GameCanvas
{
    private static Graphics bufferGraphics;

    private int transitionStep = 0;
    private int selectionIndex = 0;
    private int hitCounter = 0;
    private int damageCounter = 0;
    private int scoreTicks  = 0;
    public int lives = 3;
    public int soundMode       = 1;    // 0 = no sound
    public int menuIndex    = 0;
    private RecordStore recordStore = null; // RMS save record store
    private static byte[] saveData = new byte[220];     // serialized save data
    private Random random;
    public int frameCount   = 0;
    private int mapOffset;            // byte offset into map data for this level
    private DeviceImage hudSprite;
    private DeviceImage auxSprite;
    private int screenWidth;

    /* ────────── Dynamic entity arrays (a type of -1 marks a free slot) ────────── */
    private static byte[] entityKind  = new byte[354];
    private static int[] entityX     = new int[354];
    private static byte[] entityState  = new byte[355];
    private static byte[] entityParam  = new byte[354];
    private static int[] entityFrame    = new int[354];
    private static int[] entityTimer  = new int[354];
    private int levelIndex;            // current level id (0 – 20)
    private static final int[] cheatFlags = {0, 0, 0, 0, 0, 0};
    private int   pendingAction;

    /* ────────── Level metadata ────────── */
    private static short[] levelRows  = new short[21]; // data rows per level
    private static short[] levelOffsets = new short[21]; // byte offset into map data per level
    private DataInputStream textReader;              // reader for text resources
    private int hintShown;
    private int playerX;
    private int playerY;
    private int dirSpeed;
    private int moveState;
    private int grounded;
    private int airborneFlag;
    private int fireCounter;
    private int cameraY;
    private int maxScroll;
    private int score;
    private int coins;
    private int repeatCount = 0;
    private int bonusFlag;
    private int bonusY;

    public  int nextState           = 0;   // current sound id
    public static final byte[] actionCodes = {
        0x02, 0x03, 0x03, 0x03,
        0x03, 0x01, 0x01, 0x03,
        0x01, 0x01, 0x02, 0x02,
        0x02, 0x02, 0x02, 0x02,
        0x02, 0x02
    };

    private int enabled = 3;

    private static String playerName;               // substituted for %v in message 71
    private static String linkUrl;               // substituted for %@ in message 204
    public static String demoMode;
    private static String mode;
    private static String demoUrl;               // substituted for %U in message 181

    private int lineWidth;
    private int listIndex;

    private int cursorState;

    /* ────────── Utility / misc temporaries ────────── */
    private int freeSlot;           // slot filled by the last spawnEntity, -1 if none
    private int prevByte;    // previous map byte for wrap detection
    private int   wrapOffset;          // accumulated wrapping offset
    private int  objectCount;           // rows to read for the current level

    private static String[] messages;

    /* ────────── Scratch / working fields ────────── */
    private int currentChar;
    private int mappedChar;
    private String charText;
    private int actionIndex;
    private int actionType;

private int isTriggered()
    {
        if(airborneFlag==1) { return 0; }
        if(cheatFlags[5]==1) { return 1; }
        // When cheatFlags[5] is 1 this always returns 1 unless the player is airborne.
        return (moveState==1 && fireCounter>=-13 && fireCounter<=3) ? 1 : 0;
    }

    /* Drops up to 10 rings as scattering entities; without rings the player dies. */
private void fireBurst(int direction)
    {if(airborneFlag!=0) return;
        if(hintShown!=0) return;
        if(cheatFlags[5]==1) return;
        // No more than 10 rings are lost; with score 7, all 7 are dropped and score becomes 0.
        int lost=score>=10?10:score;score-=lost;
        for(int n=0;n<lost;n++)
        {
            spawnEntity(playerX,playerY,18,random.nextInt());
            if(freeSlot!=-1){
                // nextInt()%5 lies in -4..4, and the timer below is minus |nextInt()%9|, so it
                // lies in -8..0.
                int value=random.nextInt()%5;entityFrame[freeSlot]=value;
                int speed=(value=random.nextInt()%9)>=0?value:0-value;
                entityTimer[freeSlot]=-speed;
            }
        }
        grounded=0; dirSpeed=-6; if(direction>0) dirSpeed=6;
        if(lost==0) { fireCounter=-9; moveState=5; killPlayer(); return; }
        // hintShown and airborneFlag are set here, and both make the guards above return, so a
        // second burst cannot happen until they are cleared.
        hintShown=50; airborneFlag=1; fireCounter=-6; moveState=3; nextState=106;
    }

    /* ═══════════════════════════════ ENTITY POOL MANAGEMENT ═══════════════════════════════ */

private void spawnEntity(int x, int y, int type, int param)
    {
        // Takes the first slot whose entityState is -1. The slot stops being free because
        // entityState then holds type. x is kept as a byte in entityKind and y in entityX.
        for(int slot=0; slot<354; slot++){
            if(entityState[slot]==-1){
                entityKind[slot]=(byte)x;
                entityX [slot]=y;
                entityState [slot]=(byte)type;
                entityParam [slot]=(byte)param;
                entityFrame   [slot]=0;
                entityTimer [slot]=0;
                freeSlot=slot; return;
            }
        }
        // The caller must check for -1 before it indexes with freeSlot.
        freeSlot=-1;
    }

    /* ═══════════════════════════════ LEVEL / MAP LOAD ═══════════════════════════════ */

private void resetState()
    {
        coins   = 2;
        // With bonusFlag 0, loadMap never sets the type 14 frame to 16.
        bonusFlag  = 0;
    }

private void loadMap()
    {
        prevByte=0; wrapOffset=0;
        mapOffset = levelOffsets[levelIndex];
        // Each pass of the loop below reads one two-byte record, and half of levelRows is read.
        objectCount = levelRows[levelIndex]/2;

        if(cheatFlags[1]==1){objectCount=35;score=50;}

        // Any exception, including a missing map.bin, ends the load silently and keeps whatever
        // was spawned before it.
        try{
            InputStream in=getClass().getResourceAsStream("/map.bin");
            DataInputStream stream=new DataInputStream(in);
            stream.skip(mapOffset);

            for(int row=0;row<objectCount;row++){
                byte header=stream.readByte();int low=stream.readByte();
                // ── header: entity type in the high nibble, column in the low nibble ──
                int packed=header;
                // A signed byte plus 128 lands in 0..255, so the high nibble gives the type and
                // the low nibble the column; header 19 gives packed 147, which is type 9, column
                // 3.
                packed+=128; int type=packed>>4;
                int column=packed&15;
                // Brings the row byte into 0..255 before it is compared with prevByte.
                if(low<0) low+=256;
                // a smaller row byte than the previous one starts the next 256 rows
                if(low<prevByte) wrapOffset+=256; prevByte=low;
                int rowIndex=low+wrapOffset;
                // Columns and rows are 8 pixels apart, and x is centred in its column; column 5
                // gives x 44, and row 259 gives y 2072.
                int x=column<<3;x+=4;
                int y=rowIndex<<3;
                // These types sit a further 4 pixels right, so column 2 gives x 28 instead of 24.
                if(type==3||type==5||type==6||type==7) x+=4;
                // spawn the entity
                spawnEntity(x,y,type,0);
                // types 0 and 8 set the player start position
                if(type==0||type==8){
                    // The player starts 12 pixels right of the marker, and type 8 starts 32 pixels
                    // lower; the camera begins 120 pixels above the player, and maxScroll starts
                    // equal to it.
                    playerX=x+12;
                    if(type==8) y+=32;
                    playerY=y; cameraY=y-120;
                    maxScroll=cameraY;
                }
                // If the pool was full, freeSlot is -1, this write throws, and the catch below
                // ends the load with the entities spawned so far.
                if(type==14&&bonusFlag!=0&&bonusY==y+8) entityFrame[freeSlot]=16;
                // A negative remainder from nextInt()%48 is shifted up, so the offset is always in
                // 0..47; -5 becomes 43.
                int frameOffset;if((frameOffset=random.nextInt()%48)<0) frameOffset+=48;
                if(type==7) entityFrame[freeSlot]+=frameOffset;
                if(type==9) entityFrame[freeSlot]+=frameOffset;
                if(type==11) entityFrame[freeSlot]+=frameOffset;
                if(type==12) entityFrame[freeSlot]+=frameOffset;
                if(type==13) entityFrame[freeSlot]+=frameOffset;
            }
            stream.close();
        }catch(Exception ex){}
    }

    /* ═══════════════════════════════ RMS SAVE / LOAD ═══════════════════════════════ */
    private boolean openSaveStore2()
    {
        // The store is created if it does not exist; any RMS failure reports false.
        try { recordStore = RecordStore.openRecordStore("CCR", true); return true; }
        catch(RecordStoreNotFoundException ex){ return false; }
        catch(RecordStoreException          ex){ return false; }
    }

    private void closeSaveStore()
    {
        try { recordStore.closeRecordStore(); }
        catch(RecordStoreNotOpenException ex){}
        catch(RecordStoreException          ex){}
    }

    private void saveProgress()
    {
        // Demo modes "1" and "2" never write the save.
        if(demoMode.equals("1")||demoMode.equals("2")) return;
        if(openSaveStore2()){
            // setRecord rewrites the whole 220-byte buffer into record 1 and does not create that
            // record; a failed write returns before closeSaveStore.
            try { recordStore.setRecord(1,saveData,0,saveData.length); }
            catch(RecordStoreFullException ex){ return; }
            catch(InvalidRecordIDException  ex){ return; }
            catch(RecordStoreNotOpenException ex){ return; }
            catch(RecordStoreException       ex){ return; }
            closeSaveStore();
        }
    }

    /* loadStrings: read UTF strings from a text resource, fill in the %v, %@ and %U
       tokens and remap characters to the game font's glyphs. */
    private void loadStrings(String path)
    {
        try{
        Object unused=null;
        InputStream in=getClass().getResourceAsStream(path);
        textReader=new DataInputStream(in);
        // The resource starts with the message count, and one UTF string follows for each message;
        // if reading fails, the later entries stay null.
        messages = new String[(int)textReader.readInt()];
        for(int index=0;index<messages.length;index++){
            String text=textReader.readUTF();
            if(index==71&&playerName!=null){
                try{text=replaceToken(text,"%v",playerName);}catch(Exception ex){}}
            if(index==204&&linkUrl!=null){
                try{text=replaceToken(text,"%@",replaceToken(linkUrl,"http://","").toUpperCase());}catch(Exception ex){}}
            if(index==181&&demoUrl!=null){
                try{text=replaceToken(text,"%U",replaceToken(demoUrl,"http://","").toUpperCase());}catch(Exception ex){}}
            messages[index]="";
            char[]chars=text.toCharArray();
            for(int pos=0;pos<chars.length;pos++){
                char source=chars[pos];currentChar = (int)source;
                switch(currentChar){
                    case 123:mappedChar=49;break;case 125:mappedChar=51;break;
                    case 62:mappedChar=54;break;case 60:mappedChar=52;break;
                    case 121:mappedChar=53;break;case 118:mappedChar=56;break;
                    case 94:mappedChar=50;break;case 33:mappedChar=95;break;
                    case 34:mappedChar=42;break;case 40:mappedChar=98;break;
                    case 41:mappedChar=99;break;case 45:mappedChar=94;break;
                    case 58:mappedChar=101;break;case 63:mappedChar=58;break;
                    case 39:mappedChar=97;break;case 122:mappedChar=45;break;
                    default:mappedChar=currentChar;break;
                }
                // Each character passes through this table once, so a code it produces is not
                // looked up in it again; the switch below sees the remapped code.
                chars[pos]=(char)mappedChar;
                char mapped=chars[pos];currentChar = (int)mapped;
                // accented letters become a base letter followed by an accent glyph
                switch(currentChar){
                    case 161:charText=new String(new char[]{'+'});break;
                    case 191:charText=new String(new char[]{'-'});break;
                    case 192:charText=new String(new char[]{'A','j'});break;
                    case 193:charText=new String(new char[]{'A','i'});break;
                    case 194:charText=new String(new char[]{'A','h'});break;
                    case 195:charText=new String(new char[]{'A','f'});break;
                    case 196:charText=new String(new char[]{'A','g'});break;
                    case 199:charText=new String(new char[]{'k','C'});break;
                    case 200:charText=new String(new char[]{'E','j'});break;
                    case 201:charText=new String(new char[]{'E','i'});break;
                    case 202:charText=new String(new char[]{'E','h'});break;
                    case 203:charText=new String(new char[]{'E','g'});break;
                    case 204:charText=new String(new char[]{'I','j'});break;
                    case 205:charText=new String(new char[]{'I','i'});break;
                    case 206:charText=new String(new char[]{'I','h'});break;
                    case 207:charText=new String(new char[]{'I','g'});break;
                    case 209:charText=new String(new char[]{'I','f'});break;
                    case 210:charText=new String(new char[]{'O','j'});break;
                    case 211:charText=new String(new char[]{'O','i'});break;
                    case 212:charText=new String(new char[]{'O','h'});break;
                    case 213:charText=new String(new char[]{'O','f'});break;
                    case 214:charText=new String(new char[]{'O','g'});break;
                    case 217:charText=new String(new char[]{'U','j'});break;
                    case 218:charText=new String(new char[]{'U','i'});break;
                    case 219:charText=new String(new char[]{'U','h'});break;
                    case 220:charText=new String(new char[]{'U','g'});break;
                    case 221:charText=new String(new char[]{'Y','i'});break;
                    default:charText=new String(new char[]{(char)currentChar});break;
                }
                String piece=charText;
                messages[index]=new StringBuffer().append(messages[index]).append(piece).toString();
            }
        }
        textReader.close();
        }catch(Exception ex){}
    }

    /* ── replaceToken helper: replace first occurrence of needle with replacement in text ───────── */
private static String replaceToken(String text,String needle,String replacement)
    {
        Object unused=null;int index=0;
        String result;
        // Only the first occurrence is replaced, so replaceToken("a%vb%v","%v","X") gives "aXb%v";
        // an empty needle is found at 0 and the replacement is prepended.
        if((index=text.indexOf(needle))!=-1){
            result=new StringBuffer().append(text.substring(0,index))
                .append(replacement).append(text.substring(index+needle.length())).toString();
        } else result=text;
        return result;
    }

/* ── loadLanguage: pick per-language string resource file ───────── */
private void loadLanguage(int language)
    {
        String path="";
        switch(language){
            // Any other language value passes an empty path to loadStrings.
            case 1:path="lang.dat";break;case 2:path="fr.dat";break;
            case 3:path="it.dat";break;case 4:path="de.dat";break;
            case 5:path="es.dat";break;case 6:path="pt.dat";break;
            default:break;
        }
        loadStrings(path);
    }

    /* ═══════════════════════════════ UI / MENU ═══════════════════════════════ */
public final void showIntro()
    {
        fillSlots(1); repeatCount=0;
        if(pendingAction!=-1) nextState=-1;
        // mode is checked for null first, so equals and length are never called on null; any other
        // mode shows no message.
        if(mode==null||mode.equals("0")||mode.length()==0)
        {
            listIndex=189;
            lineWidth=screenWidth-70+14;
            // With no demoUrl message 184 is shown; otherwise demoMode "2" picks 182, and anything
            // else picks 181, which has demoUrl substituted.
            if(demoUrl==null||demoUrl.length()==0){
                wrapText(messages[(int)184]);
                return;
            } else {
                if(demoMode.equals("2")) { wrapText(messages[(int)182]); return; }
                wrapText(messages[(int)181]);return;
            }
        }
    }

    /* ── handleAction: sound control ───── */
public final void handleAction(int action,int first,int second)
    {
        int status;
        switch(action){
            // When loadPlayers returns 0, enabled becomes 0 and cases 1, 2 and 4 no longer play
            // anything.
            case 0: if((status=SoundManager.loadPlayers())==0){enabled=0;break;} break;
            case 1:
                if(enabled!=0&&soundMode!=0&&nextState>0){
                    actionIndex=nextState;if(actionIndex>=100) actionIndex-=96;
                    // Sound ids of 100 and above are shifted down by 96; nextState 106 gives index
                    // 10 and actionCodes[9] = 1. That sound plays in mode 1 and is skipped in mode
                    // 2.
                    actionType=(int)actionCodes[(int)(actionIndex-1)];
                    if(soundMode==1){if(actionType!=2) SoundManager.playSound(first,second);}
                    // Mode 2 skips code 1 sounds and any sound that is already current.
                    if(soundMode==2) {if(actionType!=1&&nextState!=SoundManager.getCurrentSound()) SoundManager.playSound(first,second); break;}
                } break;
            case 2: if(enabled!=0) SoundManager.playSound(0,1); break;
            case 4: if(enabled!=0&&soundMode!=0) SoundManager.playPending(); break;
            default: break;
        }
    }
public static int getEngineState()
    {
        return SoundManager.getCurrentSound();
    }
public static int getEngineLevel()
    {
        return SoundManager.getVolume();
    }
}
