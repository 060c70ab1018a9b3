// Stand-in for the AI Foundation plugin's API: the owner side of a cancellation signal.
package run.halo.aifoundation.control;

public class CancellationSource {

    private volatile boolean cancelled;

    public CancellationToken token() {
        return () -> cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
