// Stand-in for the host's blocking setting reader.
package run.halo.app.plugin;

import com.fasterxml.jackson.databind.JsonNode;

public interface SettingFetcher {

    /**
     * The group as a JSON tree, or an empty object when the group is not set.
     */
    JsonNode get(String group);
}
