// Stand-in for the AI Foundation plugin's API: the model side of a cancellation signal.
package run.halo.aifoundation.control;

@FunctionalInterface
public interface CancellationToken {

    boolean isCancellationRequested();
}
