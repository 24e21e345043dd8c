package com.amazon.system.drawing;

public class ThemesTool {

    public static final int COLOR_SCHEME_0 = 0;
    public static final int COLOR_SCHEME_1 = 1;
    public static final int COLOR_SCHEME_2 = 2;
    public static final int COLOR_SCHEME_3 = 3;
    public static final int COLOR_SCHEME_4 = 4;
    public static final int COLOR_SCHEME_5 = 5;
    public static final int COLOR_SCHEME_6 = 6;

    // each scheme holds four colors, in the order matched by findColorScheme
    private static int[][] COLOR_SCHEMES = {
        {     (0),         (255),       (16777215),  (16776960)}, // 0x000000,  0x0000FF,    0xFFFFFF,    0xFFFF00
        {     (16777215),  (16776960),  (0),         (255)},        // 0xFFFFFF,  0xFFFF00,    0x000000,    0x0000FF
        {     (16776960),  (16711680),  (0),         (11141120)},   // 0xFFFF00,  0xFF0000,    0x000000,    0xAA0000
        {     (255),       (16711680),  (9764863),   (16749716)},   // 0x0000FF,  0xFF0000,    0x94FFFF,    0xFF9494
        {     (16777215),  (16776960),  (5614080),   (32000)},      // 0xFFFFFF,  0xFFFF00,    0x55AA00,    0x007D00
        {     (255),       (11141247),  (15859604),   (65535)},      // 0x0000FF,  0xAA007F,    0xF1FF94,    0x00FFFF
    };

    public static int[] getColorScheme(int schemeID) {
        // Returns the table row itself, not a copy, so writing to it changes later lookups. An id
        // outside the table throws ArrayIndexOutOfBoundsException.
        return COLOR_SCHEMES[schemeID];
    }

    public static int findColorScheme(int BCKColor, int FGColor, int CBKColor, int COMColor) {
        // All four colours must match exactly in table order, and the table holds 24-bit RGB
        // values with no alpha bits. The first match is returned, or -1 if none.
        for(int i = 0; i < COLOR_SCHEMES.length; i++) {
            //all associated colors are the same
            if(BCKColor == COLOR_SCHEMES[i][0] && FGColor == COLOR_SCHEMES[i][1] &&
                    CBKColor == COLOR_SCHEMES[i][2] && COMColor == COLOR_SCHEMES[i][3]) {
                return i;
            }
        }
        return -1;
    }

}
