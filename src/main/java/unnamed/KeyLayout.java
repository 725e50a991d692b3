/*
 * Holds two per-key tables in key order 1–9, *, 0, #, as the row comments show. install copies key
 * codes, flags, a timeout and both tables into the KeyMapper statics. cycleKeyState steps a mode
 * value using the key codes that install assigns.
 */
package unnamed;

/**
Maps key codes to user interface functions.
*/

public final class KeyLayout extends KeyMapper {
	public static int[][] multiTapChars = new int[][]{
		new int[]{ '.', ',', '-', '?', '!', '@', ':', ';', '/', '(', ')', '=', '<', '>', '$', '%', '&', '_', '\\', '\'', '\"', '1' }, // 1
		new int[]{ 'a', 'b', 'c', '2' }, // 2
		new int[]{ 'd', 'e', 'f', '3' }, // 3
		new int[]{ 'g', 'h', 'i', '4' },  // 4
		new int[]{ 'j', 'k', 'l', '5' },  // 5
		new int[]{ 'm', 'n', 'o', '6' },  // 6
		new int[]{ 'p', 'q', 'r', 's', '7' }, // 7
		new int[]{ 't', 'u', 'v', '8' },  // 8
		new int[]{ 'w', 'x', 'y', 'z', '9' }, // 9

		new int[]{ -10000 }, // *
		new int[]{ ' ', '0' }, // 0
		new int[]{ -10000 }  // #
	};

	public static int[][] keyDigits = new int[][]{
		new int[]{ '1' },  // 1
		new int[]{ '2' },  // 2
		new int[]{ '3' }, // 3
		new int[]{ '4' },  // 4
		new int[]{ '5' },  // 5
		new int[]{ '6' },  // 6
		new int[]{ '7' }, // 7
		new int[]{ '8' },  // 8
		new int[]{ '9' }, // 9
		new int[]{ '*', '+' },  //*
		new int[]{ '0' },  // 0
		new int[]{ '#' } // #
	};

	/**
	 * Both keyStar and keyPound are set to 312, so the two branches of cycleKeyState are told
	 * apart only by the source argument.
	 */
	public static void install() {
		keyStar = 312;
		keyExtra1 = 501;
		keyPound = 312;
		keyExtra2 = 502;
		keyMenuLeft = -6;
		keyMenuRight = -7;
		keyBackspace = -8;
		keyVolumeUp = -10000;
		keyVolumeDown = -10000;
		touchMode = true;
		soundOn = true;
		idleTimeoutMs = 800L;
		numericKeys = keyDigits;
		multiTapKeys = multiTapChars;
	}
	
	public static int cycleKeyState(int mode, int key, int source) {
		// Star with source keyExtra1 steps the mode 0→1→2→0, but never out of mode 3. Pound with
		// source keyExtra2 turns mode 3 into 1 and any other mode into 3, so mode 2 becomes 3.
		// Other inputs return the mode unchanged.
		if (key == keyStar && source == keyExtra1 && (mode != 3)) {
		    mode = (mode + 1) % 3;
		    return mode;
		} else if (key == keyPound && source == keyExtra2) {
		    if (mode == 3) {
		        mode = 1;
		    } else {
		        mode = 3;
		    }
		    return mode;
		}
		return mode;
	}
}
