// Stand-in for the AI Foundation plugin's API: why a step or generation ended.
package run.halo.aifoundation.chat;

public enum FinishReason {
    STOP,
    LENGTH,
    TOOL_CALLS
}
