// Stand-in for the host's link processor: makes a site-relative link absolute.
package run.halo.app.infra;

public interface ExternalLinkProcessor {

    String processLink(String link);
}
