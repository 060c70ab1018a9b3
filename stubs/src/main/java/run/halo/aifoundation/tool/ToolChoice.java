// Stand-in for the AI Foundation plugin's API: whether and which tools a model may call.
package run.halo.aifoundation.tool;

public record ToolChoice(String mode) {

    public static ToolChoice auto() {
        return new ToolChoice("auto");
    }
}
