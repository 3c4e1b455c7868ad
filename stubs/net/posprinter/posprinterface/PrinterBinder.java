// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.posprinterface;

/**
 * Network printers by address ("host" on the raw printing port 9100, or "host:port"). Every call is
 * a task run after the ones made before it, on one worker thread, which reports to the callback.
 * connectNetPort opens a new connection, closing the one the address had.
 */
public interface PrinterBinder {
    void connectNetPort(String address, TaskCallback callback);

    void writeDataByYouself(String address, TaskCallback callback, PrinterData data);

    void disconnectAll(TaskCallback callback);
}
