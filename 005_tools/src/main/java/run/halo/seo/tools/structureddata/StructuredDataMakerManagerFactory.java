package run.halo.seo.tools.structureddata;

/**
 * Factory for {@link StructuredDataMakerManager}.
 */
public interface StructuredDataMakerManagerFactory {

    /**
     * Returns a manager through which makers are registered and found.
     */
    StructuredDataMakerManager createManager();
}
