/*
 * Game is a full-screen canvas that decrypts a bundled resource blob into a table of decimal
 * number strings and a logo image. It stores per-item lock state and timestamps in a record store,
 * and it animates tiled wipe transitions that choose the next screen when they end. Decryption
 * runs SHA-1 key derivation, then an RC4 keystream, then a SHA-1 integrity check, and these share
 * the digest and keystream fields, so each digest pass must start with resetDigest. Clock reads,
 * resource loads and currentDisplayable return 0 or null until incrementActive has raised
 * activeLevel.
 */
package dream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import unnamed.KeyInput;
import unnamed.ScenePanel;
import unnamed.Util;

public final class Game extends Canvas implements Runnable {

	public static boolean board;

	private static MIDlet midlet;

	public static short[][]bpData;
	private int bpHeight;
	public static KeyInput input;
	
	public static boolean pressTwice;

	private Image[] frameImages;

	private Image backImage;

	public static int nextState;
	private static String baseUrl;

	public boolean animating;
	public static boolean keepTransition;
	private int elapsed;
	private int totalLength;

	private int reverse;
	private int originX;
	private static int footRect;
	private int direction;
	private int rowCount;
	private int colCount;
	private int cellWidth2;
	private int cellHeight2;
	public int selectedIndex;
	public int currentState;
	public int menuIndex;
	public static boolean gameOver;
	public int nextSubMode;
	private static boolean backgroundLoaded;
	private static boolean autoReturn;
	public static ScenePanel messageBox;
	
	private int cardCount;

	private static int selectedCard;

