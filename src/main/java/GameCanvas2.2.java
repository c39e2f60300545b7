import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game screen that reads its application properties and restores saved settings and the best
 * distance while it is being constructed.
 */
public final class GameCanvas2 extends GameCanvas {
	public static GameCanvas2 instance = null;
	private static DeviceImage backImage = new DeviceImage();
	private static Graphics g;
	private static int language;

	private int needsRedraw = 0;
	
	private int damageCounter = 0;
	
	private int scoreTicks = 0;
	
	private boolean paused = false;
	
	private boolean finished = false;
	
	public int lives = 3;
	
	public int soundOn = 1;
	
	public int menSelectedItem = 0;
	
	
	public Alert alert = null;
	private RecordStore recordStore = null;
	private static byte[] recordB = new byte[220];
	private Random random;
	public int frameCount = 0;
	private static DeviceImage introSprite;
	private DeviceImage spareImage;
	
	private int screenWidth, screenHeight;
	private DeviceImage fontImage;
	private static DeviceImage brandImage = new DeviceImage();
	
	private int brandID = 0;
	private boolean brandLoadError = false;
	private static String midletVersion;
	private static String langFilename;
	private static String UpSellDemo;
	private static String UpSellUrl;
	private static String softKeyPos;
	public static String demo;
	private static String operatorDemo;
	private static String demoLink;
	private static String operatorLink;
	private static String demoCount;
	private int softKeySide = 0;
	private int [] levelDamage;	
	private static Image background = null;
	private static Graphics backgroundGraphics = null;

	private int[] randomtable = new int[55];
	private int auxValue;
	private static int demoLimit = 2;
	private static int bestDistance = 0;
	

