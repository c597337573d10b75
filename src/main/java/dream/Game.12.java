/*
 * Game is the game's Canvas. Its static fields hold shared state: the inventory lists, the card
 * lists, screen history and layout tables. loadRecord reads a save record from the RecordStore; it
 * can either register which slot the record holds or rebuild the whole party. Cards go through
 * readCard, reward and bonus pairs through readRewardList and readBonuses, and map records through
 * readCardList; the write helpers produce the matching layouts. Inventory entries are [id, amount]
 * pairs that addBonus and consumeBonus keep, while equip changes go through itemTable.
 * showCardDetails fills the text arrays that drawCardPanel then draws each frame until a choice is
 * confirmed.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Actor2;
import unnamed.PngResource;
import unnamed.BattleContext;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.ScriptRunner;
import unnamed.MapScene;
import unnamed.MapRecord;
import unnamed.TextBox;

public final class Game extends Canvas implements Runnable {
	public static boolean isRunning;
	public static boolean loaded;
	public static int[] scoreTable;
	public static int[] frameCounts;
	private long lastTickTime;
	public static Graphics screenGraphics;
	private static DirectGraphics directGraphics;
	public static Font font;
	private static String recordStoreName;
	public int selectedIndex;
	private int focusedButton;
	private int cursorIndex;
	public int pendingAction;
	public int lastInput;
	public int menuState;
	public Image backgroundImage;
	public static Image backgroundImage2;
	public static Image arrowIcon;
	private Image panelImage;
	private Image overlayImage;
	public int anchorY;
	private int[] numberGlyphs;
	private short[][] tileMap;
	public boolean[] flags;
	private static int cellWidth;
	private static int cellHeight;
	private static int attackIcon;
	private static int cellSize;
	private static int cellSize2;
	public static short[][] layoutTable;
	public static int frameIndex;
	public static int boxIndex, screenWidth, screenHeight;
	private static PngResource imageLoader;
	public static boolean inTransition;
	private static boolean[] arrowEnabled;
	public static short[] heroData;
	private static String[][] monsterTable;
	public static int[][] colorTable;
	private CommandList actionList;
	public CommandList actorList;
	public static CommandList bagList;
	private int cardCount;
	public boolean[] flagArray;
	public static Deck itemTable;
	public static CommandList allTabs;
	public static CommandList bonusList;

	public BattleContext player;
	public static String playerName;
	public static boolean hardMode;
	/**
	 * Picks the loadRecord mode. When true, records are read by position and only the header is
	 * kept, registering the slot. When false, a slot is read through recordIds and the full state
	 * is restored.
	 */
	private static boolean loadingFlag;
	private static long[] heroTimes;
	private static int[][] recordCounts;
	
	private static boolean[] recordPresent;
	/**
	 * Maps slot number to RecordStore record id; filled by loadRecord in scan mode, so a scan must
	 * precede a full load of that slot.
	 */
	private static int[] recordIds;
	public String nameLine1;
	public String currentLevel;
	private int lastSel;
	private int prevSel;
	private boolean savedFlag;
	public static MapScene gameData;
	public static String mapPath;
	public static KeyInput input;
	public static TextBox textBox;
	private static TextBox firstLine;
	public static TextBox hudPanel;
	
	public static String fontTitle;
	public static ActionHandler dataManager;
	public static ScriptRunner dialogBox;
	/**
	 * nextState, fadeStep and fadeAlpha form a three-deep screen history (current, previous, the
	 * one before); -1 marks an empty entry.
	 */
	public static int nextState;
	private static int fadeStep;
	private static int fadeAlpha;
	private static int defaultScreen;
	public boolean hasPending;
	private int buttonState;
	private String[] previewLines;
	private String[] detailLines;
	public static String hostName;
	/**
	 * Returns false only in scan mode when no record exists at position index; a caller can step
	 * index upward until false. The read order below must mirror the writer byte for byte.
	 */
	private boolean loadRecord(int index) {
		try {
			byte[] bytes = null;
			try {
				RecordStore store = RecordStore.openRecordStore(recordStoreName, true);


				if (loadingFlag) {

					// RecordStore ids start at 1, so index 0 reads record 1; a store of 3 records
					// stops at index 3.
					if (store.getNumRecords() < index + 1) {
						store.closeRecordStore();
						return false;
					}
					bytes = store.getRecord(index + 1);
				} else {

					bytes = store.getRecord(recordIds[index]);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream reader = new DataInputStream(stream);

			// The slot comes from the record itself, not from index, so record 1 may hold slot 2.
			byte slot = reader.readByte();
			if (loadingFlag) {
				recordPresent[slot] = true;
				recordIds[slot] = index + 1;
			}

			// Counts are length-prefixed: a leading byte gives how many ints follow into
			// recordCounts[slot].
			byte countCount = reader.readByte();
			for (int i = 0; i < countCount; i++)  {
				recordCounts[slot][i] = reader.readInt();
			}
			heroTimes[slot] = reader.readLong();

			if (!loadingFlag) {

				byte nameLength1 = reader.readByte();
				String line1 = "";
				for (int i = 0; i < nameLength1; i++)  {
					line1 +=  reader.readChar();
				}
				nameLine1 = line1;

				byte nameLength2 = reader.readByte();
				String line2 = "";
				for (int i = 0; i < nameLength2; i++)  {
					line2 +=  reader.readChar();
				}
				currentLevel = line2;

				// Text lines are stored as a length byte followed by that many chars; the map
				// title is looked up again from mapPath rather than read.
				MapScene.mapTitle = gameData.findTitle(mapPath);

				// cardCount is not stored in the record; it must already equal the number of cards
				// written, or every later field is read out of alignment.
				for (int i = 0; i < cardCount; i++)  {
					readCard(reader);
				}

				readRewardList(reader);

				readBonuses(reader);

				readCardList(reader);
				playerName = "" + reader.readChar();
				hardMode = reader.readBoolean();

				// flagArray and flags take their lengths from the arrays, not from the stream, so
				// both must be sized as they were when saved.
				for (int i = 0; i < flagArray.length; i++) 
					flagArray[i] = reader.readBoolean();
				lastSel = reader.readInt();
				prevSel = reader.readInt();
				savedFlag = reader.readBoolean();
				for (int i = 0; i < flags.length; i++) 
					flags[i] = reader.readBoolean();
				anchorY = reader.readByte();
			}

			reader.close();
			

			return true;
		} catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Reads 16 ints: values 0..2 build the card, 3..11 are level, experience, HP, MP and the
	 * combat stats, 12..14 are the three skill slots, and 15 is the effect count. Then come the
	 * selected flag and three ints per effect. Example: values[15] = 2 gives 6 ints, and (6 + 1) /
	 * 3 = 2 effects.
	 */
	private BattleContext readCard(DataInputStream stream) {
		try {
			int[] values = new int[16];
			for (int i = 0;  i < values.length; i++)  {
				values[i] = stream.readInt();
			}
			boolean selected = stream.readBoolean();

			int[] effects = new int[values[values.length - 1] * 3];
			for (int i = 0; i < effects.length; i++)  {
				effects[i] = stream.readInt();
			}

			BattleContext card = new BattleContext(values[0], values[1], values[2], 0);
			card.level = values[3];
			card.experience = values[4];
			card.maxHp = values[5];
			card.hp = values[6];
			card.maxMp = values[7];
			card.mp = values[8];
			card.attack = values[9];
			card.defense = values[10];
			card.speed = values[11];
			for (int i = 0; i < 3; i++)  {
				card.skills[i] = values[i + 12];
			}
			card.selected = selected;

			for (int i = 0; i < (effects.length + 1) / 3; i++)  {
				int[] effect = new int[3];
				for (int j = 0; j < 3; j++)  {
					effect[j] = effects[i * 3 + j];
				}
				card.effects.add(effect);
			}

			// Every loaded card joins actionList; only selected cards also join bagList and load
			// animation 2.
			actionList.add(card);
			
			if (selected) {
				bagList.add(card);
				card.loadAnimation(2);
			}
			return card;
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Layout: an int count, then id and amount as two ints per entry; readRewardList reads the
	 * same shape.
	 */
	private static void writeRewards(DataOutputStream stream) {
		try {
			stream.writeInt(allTabs.size());
			for (int i = 0;  i < allTabs.size(); i++)  {
				stream.writeInt(((int[])allTabs.get(i))[0]);
				stream.writeInt(((int[])allTabs.get(i))[1]);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Appends to allTabs without clearing it, so entries already present stay alongside the loaded
	 * ones.
	 */
	private static void readRewardList(DataInputStream stream) {
			try {
			int count = stream.readInt();
			for (int i = 0;  i < count; i++)  {
				int[] pair = new int[2];
				pair[0] = stream.readInt();
				pair[1] = stream.readInt();
				allTabs.add(pair);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	private static void writeBonuses(DataOutputStream stream) {
		try {
			stream.writeInt(bonusList.size());
			for (int i = 0; i < bonusList.size(); i++) {
				stream.writeInt(((int[])bonusList.get(i))[0]);
				stream.writeInt(((int[])bonusList.get(i))[1]);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Appends to bonusList; the same pair layout as writeBonuses.
	 */
	private static void readBonuses(DataInputStream stream) {
		try {
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				int[] pair = new int[2];
				pair[0] = stream.readInt();
				pair[1] = stream.readInt();
				bonusList.add(pair);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * The count is written as one byte, so only its low 8 bits survive; readCardList reads it back
	 * as a signed byte.
	 */
	private static void writeCardList(DataOutputStream stream) {
		try {
			stream.writeByte(gameData.mapRecords.size());
			for (int i = 0; i < gameData.mapRecords.size(); i++) { 
				((MapRecord)gameData.mapRecords.get(i)).write(stream);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	private static void readCardList(DataInputStream stream) {
		try {
			// Replaces mapRecords outright, unlike the reward and bonus readers, which append.
			gameData.mapRecords = new CommandList();
			byte count = stream.readByte();
			for (int i = 0; i < count; i++)  {
				String name = "";
				byte nameLength = stream.readByte();
				for (int j = 0; j < nameLength; j++)  {
					name += stream.readChar();
				}
				MapRecord record = new MapRecord(name);
				record.read(stream);
				gameData.mapRecords.add(record);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Linear search of actorList by id; -1 when absent.
	 */
	public final int indexOfUnit(int unitId) {
	for (int i = 0; i < actorList.size(); i++) { 
			if (((Actor2)actorList.get(i)).id == unitId) { 
				return i;
			}
		}
		return -1;
	}
	/**
	 * Builds the text for drawCardPanel: values[0] becomes up to three wrapped preview lines, and
	 * values[1] and values[2] become the two option labels in detailLines 1 and 2. It must run
	 * before drawCardPanel draws.
	 */
	public final void showCardDetails(int[] values) 
	{
		if (textBox == null) 
			textBox = new TextBox(font.getHeight());

		drawNumberTextCached(fontTitle, textBox, 3, values[0], screenWidth - (3 * layoutTable[frameIndex][2]), 
			((screenHeight - layoutTable[boxIndex][3] - 2 - (6)) / 2) - (2 * layoutTable[frameIndex][3]));
		
		textBox.layout(false);
		char[] chars = textBox.getChars();


		previewLines = new String[3]; 
		previewLines[0] = "";
		int line = 0;

		// Wrap the text into lines that fit the panel width
		for (int i = 0; i < chars.length; i++) {
			previewLines[line] += chars[i];

			// The break test comes after the char is appended, so the char that crosses the limit
			// stays on the current line. Width is font width plus 3 px per char plus 3 px per gap,
			// against screenWidth - 3*L + 10 with L = layoutTable[frameIndex][2]. Example:
			// screenWidth 176 and L 8 give 162; a 10-char run of font width 50 measures 50 + 30 +
			// 27 = 107, so it has no break yet.
			if (font.stringWidth(previewLines[line]) 
				+ previewLines[line].length() * 3 
				+ (previewLines[line].length() - 1) * 3
				> screenWidth - (3
				* layoutTable[frameIndex][2]) - 10 + 10 * 2) {
					line++;
					previewLines[line] = "";
			}
		}


		// firstLine and hudPanel are rebuilt on every call, while textBox is created once and
		// reused.
		firstLine = new TextBox(font.getHeight());
		hudPanel = new TextBox(font.getHeight());

		drawNumberTextCached(fontTitle, firstLine, 3, values[1], screenWidth 
			- (3 * layoutTable[frameIndex][2]), 
			(screenHeight - layoutTable[boxIndex][3] - 2 - (6)) / 4);

		firstLine.layout(false);
		char[] firstChars = firstLine.getChars();

		detailLines= new String[3]; 
		detailLines[1] = "";

		for (int i = 0; i < firstChars.length; i++) 
			detailLines[1] += firstChars[i];

		drawNumberTextCached(fontTitle, hudPanel, 3, values[2], screenWidth 
			- (3 * layoutTable[frameIndex][2]) , 
			(screenHeight - layoutTable[boxIndex][3] - 2 - (6)) / 4);
		hudPanel.layout(false);
		char[] hudChars = hudPanel.getChars();

		detailLines[2] = "";

		for (int i = 0; i < hudChars.length; i++) 
			detailLines[2] += hudChars[i];
	}

	/**
	 * Draws the preview box and two option rows and handles input. It returns true once the player
	 * confirms, leaving the choice in lastInput.
	 */
	public final boolean drawCardPanel(int x, int y, int width, int height) {


		// The area above the button strip, minus 8 px, is split into four rows: two for the
		// preview and one per option. Example: height 200 with a strip height of 20 gives (200 -
		// 20 - 8) / 4 = 43.
		int rowH = (height - layoutTable[boxIndex][3] - 2 - (6)) / 4;

		// Three rectangles, each offset by 1 px, give the preview box a layered border.
		drawStyledRect(x + 2, y + 2, width - 4, rowH * 2 - 1, 13801315, 1);
		drawStyledRect(x + 2 + 1, y + 2 + 1, width - 4, rowH * 2 - 1, 15581324, 1);
		drawStyledRect(x + 2 + 2, y + 2 + 2, width - 4 - 2, rowH * 2 - 1 - 2, 16773558, 1);

		for (int i = 0; i < previewLines.length; i++) {

			if (previewLines[i] != null) 
				drawLabel(10052423, previewLines[i], x + 2
					+ layoutTable[frameIndex][2] + previewLines[i].length() / 2, 
					y + 2 + layoutTable[frameIndex][3]
						+ i * (font.getHeight() + 2)
						+ (font.getHeight()  / 2));
		
		}

		// The selected option row gets colour 16774566 and the other gets 16764270; the two are
		// swapped when selectedIndex is 1.
		if (selectedIndex == 0) {

			drawStyledRect(x + 2 + 2, y + 2 + rowH * 2 + 2 + 2, width - 4 - 4, rowH - 4, 16774566, 1);
			drawStyledRect(x + 2 + 2, y + 2 + rowH * 3 + 4 + 2, width - 4 - 4, rowH - 4, 16764270, 1);

		} else {

			drawStyledRect(x + 2 + 2, y + 2 + rowH * 2 + 2 + 2, width - 4 - 4, rowH - 4, 16764270, 1);
			drawStyledRect(x + 2 + 2, y + 2 + rowH * 3 + 4 + 2, width - 4 - 4, rowH - 4, 16774566, 1);
		}

		// Labels are centred on a fixed 176 px width, not on the width argument.
		drawLabel(10052423, detailLines[1], ((176 - 
			font.stringWidth(detailLines[1])) / 2) + 2, 
			y + 2 + rowH * 2 + 2 + ((rowH  - font.getHeight()) / 2));

		drawLabel(10052423, detailLines[2], ((176 - 
			font.stringWidth(detailLines[2])) / 2) + 2, 
			y + 2 + rowH * 3 + 4 + ((rowH - font.getHeight())  / 2));

		// The frame moves down by rowH + 2 per selectedIndex, so it sits on row 3 or row 4.
		int cursorY = y + 2 + rowH * 2 + 2 - 2 + selectedIndex * (rowH + 2) + 1;
		int borderWidth = 2;
		int borderColor = 16776306;
		int innerH = rowH + 4 - 2;
		int innerW = width - 4 + 4 - 2;
		
		int clipY = cursorY;
		int clipX = x + 2 - 2 + 1;
		
		screenGraphics.setClip(clipX, clipY, innerW, innerH);
		
		
		screenGraphics.setColor(borderColor);
		
		// Frame around the selected option, with rounded corners
		screenGraphics.fillRect(clipX + 1, clipY, innerW - 2, borderWidth); 
		screenGraphics.fillRect(clipX + 1, clipY + innerH - borderWidth, innerW - 2, borderWidth); 
		screenGraphics.fillRect(clipX, clipY + 1, borderWidth, innerH - 2); 
		screenGraphics.fillRect(clipX + innerW - borderWidth, clipY + 1, borderWidth, innerH - 2); 
		

		// Small squares just inside the corners round the frame's inner edge.
		screenGraphics.fillRect(clipX + 1 , clipY + 1 , 2, 2); 
		screenGraphics.fillRect(clipX + innerW - 1 - 2, clipY + innerH - 1 - 2, 2, 2); 
		screenGraphics.fillRect(clipX + innerW - 1 - 2, clipY + 1 , 2, 2); 
		screenGraphics.fillRect(clipX + 1 , clipY + innerH - 1 - 2, 2, 2); 
		
		
		drawButton(screenGraphics, x + 2, y + height
			- layoutTable[boxIndex][3], GameConfig.accentColor, 
			arrowEnabled[0]);

		// A confirm key counts only while dataManager.state is above 3. lastInput becomes 1 or 2,
		// leaving 0 (see resetSelection) to mean no choice yet, and the text arrays are dropped so
		// the next panel must call showCardDetails again.
		if ((input.isPressed(4096) || input.isPressed(32) 
			|| input.isPressed(262144)) 
			&& dataManager.state > 3) {

			markDestroyed(0); 
			lastInput = selectedIndex + 1;
			firstLine = null;
			hudPanel = null;
			previewLines = null;
			detailLines = null;
			
			return true; 
		}

		// With only two options, moving either way toggles between 0 and 1.
		if (input.isPressed(0x4104 | 0x20000)) { 

			if (selectedIndex - 1 < 0) { 
				selectedIndex = 1;
			} else {
				selectedIndex = 0;
			}
		}

		// Pressed keys are cleared on every frame that does not confirm.
		input.clear(); 
		return false;
	}
	public final void resetSelection()  { 
		lastInput = 0;
	}
	// Keeps the two previous screens so restoreScreen can go back
	public final void setScreen(int screen) {
		// Example: after setScreen(A), setScreen(B) and setScreen(C), fadeAlpha = A, fadeStep = B
		// and nextState = C.
		fadeAlpha = fadeStep;
		fadeStep = nextState;
		nextState = screen; 
		
		if (screen == 32) {

			hasPending = false;
		}
	}
	public static void restoreScreen() { 
		// An empty history falls back to screen 10. Otherwise it shifts back one step: from the
		// example above nextState becomes B, fadeStep becomes A and fadeAlpha becomes -1.
		if (fadeStep == -1) { 
			nextState = 10; 
		} else {
			nextState = fadeStep; 
			fadeStep = fadeAlpha; 
			fadeAlpha = -1; 
		}
	}
	public static int indexOfItem(CommandList list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (((Actor2) list.get(i)).id == id) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Only cards in bagList are affected. The card is reset to full HP and MP with status 7, and
	 * the items in its three skill slots go back to inventory before the slots are cleared.
	 */
	public final void discardCard(int cardId) {

		int index;
		if ((index = indexOfItem(bagList, cardId)) == -1) { 
			return;
		}

		BattleContext card = (BattleContext) bagList.get(index);
		card.selected = false; 
		card.status = 7; 
		card.hp = card.maxHp;  
		card.mp = card.maxMp; 

		addBonus(card.getSkillId(0), 1); 
		addBonus(card.getSkillId(1), 1);
		addBonus(card.getSkillId(2), 1);

		// Negative ids -1..-3 address skill slots 0..2, the same mapping unequipCard uses.
		itemTable.equip(-1, card);
		itemTable.equip(-2, card);
		itemTable.equip(-3, card);


		collectSelected(); 
	}
	/**
	 * A card already in actionList is only marked selected. One found in actorList with kind 1004
	 * is first merged with actionList entry 1. The merge keeps the higher level and adds effects
	 * it lacks, then the merged card replaces that entry in place through remove followed by
	 * insert. Any other kind gives sourceIndex -1 and skips the merge.
	 */
	public final void playCard(int cardId) {
		for (int i = 0; i < actionList.size(); i++) { 
			if (((BattleContext) actionList.get(i)).id == cardId) {
				((BattleContext) actionList.get(i)).selected = true;
				collectSelected();
				return;
			}
		}

		for (int i = 0; i < actorList.size(); i++) { 
			if (((Actor2) actorList.get(i)).id == cardId) {

				BattleContext card = ((BattleContext) actorList.get(i));

				BattleContext source = card;
				Game game = this;
				int tier;

				int sourceIndex;
				if ((sourceIndex = (tier = source.kind) > 1003 && tier == 1004 ? 
						1 : -1) > 0) {

					BattleContext other = ((BattleContext)game.actionList.get(sourceIndex));
					if (other.level > source.level) source.level = other.level;
					
					for(int i2 = 0; i2 < other.effects.size(); i2++) {
						boolean found = false;

						for(int j = 0; j < source.effects.size(); j++) {
							if (((int[])other.effects.get(i2))[0]  
									== ((int[])source.effects.get(j))[0]) {

								if( ((int[])other.effects.get(i2))[1] 
										> ((int[])source.effects.get(j))[1] ) {

									((int[])source.effects.get(i2))[1] = 
										((int[])other.effects.get(j))[1] ;

									((int[])source.effects.get(i2))[2] = 
										((int[])other.effects.get(j))[2] ;
								}
							found = true;
						}
					}

					if (!found) {
						int[] copy = new int[] {
							((int[])other.effects.get(i2))[0],
							((int[])other.effects.get(i2))[1],
							((int[])other.effects.get(i2))[2]
						};
						
						source.effects.add(copy);
					}
				}
		
				if (other.effects.size() > source.effects.size()) {

					for(int k = source.effects.size(); k < other.effects.size(); k++)
							source.effects.add((int[]) other.effects.get(k));
					}

					game.actionList.remove(sourceIndex);
					game.actionList.insert(sourceIndex, source);
				}
				card.selected = true;

				collectSelected();
				if (sourceIndex < 0) {
					return;
				}
				return;
			}
		}
	}

		/**
		 * Prefers the copy in actorList and falls back to actionList; the effect is always added
		 * with third value 0.
		 */
		public final void applyCardEffect(int cardId, int a, int b) {
		int index;
		if ((index = indexOfItem(actorList, cardId)) < 0) {
			int slot = indexOfItem(actionList, cardId);
				((BattleContext) actionList.get(slot)).addEffect(a, b, 0);
		} else {
			((BattleContext)actorList.get(index)).addEffect(a, b, 0); 
		}
	}
	public final void unequipCard(int cardId, int slot) {

		int index = indexOfItem(actorList, cardId);
		int itemSlot = -1;
		
		// slotOf gives the slot 0..2 the item occupies, mapped to -1..-3. Example: slot 1 gives
		// -2, and -(-2) - 1 checks skills[1].
		switch (itemTable.slotOf(slot)) {
		 	case 0:

				itemSlot = -1; 
				break;
				
			case 1:

				itemSlot = -2;
			break;
			case 2:

				itemSlot = -3;
			break;
			default:
				break;
		}

		// The slot is cleared only if the card actually holds this item there.
		if (((BattleContext)actorList.get(index)).skills[-itemSlot -1] 
				== slot) {

			itemTable.equip(itemSlot,  
			(BattleContext) actorList.get(index));
		}
	}
		/**
		 * Equips an item only if bonusList holds it, the card can take it and the card's level
		 * meets the requirement. The item already in that slot goes back to inventory and one unit
		 * of the new item is consumed.
		 */
		public final void useCard(int cardId, int itemId) {
		int found = 0;
		int index;

		if ((index = indexOfItem(actorList, cardId)) < 0) { 
			index = indexOfItem(bagList, cardId);
		}
			
		int i = 0; 
		do {
			if (((int[])bonusList.get(i))[0] == itemId) {
				found = 1;
			}
			i++; 
		} while (i < bonusList.size() && found == 0); 
	
		if (found == 0) {
			return;
		}
						
		if (itemTable.canEquip(itemId,
				(BattleContext) actorList.get(index))) {

			if (((BattleContext)actorList.get(index)).level >= itemTable.requiredLevel(itemId)) {
				int skill;

				addBonus(skill = ((BattleContext)actorList.get(index)).getSkillId((itemTable.slotOf(itemId))), 1); 

				itemTable.equip(itemId, (BattleContext) actorList.get(index));
				consumeBonus(itemId, 1); 
			}
		}
	}
	/**
	 * Takes amount of id from the inventory; ids outside -1..200 and negative amounts are ignored.
	 * Ids above 99, and -1, come from bonusList; ids 0..99 come from the first matching allTabs
	 * entry.
	 */
	public static void consumeBonus(int id, int amount) {
		if (amount < 0 || id < -1  || id > 200) {
			return;
		}
	
		if (id > 99 || id < 0) { 
			int remaining = amount;
			for (int i = 0; i < bonusList.size(); i++) {
				if (((int[])bonusList.get(i))[0] == id) {

					// remaining tracks the shortfall. Example: amount 3 with 1 held leaves
					// remaining 2, and the entry drops to -2 and is removed unless id is -1.
					remaining -= ((int[])bonusList.get(i))[1] ;
					((int[])bonusList.get(i))[1] -= amount;
					if (((int[])bonusList.get(i))[1] <= 0 && id != -1) {
						bonusList.remove(i);
					}	
				}
			}

			if (remaining <= 0) { 
				return;
			}

			// Any shortfall is taken from equipped copies: each matching skill slot on a bagList
			// card is cleared and counts as one unit.
			for (int i = 0; i < bagList.size(); i++) {
				for (int j = 0; j < ((BattleContext)bagList.get(i)).skills.length; j++)	{

					if (((BattleContext)bagList.get(i)).getSkillId(j) == id) {

						itemTable.equip(-1 - j, 
								(BattleContext) bagList.get(i));

						if (--remaining <= 0) {
							return;
						}
					}
				}
			}

		} else { 
			for (int i = 0; i < allTabs.size(); i++) {
				if (((int[])allTabs.get(i))[0] == id) {
					((int[])allTabs.get(i))[1] 
							-= amount;
					if (((int[])allTabs.get(i))[1] <= 0) {
						allTabs.remove(i);
					}
					return; 
				}
			}
		} 
	}
	/**
	 * Adds to an existing [id, amount] entry or appends a new one. Ids 1..99 go to allTabs and all
	 * others, including 0 and -1, to bonusList. A zero amount is kept only for id -1.
	 */
	public static void addBonus(int id, int amount) {
		if (amount < 0 || (amount == 0 && id != -1) || id < -1  || id > 200) {
			return;
		}
		CommandList list = new CommandList();
		if (id > 99 || id <= 0) { 
			list = bonusList;
		} else { 
			list = allTabs;
		}
		for (int i = 0; i < list.size(); i++) {
			if (((int[])list.get(i))[0] == id) {
				((int[])list.get(i))[1] += amount;
				return;
			}
		}
		list.add(new int[] {id, amount });
	}
	public final void setHostName(String name) {
		hostName = name;
		// setScreen(32) below also clears hasPending. A player in action 17 is returned to action
		// 0 and the transition flag is dropped.
		dialogBox.run(name);

		setScreen(32);
		if (player.action == 17) {
			player.setAction(0);
			inTransition = false;
		}
	}
	
}
