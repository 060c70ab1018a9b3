/*
 * Previous and next links around a document, either of which may be null.
 */
package run.halo.doc.model;

public record LinkNavigation(
    Link previous,
    Link next
) {
    /**
     * Getter-style names let templates read hasPrevious and hasNext.
     */
    public boolean getHasPrevious() {
        return this.previous != null;
    }

    public boolean getHasNext() {
        return this.next != null;
    }
}
