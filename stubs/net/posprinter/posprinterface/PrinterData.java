// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.posprinterface;

import java.util.List;

/**
 * Gives the bytes to send, read when the write task runs.
 */
public interface PrinterData {
    List<byte[]> getData();
}