	/**
	 * On the first run (empty store) records are added in a fixed order: 1 the item state array, 2
	 * a five-byte day stamp with a counter, 3 and 4 millisecond strings, 5 the current day number,
	 * 6 the text count, then text pairs from 7 onward. Later runs read records 1, 2, 3, 6 and 7
	 * onward by these numbers, so that order must be kept.
	 */
	private void loadRecords(String s, byte[][] records, String[][] texts, int p5, int p6) {
		recordTable = records;
		textTable = texts;
		RecordStore store = null;
		long now = currentMillis();
		long current = now;
		// currentMillis returns 0 before activation, so the day number is then 0.
		int hours = (int)(now/1000/60/60/24);// 自纪元起的天数
		byte[] cur = new byte[5];
		try {
			store = RecordStore.openRecordStore(baseUrl, true);
			int numRecords = store.getNumRecords();
			if (numRecords <= 0) {
				// Stored big-endian in bytes 0 to 3 of record 2, and isLocked reads it back as the
				// reference day; for example day 19000 gives 15999.
				int localNum = hours - 3000 - 1;
				// Item信息、对应【进入时间】、方案描述
				itemCosts = new byte[recordTable.length<<2];
				// Each item takes four bytes: offset 0 is copied and later tested by isLocked,
				// offset 1 is the lock value starting at 0, offset 2 is copied, and offset 3 is
				// the count that decrementRecord lowers.
				for (int i = 0; i < recordTable.length; i++) {
					itemCosts[(i<<2)] = recordTable[i][0];
					itemCosts[(i<<2) + 1] = 0;
					itemCosts[(i<<2) + 2] = recordTable[i][2];
					itemCosts[(i<<2) + 3] = recordTable[i][3];//数量
					
				}
				store.addRecord(itemCosts, 0, itemCosts.length);
				// 本机防篡改
				cur[4] = 0;
				cur[3] = (byte) localNum;
				cur[2] = (byte) (localNum >> 8);
				cur[1] = (byte) (localNum >> 16);
				cur[0] = (byte) (localNum >>> 24);
				store.addRecord(cur, 0, cur.length);
				
				//历史游戏快照时间
				timeStamp = "" + current;
				byte bTimeStr[] = timeStamp.getBytes();
				store.addRecord(bTimeStr, 0, bTimeStr.length);
				String timeStr2 = null;
				// 记录最后一次的时间
				current = currentMillis();
				timeStr2 = "" + current;
				byte today[] = timeStr2.getBytes();
				store.addRecord(today, 0, today.length);
				hours = (int)(current/1000/60/60/24);// 自纪元起的天数
				byte timeBytes[] = new byte[4];
				timeBytes[3] = (byte) hours;
				timeBytes[2] = (byte) (hours >> 8);
				timeBytes[1] = (byte) (hours >> 16);
				timeBytes[0] = (byte) (hours >>> 24);
				store.addRecord(timeBytes, 0, timeBytes.length);
				
				// 说明文字
				byte[] nums = new byte[2];
				// The count is kept in a single byte, and the else branch reads it back from
				// record 6.
				nums[0] = (byte) textTable.length;
				nums[1] = 0;
				store.addRecord(nums, 0, nums.length);
				
				// Text i goes to records 7+2i and 8+2i; for example i=1 uses records 9 and 10.
				for (int i=0;i<textTable.length;i++) {
					
					byte[] beforeName = textTable[i][0].getBytes();
					store.addRecord(beforeName, 0, beforeName.length);
					
					beforeName = textTable[i][1].getBytes();
					store.addRecord(beforeName, 0, beforeName.length);
				}
				
			} else {
				itemCosts = store.getRecord(1);
				
				// Only the counter byte changes below, so the stored day in bytes 0 to 3 is
				// written back unchanged.
				cur = store.getRecord(2);
				// 计数不超过 3000 时递增
				if (cur[4]<=3000){
					cur[4]++;
					store.setRecord(2, cur, 0, cur.length);
				}
				
				byte[] tArr = store.getRecord(3);//上次进入游戏时间
				timeStamp = new String(tArr);
				timeStamp = timeStamp.substring(0, tArr.length);
				
				int txtLen = (store.getRecord(6))[0];// 记录文件中说明文字的个数
				this.textTable = new String[txtLen][2];
				byte[] nArr = null;
				for (int i=0;i<textTable.length;i++) {
					nArr = store.getRecord(7+(i<<1));//item名字
					String itemName = "";
					itemName = new String(nArr);
					itemName = itemName.substring(0, nArr.length);
					this.textTable[i][0] = itemName;
					
					nArr = store.getRecord(7+(i<<1)+1);
					itemName = "";
					itemName = new String(nArr);
					itemName = itemName.substring(0, nArr.length);
					this.textTable[i][1] = itemName;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private long endTime;

	/**
	 * Item p2's state starts at offset p2*4. A zero flag byte means a time lock: the item stays
	 * locked while fewer days than the offset+1 byte have passed since the day in record 2, or
	 * always when that byte is -1. Otherwise any nonzero offset+1 byte locks it. Example: stored
	 * day 100, today 103, byte 5 gives 3 < 5, so the item is locked.
	 */
	public static boolean isLocked(int p2) {
		if(itemCosts[(p2<<2)] == 0) {
			RecordStore store = null;
			byte[] cur = null;
			try {
				store = RecordStore.openRecordStore(baseUrl, true);
				cur = store.getRecord(2);// 记录的天数
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Masking the top byte with 0x7f keeps the rebuilt day non-negative.
			int theInTime = ((cur[0] << 24) & 0x7f000000) + ((cur[1] << 16) &	0xff0000) + ((cur[2] << 8) & 0xff00) + (cur[3] & 0xff);

			if(itemCosts[(p2<<2) + 1] == -1) {// -1 表示一直锁定
				return true;
			}
			int curDay = (int)(currentMillis()/1000/60/60/24);// 自纪元起的天数
			if(curDay-theInTime < (int)itemCosts[(p2<<2) + 1]) {
				return true;
			}
			return false;
		}else {
			if(itemCosts[(p2<<2) + 1]!=0){
				return true;
			}
			return false;
		}
	}

	/**
	 * Lowers the item's count byte. When it reaches zero or below, offset 1 becomes -1 (permanent
	 * lock) if recordTable gives -1; otherwise the table value is added to it. Example: count 1,
	 * table value 3, lock 0 gives count 0 and lock 3. The whole array is then written back to
	 * record 1, so the change survives a restart.
	 */
	private void decrementRecord(int idx) {
		
		itemCosts[(idx<<2) + 3]--;
		
		if(itemCosts[(idx<<2) + 3] <= 0) {// 最后一条了，更改存活时间
			if(recordTable[idx][1] == -1) {
				itemCosts[(idx<<2) + 1] = (byte) recordTable[idx][1];
			}else {
				itemCosts[(idx<<2) + 1] += recordTable[idx][1];
			}
		}
		
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore(baseUrl, true);
			store.setRecord(1, itemCosts, 0, itemCosts.length);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private static int activeLevel;
	
	private static boolean isValidPair(String code, String value) {
		return true;
	}
	
	/**
	 * Walks the bytes from last to first, multiplying by 147 and XORing each sign-extended byte.
	 * The int overflow wraps silently. The checksum methods compare this result.
	 */
	private static final int hashString(String p1) {
		byte[] data = p1.getBytes();
		int hash = 147;
		try {
			int n = data.length-1;
			while(n>=0) {
				hash = (hash*147)^(data[n]);
				n--;
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}
	
	/**
	 * Always uses a cell size of 22 and records the backgroundLoaded flag for advancePhase.
	 */
	public final void startWipe(int p2, int p3, int p4, boolean p6) {
		initWipe(22,p2,p3,p4);
		backgroundLoaded = p6;
	}

	/**
	 * p2 is the cell size (0 becomes 22), p3 picks the pattern (1 columns, 2 rows, 3 grid, and 0
	 * or less picks at random), p4 is handed to fillRect, and a nonzero p5 reverses the wipe.
	 * Example: p2=22 with the grid pattern gives 220/22=10 rows and 176/22=8 columns.
	 */
	public final void initWipe(int p2, int p3, int p4, int p5) {
		if(p2 == 0 ) {
			p2 = 22;
		}
		elapsed = 0;
		totalLength = p2;
		animating = true;
		originX = p4;

		reverse = p5;

		direction = p3 - 1;
		if (direction < 0) {
			direction = Util.randomInt(0, 2);
		}

		switch (direction) {
			case 0 :
				rowCount = 1;
				colCount = (176/p2);
				cellWidth2 = p2; 
				cellHeight2 = 220;
				break;

			case 1 :
				rowCount = (220/p2);
				colCount = 1;
				cellWidth2 = 176;
				cellHeight2 = p2;
				break;

			case 2 :
				rowCount = (220/p2);
				colCount = (176/p2);
				cellWidth2 = p2;
				cellHeight2 = p2;
				break;
		}

	}

	/**
	 * Each call grows elapsed by 4, so a 22-pixel wipe finishes on the sixth call (24 >= 22). The
	 * loops run to <= count, so one extra row or column covers any remainder left by the integer
	 * division.
	 */
	private void updateWipe() {
		if (animating == false) {
			return;
		}

		elapsed += 4;

		switch (direction) {

			case 0 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						// Forward fills a strip that grows from the start of each cell; reverse
						// fills the shrinking rest of the cell after elapsed.
						if (reverse == 0) {

							fillRect(j*cellWidth2, k*cellHeight2, elapsed, cellHeight2, originX);

						} else {

							fillRect((j*cellWidth2) + elapsed, k*cellHeight2, (totalLength - elapsed), cellHeight2, originX);

						}

					}

				}

				break;

			case 1 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						if (reverse == 0) {

							fillRect(j*cellWidth2, k*cellHeight2, cellWidth2, elapsed, originX);

						} else {

							fillRect(j*cellWidth2, (k*cellHeight2) + elapsed, cellWidth2, (totalLength - elapsed), originX);

						}

					}

				}

				break;

			case 2 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						if (reverse == 0) {

							fillRect(j*cellWidth2, k*cellHeight2, elapsed, elapsed, originX);

						} else {

							fillRect((j*cellWidth2) + elapsed, (k*cellHeight2) + elapsed, (totalLength - elapsed), (totalLength - elapsed), originX);

						}

					}

				}

				break;

		}

		if (elapsed >= totalLength) {

			animating = false;
			// gameOver is cleared on finish unless keepTransition asks to hold it.
			if(!keepTransition)
			{
				gameOver = false;
			}

		}

		// Key presses made during the wipe are discarded.
		input.reset();

	}


	/**
	 * Advances the wipe one step. Only on the call where it finishes does it act on nextSubMode:
	 * 0, 6 and 7 set a fixed nextState; 1 flags messageBox and, when autoReturn is set, switches
	 * screens at once; 2 to 4 pass exit data to setPendingArgs, and only 4 passes true.
	 */
	private void advancePhase() {

		if (animating) {

			updateWipe();

			if (!animating) {

				switch (nextSubMode) {

					case 0 :
						nextState = 33;
						break;

					case 1 :

						backgroundLoaded = true;
						messageBox.flagC = true;
						messageBox.autoSkip = true;

						if (autoReturn) {

							backgroundLoaded = false;
							setScreen(nextState);

						}

						break;

					case 2 :
						setPendingArgs(false, new int[]{1001}, null);
						break;

					case 3 :
						setPendingArgs(false, messageBox.exits, messageBox.exitData);
						break;

					case 4 :
						setPendingArgs(true, messageBox.exits, messageBox.exitData);
						break;

					case 6 :
						nextState = 34;
						break;
					case 7:
						nextState = 42;
						break;
					default :
						break;

				}

			}

			input.reset();

		}

	}

	/**
	 * RC4 permutation; drawCount and exitCode keep its i and j indices between rc4Crypt calls.
	 */
	private final byte[] rc4State = new byte[256];

	private int drawCount;

	private int exitCode;

	/**
	 * RC4 key scheduling with the key bytes repeated cyclically. Signed bytes still give the right
	 * index because the sum is masked with 0xff. The stream indices are reset to zero.
	 */
	private void initKeyStream(byte[] key) {
		int k, n, x;
		// 设置用户密钥
		for (n = 0; n < 256; n++) {
			rc4State[n] = (byte) n;
		}

		x = 0;
		for (k = 0; k < 256; k++) {
			x = (x + rc4State[k] + key[k % key.length]) & 0xff;
			byte temp = rc4State[k];
			rc4State[k] = rc4State[x];
			rc4State[x] = temp;
		}

		drawCount = 0;
		exitCode = 0;
	}

	/**
	 * XORs len bytes with the continuing keystream, so the same call both encrypts and decrypts.
	 * Splitting one input across calls gives the same result as a single call.
	 */
	private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset,
			int len) {

		int x, y;
		byte z;

		x = drawCount;
		y = exitCode;

		for (int k = 0; k < len; k++) {
			x = (x + 1) & 0xff;
			y = (y + rc4State[x]) & 0xff;
			z = rc4State[x];
			rc4State[x] = rc4State[y];
			rc4State[y] = z;
			out[outOffset + k] = (byte) (in[inOffset + k] ^ rc4State[(rc4State[x] + rc4State[y]) & 0xff]);
		}

		drawCount = x;
		exitCode = y;

	}

	/**
	 * hashA to hashD and elapsedBase are the five SHA-1 chaining words; byteCount counts processed
	 * bits, 512 per block.
	 */
	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int elapsedBase;

	private long byteCount;

	private int bufferedCount;

	private byte[] blockBuffer;

	private int[] wordBuffer;

	/**
	 * The second assignment to elapsedBase supplies the fifth SHA-1 starting word. The buffers are
	 * allocated again because finishDigest drops them.
	 */
	private void resetDigest() {
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		elapsedBase = 0x00000000;
		byteCount = 0;
		bufferedCount = 0;
		elapsedBase = 0xc3d2e1f0;
		blockBuffer = new byte[0x40];
		wordBuffer = new int[80];
	}

	private static void writeIntBE(byte[] out, int offset, int val) {
		out[offset] = (byte) (val >>> 24);
		out[offset + 1] = (byte) (val >>> 16);
		out[offset + 2] = (byte) (val >>> 8);
		out[offset + 3] = (byte) val;
	}

	/**
	 * Reads 64 bytes as 16 big-endian words, expands them to 80 with a one-bit left rotation, then
	 * runs four 20-round stages. Adding (A<<5) and (A>>>27) equals a rotation because their bits
	 * never overlap. Subtracting 0x70e44324 and 0x359d3e2a equals adding 0x8f1bbcdc and 0xca62c1d6
	 * in 32-bit arithmetic.
	 */
	private void processBlock(byte[] in, int inOffset) {
		int[] x = wordBuffer;

		for (int k = 0; k < 16; k++) {
			x[k] = ((in[inOffset++] << 24) | ((in[inOffset++] & 0xff) << 16)
					| ((in[inOffset++] & 0xff) << 8) | (in[inOffset++] & 0xff));
		}

		for (int k = 16; k < 80; k++) {
			int temp = x[k - 3] ^ x[k - 8] ^ x[k - 14] ^ x[k - 16];
			x[k] = ((temp << 1) | (temp >>> 31));
		}

		int A = hashA;
		int B = hashB;
		int C = hashC;
		int D = hashD;
		int E = elapsedBase;
		int n = 0;

		for (; n < 20; n++) {
			int t = ((A << 5) | (A >>> 27)) + ((B & C) | ((~B) & D)) + E
					+ x[n] + 0x5a827999;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 40; n++) {
			int t = ((A << 5) | (A >>> 27)) + ((B ^ C) ^ D) + E + x[n]
					+ 0x6ed9eba1;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 60; n++) {
			int t = (A << 5) + (A >>> 27) + ((B & C) | (B & D) | (C & D))
					+ E + x[n] - (int) 0x70e44324;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 80; n++) {
			int t = (A << 5) + (A >>> 27) + ((B ^ C) ^ D) + E + x[n]
					- 0x359d3e2a;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		hashA += A;
		hashB += B;
		hashC += C;
		hashD += D;
		elapsedBase += E;
		byteCount += 512;
	}

	/**
	 * Appends 0x80, zero padding and the 64-bit message bit length. Example: 60 buffered bytes
	 * puts 0x80 at 60; since 61 > 56, that block is zero-filled and processed, and a second block
	 * holds the zeros and the length. Nulling the buffers makes a repeated call only rewrite the
	 * hash.
	 */
	private void finishDigest(byte[] out, int outOffset) {
		byte[] block = blockBuffer;

		if (block != null) {
			int n = bufferedCount;

			long bitLen = byteCount + (n << 3);
			block[n++] = (byte) 0x80;

			if (n > 0x38) {

				while (n < 0x40) {
					block[n++] = 0;
				}

				processBlock(block, 0);
				n = 0;
			}

			while (n < 0x38) {
				block[n++] = 0;
			}

			writeIntBE(block, 0x38, (int) (bitLen >> 32));
			writeIntBE(block, 0x3c, (int) (bitLen));
			processBlock(block, 0);
			blockBuffer = null;
			wordBuffer = null;
		}

		writeIntBE(out, outOffset, hashA);
		writeIntBE(out, outOffset + 4, hashB);
		writeIntBE(out, outOffset + 8, hashC);
		writeIntBE(out, outOffset + 12, hashD);
		writeIntBE(out, outOffset + 16, elapsedBase);
	}

	private final byte[] digestResult() {
		byte[] out = new byte[0x14];
		finishDigest(out, 0);
		return out;
	}

	/**
	 * Example: 60 bytes buffered and len 10 means 4 bytes complete and process the block, and the
	 * remaining 6 stay buffered. If the buffer cannot be filled, the input is only appended.
	 */
	private final void updateDigest(byte[] in, int inOffset, int len) {
		int bufFree;

		int remLen = len;
		int remOff = inOffset;

		// 先把上次遗留的数据填满
		if (bufferedCount > 0 && remLen >= (bufFree = 0x40 - bufferedCount)) {
			System.arraycopy(in, remOff, blockBuffer, bufferedCount, bufFree);
			processBlock(blockBuffer, 0);
			bufferedCount = 0;
			remOff += bufFree;
			remLen -= bufFree;
		}

		// 处理剩余的数据
		while (remLen >= 64) {
			processBlock(in, remOff);
			remOff += 0x40;
			remLen -= 0x40;
		}

		System.arraycopy(in, remOff, blockBuffer, bufferedCount, remLen);
		bufferedCount += remLen;
	}

	/**
	 * Returns null until activation, even when a screen is showing.
	 */
	public static Displayable currentDisplayable(){
		return Display.getDisplay(midlet).getCurrent() == null ? null :
			activeLevel < 1 ? null :
			Display.getDisplay(midlet).getCurrent();
	}
	
	private void incrementActive() {
		activeLevel++;
	}

	private static int readIntBE(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
				| ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	/**
	 * Byte 0 must equal magic, and bytes 1 to 7 are salted with the key to form the RC4 key. The
	 * decrypted rest holds a 4-byte length, a 4-byte -1 marker, the payload and a 20-byte SHA-1 of
	 * the header plus everything before it. Example: len 100 gives chunk 92, a hash over 72 bytes,
	 * the trailer at 72 to 91 and 64 payload bytes. 36 is the smallest layout: 8 header, 8 prefix
	 * and 20 hash bytes.
	 */
	private byte[] decryptResource(byte[] key, byte[] encrypted) {

		final int len = encrypted.length;
		if (len < 36 || encrypted[0] != magic) {
			throw new IllegalArgumentException();
		}

		// 取得随机密钥 randomKey = SHA-1(头部第 1~7 字节|key)
		resetDigest();
		updateDigest(encrypted, 1, 7);
		updateDigest(key, 0, key.length);
		byte[] randomKey = digestResult();

		byte[] chunk = new byte[len - 8];
		initKeyStream(randomKey); // 使用随机密钥
		rc4Crypt(encrypted, 8, chunk, 0, len - 8);

		// 计算头部与解密内容的 SHA1，并验证
		resetDigest();
		updateDigest(encrypted, 0, 8); // 头部 8 字节
		updateDigest(chunk, 0, len - 28);
		byte[] sha1 = digestResult();

		for (int k = 0; k < 0x14; k++) {
			if (sha1[k] != chunk[len - 28 + k])
				throw new IllegalArgumentException();
		}

		int resLen = readIntBE(chunk, 0);
		int check = readIntBE(chunk, 4);
		byte[] res = new byte[resLen];
		if (check != -1) {
			throw new IllegalArgumentException();
		}

		System.arraycopy(chunk, 8, res, 0, len - 36);

		return res; // 返回实际的资源内容

	}
	private byte magic = 2;

	/**
	 * The 16-byte key is the first 8 bytes of each of two transformed strings. Any failure returns
	 * null, which makes initResources destroy the midlet.
	 */
	private byte[] loadEncryptedData() {
		try {
			// 16 字节解密密钥
			byte[] seedKey = new byte[0x10];
			System.arraycopy(xorShiftChars("1ehc6dae").getBytes(), 0, seedKey, 0, 0x8);
			System.arraycopy(xorShiftChars("g56674d2").getBytes(), 0, seedKey, 8, 0x8);
			return decryptResource(seedKey, data);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Each character is lowered by one and XORed with its position.
	 */
	private String xorShiftChars(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char k = (char) 0;
		for (int n = 0; n < chars.length; n++) {
			chars[n] = (char) ((chars[n] - 1) ^ k++);
		}
		return new String(chars);
	}
	private void hook() {
	}

	/**
	 * Every 4 bytes at the front of the payload become one entry of encodedStrings as a decimal
	 * string, and the image is decoded from byte 80 to the end. The decrypted buffer is dropped
	 * afterwards, and any failure ends the midlet.
	 */
	private void initResources() {
		try {
			data = loadEncryptedData();
			int off = 0;
			for (int n = 0; n < encodedStrings.length; n++) {
				// 从Big Endian取出整数
				encodedStrings[n] = ""
						+ (((data[off] & 0xff) << 24)
								| ((data[off + 1] & 0xff) << 16)
								| ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff));
				off += 4;
			}

			logoImage = Image.createImage(data, 80, data.length - 80); // 跳过前 80 字节

			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}

		} catch (Exception ex) {
			data = null;
			midlet.notifyDestroyed();
		}

	}

	/**
	 * Draws the text in black offset one pixel up, left, right and down, then in white on top,
	 * which gives a black outline.
	 */
	private static final void DrawEffect(Graphics g,String str,int x,int y){
		g.setColor(0x000000);
		g.drawString(str,x,y-1,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x-1,y,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x+1,y,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x+0,y+1,Graphics.LEFT|Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(str,x+0,y+0,Graphics.LEFT|Graphics.TOP);

	}
	public void startGame() throws Exception {
		((MainMidlet)midlet).initGame();
		((MainMidlet)midlet).restoreGame();
	}

	private int bufferLength;

	private Image logoImage;

	/**
	 * initResources fills encodedStrings here, so the checksum methods depend on the constructor
	 * having run.
	 */
	public Game(MIDlet midlet) {

		bufferLength = 64;
		endTime = 2048;
		elapsedMillis = 0;
		Game.midlet = midlet;
		initResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * True when hashing entry 15 minus elapsedMillis does not match the stored value;
	 * checkChecksumA and verifyChecksumA do the same with entry 7.
	 */
	public static boolean checkChecksumB() {
		return expectedChecksumB != (hashString(encodedStrings[13+2]) - elapsedMillis);
	}

	public static boolean checkChecksumA() {
		return expectedChecksumA != (hashString(encodedStrings[5+2]) - elapsedMillis);
	}

	public static boolean verifyChecksumA() {
		return expectedChecksumA != (hashString(encodedStrings[5+2]) - elapsedMillis);
	}
	public static long currentMillis() {
		if (activeLevel < 1) {
			// 这个调用没有通过激活时间检测
			return 0;
		}
		return System.currentTimeMillis();
	}

	/**
	 * Returns null before activation. Without a class, the path is made absolute and resolved
	 * through String's class.
	 */
	public static InputStream openResource(Class clazz, String resPath){
		if (activeLevel < 1) {
			// 这个调用没有通过激活时间检测
			return null;
		}
		if(clazz!=null){
			return clazz.getResourceAsStream(resPath);
		}else{
			if(!resPath.startsWith("/")){
				resPath="/"+resPath;
			}
			return "".getClass().getResourceAsStream(resPath);
		}
	}
	private static long expectedChecksumB = 19546;
	private static byte[] itemCosts;
	private static byte[] data;
	private String timeStamp;
	private byte[][] recordTable;
	private String[][] textTable;
	private static long elapsedMillis;
	private static long expectedChecksumA = -531976851;
	private static String[] encodedStrings;
}