	public GameCanvas2() {
		introSprite = new DeviceImage(65574);
		
		midletVersion = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("MIDlet-Version");
		langFilename = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-multiLang");
		UpSellDemo = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-upSell");
		UpSellUrl = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-upSellUrl");
		softKeyPos = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-skPos");
		demo = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-demoMode");
		demoLink = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-demoUrl");
		operatorLink = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("VF_LINK");
		demoCount = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("Demo-Starts");
		
		// When VF_LINK is set, it replaces the demo URL and forces operatorDemo to "1";
		// ms-vodaDemo is only read when VF_LINK is absent.
		if(operatorLink != null){
			operatorDemo = "1";
			demoLink = operatorLink;
		}else{
			operatorDemo = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-vodaDemo");
		}
		
		// Absent properties get defaults so the later equals() calls never see null.
		if(langFilename == null){
			langFilename = "lang.dat";
		}
		
		if(UpSellDemo == null){
			UpSellDemo = "0";
		}
		
		if(softKeyPos == null){
			softKeyPos = "0";
		}
		
		if(demo == null){
			demo = "0";
		}
		
		if(operatorDemo == null){
			operatorDemo = "0";
		}

		// The static instance is published before construction finishes, so readers may see fields
		// that are not yet set.
		instance = this;
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Query key codes
		
		getKeyCode(FIRE);
		getKeyCode(UP);
		getKeyCode(DOWN);
		getKeyCode(LEFT);
		getKeyCode(RIGHT);
		
		fontImage = new DeviceImage("/font.png");

		int tRandom = 0;
		// This builds running sums of widthTable from index 10: randomtable[i] is the sum of
		// widthTable[10..9+i]. If those entries were 4 and 5, the table would start 0, 4, 9.
		// widthTable needs at least 64 entries.
		for (int i = 0; i < 55; ++i) {
			randomtable[i] = tRandom;
			tRandom += widthTable[i + 10];
		}
		
	    try {
	    	brandImage.loadImage("/brand" + brandID + ".png");
		} catch (Exception e) {
			// A missing brand image only sets a flag and does not stop construction.
			brandLoadError = true;
		}
		
		random = new Random();

		
		// These defaults are what a newly created record 1 stores; a successful read overwrites
		// them.
		recordB[0] = 0;
		recordB[1] = 1; 
		
		recordB[3] = 0;
		
		recordB[4] = 1;
			
		recordB[5] = 0;
		fillSlots(1);
		
		resetPalette();

		
		levelDamage = new int[]{1, 0, 0, 72, -1, 2, 0, 0, 73, 0, 2, 0, 0, 73, 0, 2, 12, 0, 74, 0, 2, 11, 0, 75, 0, 3, 15, 0, 76,
				0, 2, 9, 0, 77, 0, 3, 15, 0, 78, 0, 2, 11, 0, 79, 0, 3, 15, 0, 80, 0, 2, 11, 0, 81, 0, 3, 14, 0, 82, 0,
				2, 11, 0, 83, 0, 2, 9, 0, 84, -2, 3, 11, 0, 85, 0, 3, 12, 0, 86, 0, 3, 12, 21, 87, 0, 3, 12, 21, 88, 0,
				3, 12, 20, 89, 0, 3, 23, 0, 90, -3, 4, 12, 0, 91, 0, 4, 12, 0, 92, -3, 5, 12, 13, 93, 0, 5, 12, 22, 94,
				0, 5, 12, 22, 95, 0, 5, 12, 21, 96, 0, 5, 12, 0, 97, 0, 5, 12, 15, 98, 0, 5, 12, 15, 99, 0, 5, 12, 15,
				100, 0, 5, 12, 15, 101, 0, 5, 11, 15, 102, -3, 6, 26, 20, 103, 0, 6, 12, 0, 104, 0, 6, 18, 20, 105, 0,
				6, 18, 21, 106, 0, 6, 26, 21, 107, 0, 6, 26, 21, 108, 0, 6, 12, 21, 109, 0, 6, 12, 20, 110, 0, 6, 12,
				20, 111, 0, 6, 12, 20, 112, 0, 6, 12, 21, 113, 0, 6, 14, 0, 114, 0, 6, 19, 0, 115, 0, 6, 12, 19, 116, 0,
				6, 15, 0, 117, 0, 6, 14, 0, 118, 0, 6, 14, 0, 119, 0, 6, 11, 14, 120, 0, 6, 12, 15, 121, 0, 6, 12, 14,
				122, 0, 6, 10, 14, 123, -3, 7, 20, 0, 124, 0, 7, 12, 20, 125, 0, 7, 12, 21, 126, 0, 7, 12, 20, 127, 0,
				7, 24, 0, 168, 0, 7, 11, 0, 128, 0, 7, 11, 15, 129, 0, 7, 9, 15, 130, 0, 7, 9, 14, 131, 0, 7, 10, 14,
				132, 0, 7, 10, 17, 133, 0, 7, 12, 0, 134, -3, 8, 22, 0, 135, 0, 8, 10, 22, 136, 0, 8, 10, 22, 137, 0, 8,
				25, 0, 138, 0, 8, 25, 0, 139, 0, 3, 15, 0, 140, 0, 3, 11, 15, 141, 0, 3, 11, 13, 142, 0, 3, 9, 17, 143,
				0, 3, 10, 17, 144, 0, 3, 10, 16, 145, 0, 3, 9, 16, 146, 0, 3, 9, 19, 147, 0, 3, 9, 19, 148, 0, 3, 9, 19,
				149, 0, 3, 10, 19, 150, 0, 3, 10, 19, 151, -1, 3, 15, 0, 152, 0, 3, 12, 15, 153, 0, 3, 12, 19, 154, 0,
				3, 11, 19, 155, -2, 8, 12, 0, 156, 0, 8, 12, 20, 157, 0, 8, 11, 20, 158, -1, 8, 9, 0, 159, 0, 8, 9, 20,
				160, 0, 8, 10, 20, 161, 0, 8, 9, 22, 162, 0, 8, 12, 0, 163, 0, 3, 15, 0, 164, 0, 3, 9, 13, 165, 0, 3, 9,
				16, 166, 0, 3, 9, 16, 167, -6};
		
		
		if(softKeyPos.equals("1"))
		softKeySide = 1;
		
		
		if (loadGame()) {
			// finishLoading() only runs when the stored settings were read
			boolean recordRead = false;
			try {
				// A stored record longer than the 220-byte buffer throws
				// ArrayIndexOutOfBoundsException, and the defaults are kept.
				recordStore.getRecord(1, recordB, 0);
				recordRead = true;
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (InvalidRecordIDException e) {
				// record not found
				try {
					recordStore.addRecord(recordB, 0, recordB.length);
				} catch (RecordStoreFullException e1) {
				} catch (RecordStoreNotOpenException e1) {
				} catch (RecordStoreException e1) {
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
			if (recordRead) {
				finishLoading();
			}
		}
		 
		saveProgress();
		// These hold the defaults 0 and 1 unless the stored record was read.
		soundOn = ((int) recordB[0]);
		menSelectedItem = ((int) (recordB[1] ));
		
		
		language = 0;
		boolean lve_startOnLevel = false;
		
		if(lve_startOnLevel){
			loadLanguage(language);
			
			if(brandLoadError == false){
				lives = 29;
			}else{
				lives = 10;
					
			}
		}else{
			// Only "1" selects loadLanguage(1); any other value loads "lang.dat", whatever the
			// property names.
			if(langFilename.equals("1")){
				loadLanguage(1);
			}else{
				loadStrings("lang.dat");
			}
		}
		
		
		
		RecordStore rs = openSaveStore();
		byte[] bytes = new byte[4];
		// the stored start count is only taken over when the record was read or no store exists
		boolean countRead = true;

		// With no store, bytes stays all zero and bestDistance becomes 0.
		if (rs != null) { // record store opened/created successfully
			countRead = false;
			try {
			
				rs.getRecord(1, bytes, 0);
				countRead = true;
			} catch (InvalidRecordIDException e) {
				// record not found
				try {

					rs.addRecord(bytes, 0, bytes.length);
				} catch (RecordStoreFullException e1) {
				} catch (RecordStoreNotOpenException e1) {
				} catch (RecordStoreException e1) {
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}

			if (countRead) {
				closeStore(rs);
			}
		}
		if (countRead) {
			// Big-endian decode; the masks drop sign extension, so bytes {0,0,1,2} give 258.
			bestDistance = ((((int) bytes[0]) << 24) & 0xFF000000)
					| ((((int) bytes[1]) << 16) & 0xFF0000)
					| ((((int) bytes[2]) << 8) & 0xFF00) | (((int) bytes[3]) & 0xFF);
		}
		
		try {
			// "3" gives a limit of 2. A missing or non-numeric value throws and leaves the
			// previous limit unchanged, which starts at 2.
			demoLimit = Integer.parseInt(demoCount);
			demoLimit--;
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This overrides every earlier lives value.
		if(bestDistance > demoLimit){
			lives = 36;
		}else{
			lives = 34;
		}
		
	}
	
	
	public final void resizeBuffer() {
		// g has to be fetched again because the old Graphics draws into the replaced image.
		backImage.createBlank(getWidth(), getHeight());
		g = backImage.getGraphics();
	}

	public final void paint(Graphics gr) {
		if (backgroundGraphics != null){
			// The background is drawn first, anchored top-left (20 = TOP|LEFT), so super.paint
			// draws over it.
			gr.drawImage(background, 0, 0, 20);
		}
		super.paint(gr);
	}
}
