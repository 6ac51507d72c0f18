package com.elravex.bet.appbetx.impressora;

/**
 * ESC/POS commands sent to the thermal printer.
 */
public class PrinterCommands {
    public static final byte[] FEED_LINE = {0x0A};
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    /** ESC r 0: first (black) colour. */
    public static final byte[] ESC_FONT_COLOR_DEFAULT = {0x1B, 0x72, 0x00};
    /** FS ! 0: default mode for the double-byte characters. */
    public static final byte[] FS_FONT_ALIGN = {0x1C, 0x21, 0x00};
    /** ESC E 0: bold off. */
    public static final byte[] ESC_CANCEL_BOLD = {0x1B, 0x45, 0x00};
}
