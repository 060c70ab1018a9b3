// Stand-in for the AI Foundation plugin's API: the structured output a request asks for.
package run.halo.aifoundation.schema;

public record OutputSpec(Class<?> type) {

    public static OutputSpec object(Class<?> type) {
        return new OutputSpec(type);
    }
}
