// Stand-in for the AI Foundation plugin's API: who wrote a UI message.
package run.halo.aifoundation.ui;

public enum UIMessageRole {
    USER,
    ASSISTANT
}
