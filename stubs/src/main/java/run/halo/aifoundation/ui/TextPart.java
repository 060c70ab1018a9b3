// Stand-in for the AI Foundation plugin's API: a text part of a UI message.
package run.halo.aifoundation.ui;

public record TextPart(String type, String text) {
}
