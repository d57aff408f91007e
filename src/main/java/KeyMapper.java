import javax.microedition.lcdui.Canvas;

/**
 * Turns device key codes into the game's keys: 0..9 for the digits, 2/4/6/8 for the arrows, 5
 * for fire, 10 for the left soft key, 11 for the right soft key and -1 for anything else.
 */
public class KeyMapper {

    public static int mapKey(int code) {
        // KEY_NUM0..KEY_NUM9 are the consecutive codes of '0'..'9', so the difference is the
        // digit.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return code - Canvas.KEY_NUM0;
        }
        switch (code) {
            // The negative codes are folded onto the keypad layout, so arrows act like 2/4/6/8 and
            // fire like 5.
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 11;
            default:
                return -1;
        }
    }
}
