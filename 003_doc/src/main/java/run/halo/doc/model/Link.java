/*
 * Immutable pair of a display title and its link target.
 */
package run.halo.doc.model;

public record Link(String title, String link) {

}
