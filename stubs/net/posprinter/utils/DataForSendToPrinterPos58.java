// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.utils;

/**
 * ESC/POS commands.
 */
public class DataForSendToPrinterPos58 {
    /**
     * ESC @
     */
    public static byte[] initializePrinter() {
        return new byte[]{0x1b, 0x40};
    }

    /**
     * LF
     */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0a};
    }
}
