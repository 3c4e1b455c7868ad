// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.posprinterface;

/**
 * The outcome of one printer task, reported from the printer worker thread.
 */
public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
