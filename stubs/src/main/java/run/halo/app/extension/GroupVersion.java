// Stand-in for the host's API group and version pair; the core group is empty.
package run.halo.app.extension;

import org.springframework.util.StringUtils;

public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        if (!StringUtils.hasText(apiVersion)) {
            throw new IllegalArgumentException("API version must not be blank");
        }
        int slash = apiVersion.indexOf('/');
        return slash < 0 ? new GroupVersion("", apiVersion)
            : new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }

    @Override
    public String toString() {
        return StringUtils.hasText(group) ? group + "/" + version : version;
    }
}
