/*
 * Maps key codes and game actions to engine action codes and names, and resolves multi-tap text
 * entry. For text entry, a keypad action minus 301 picks a row of character codes and the tap
 * count picks a code within it. The ranges group the codes: 101-199 menu, 201-205 the Mouse_
 * names, 301-312 keypad, 601-603 special keys. The public statics are global settings, read
 * through the getters.
 */
package unnamed;

public class KeyMapper {

    public static int keyStar = 310;
    public static int keyExtra1 = 501;
    public static int keyPound = 312;
    public static int keyExtra2 = 502;
    /**
     * These are checked before the fixed codes in mapKeyToAction, so a configured value wins;
     * setting keyBackspace to 48 would make that key backspace instead of AK_0.
     */
    public static int keyMenuLeft = -6, keyMenuRight = -7;
    public static int keyBackspace = -8;
    public static int keyVolumeUp = -10, keyVolumeDown = -11;
    public static boolean touchMode = false;

    public static boolean soundOn = true;

    public static long idleTimeoutMs = 800L;
    /**
     * Row index is the action minus 301: rows 0 to 8 for AK_1 to AK_9, row 9 for KEY_STAR (310),
     * row 10 for AK_0 (311), row 11 for KEY_POUND (312).
     */
    public static int multiTapKeys[][] = {
            {46, 44, 45, 63, 33, 64, 58, 59, 47, 40, 41, 49},
            {97, 98, 99, 50}, {100, 101, 102, 51}, {103, 104, 105, 52},
            {106, 107, 108, 53}, {109, 110, 111, 54}, {112, 113, 114, 115, 55},
            {116, 117, 118, 56}, {119, 120, 121, 122, 57}, {42}, {43, 48},
            {35, 32}
    };
    /**
     * Same row order as multiTapKeys, one digit per key, used when mode is 3.
     */
    public static int numericKeys[][] = {
            {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57},
            {42}, {48, 43}, {35}
    };
    public static boolean debugMode = false;

    public static boolean pausedFlag = false;

    public static boolean vibrateOn = true;

    /**
     * Returns a character code, or ACTION_NONE when the key has no row, for example 313, which
     * passes isNumericKey but indexes past row 11.
     */
    public static int getMultiTapChar(int mode, int key, int tapTimes) {
        int[] row = null;
        if (mode == 3) {
            row = (isNumericKey(key) && key - 301 < numericKeys.length) ? numericKeys[key - 301] : null;
        } else {
            row = (isNumericKey(key) && key - 301 < multiTapKeys.length) ? multiTapKeys[key - 301] : null;
        }

        if (row == null) {
            return ACTION_NONE;
        }
        // wrap a non-positive tap count into the key's character range
        int mod = 0;
        for (int len = row.length; tapTimes - 1 + mod < 0; mod += len) {
        }
        // Example: AK_2 outside mode 3 uses a 4-entry row; tapTimes 5 gives (5 - 1) % 4 = 0, the
        // first entry, and tapTimes 0 gives (0 - 1 + 4) % 4 = 3, the last.
        return row[(tapTimes - 1 + mod) % row.length];
    }
    /**
     * Lies outside every range test, so isMenuAction, isMouseEnter and isNumericKey are all false
     * for it.
     */
    public static final int ACTION_NONE = -10000;
    public static final int KEY_STAR = 310;
    public static final int KEY_POUND = 312;
    public static final int AK_0 = 311;
    public static final int AK_1 = 301;
    public static final int AK_2 = 302;
    public static final int AK_3 = 303;
    public static final int AK_4 = 304;
    public static final int AK_5 = 305;
    public static final int AK_6 = 306;
    public static final int AK_7 = 307;
    public static final int AK_8 = 308;
    public static final int AK_9 = 309;
    public static final int ACTION_MENU_LEFT = 101;
    public static final int ACTION_MENU_RIGHT = 102;

    public static final int ACTION_BACKSPACE = 601;
    public static final int ACTION_VOLUME_UP = 602;
    public static final int ACTION_VOLUME_DOWN = 603;

    public static int mapKeyToAction(int keyCode, int event) {

        if (keyCode == keyMenuLeft) {
            return ACTION_MENU_LEFT;
        }
        if (keyCode == keyMenuRight) {
            return ACTION_MENU_RIGHT;
        } else if (keyCode == keyBackspace) {
            return ACTION_BACKSPACE;
        } else if (keyCode == keyVolumeDown) {
            return ACTION_VOLUME_DOWN;
        } else if (keyCode == keyVolumeUp) {
            return ACTION_VOLUME_UP;
        }

        // AK_0 is 311, after KEY_STAR, so zero does not sit below AK_1 in numeric order.
        switch (keyCode) {
            case 42:
                return KEY_STAR;
            case 35:
                return KEY_POUND;
            case 48:
                return AK_0;
            case 49:
                return AK_1;
            case 50:
                return AK_2;
            case 51:
                return AK_3;
            case 52:
                return AK_4;
            case 53:
                return AK_5;
            case 54:
                return AK_6;
            case 55:
                return AK_7;
            case 56:
                return AK_8;
            case 57:
                return AK_9;
        }


        // The game action is consulted only when no key code matched: 1 gives Mouse_Up, 8
        // Mouse_Enter, 2 Mouse_Left, 5 Mouse_Right and 6 Mouse_Down.
        switch (event) {
            case 1:
                return 203;

            case 8:
                return 205;
            case 2:
                return 201;
            case 5:
                return 202;
            case 6:
                return 204;
        }

        return ACTION_NONE;

    }

    /**
     * Returns null for any code not listed, such as 206.
     */
    public static String getActionName(int action) {
        switch (action) {
            case ACTION_MENU_LEFT:
                return "Menu_Left";
            case ACTION_MENU_RIGHT:
                return "Menu_Right";
            case 201:
                return "Mouse_Left";
            case 202:
                return "Mouse_Right";
            case 203:
                return "Mouse_Up";
            case 204:
                return "Mouse_Down";
            case 205:
                return "Mouse_Enter";

           case KEY_STAR:
                return "Key_Star";
            case KEY_POUND:
                return "Key_Pound";
            case AK_0:
                return "Key_0";
            case AK_1:
                return "Key_1";
            case AK_2:
                return "Key_2";
            case AK_3:
                return "Key_3";
            case AK_4:
                return "Key_4";
            case AK_5:
                return "Key_5";
            case AK_6:
                return "Key_6";
            case AK_7:
                return "Key_7";
            case AK_8:
                return "Key_8";
            case AK_9:
                return "Key_9";
            case ACTION_NONE:
                return "Key_None";
            case ACTION_BACKSPACE:
                return "Backspace";
            case ACTION_VOLUME_UP:
                return "Volume_Up";
            case ACTION_VOLUME_DOWN:
                return "Volume_Down";
        }
        return null;
    }

    public static final boolean isMenuAction(int key) {
        if (key > 100 && key < 200) {
            return true;
        }
        return false;
    }

    public static final boolean isMouseEnter(int key) {
        if (key == 205) {
            return true;
        }
        return false;
    }

    public static final boolean isNumericKey(int key) {
        // Covers 301-499: the keypad 301-312 with star and pound, and codes past 312, which have
        // no rows in the tap tables beyond index 11.
        if (key > 300 && key < 500) {
            return true;
        }
        return false;
    }

    public static final boolean isTouchMode() {
        return touchMode;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static final long getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final boolean isDebugMode() {
        return debugMode;
    }

    public static final boolean isPaused() {
        return pausedFlag;
    }
}
