// Stand-in for Nitrite's support module (org.dizitart:nitrite-support, not served here): imports
// a Nitrite JSON export into the database that the options open. The export is read as
// {"collections": [{"name": "...", "documents": [{"field": value, ...}, ...]}, ...]}; "_id" keeps
// the document's id, other "_"-prefixed bookkeeping fields are left to the database.
package org.dizitart.no2.support.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.dizitart.no2.collection.Document;
import org.dizitart.no2.collection.NitriteId;

public final class Importer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ImportOptions options;

    private Importer(ImportOptions options) {
        this.options = options;
    }

    public static Importer withOptions(ImportOptions options) {
        return new Importer(options);
    }

    public void importFrom(File file) throws IOException {
        JsonNode root = MAPPER.readTree(file);
        JsonNode collections = root == null ? null : root.get("collections");
        if (collections == null || !collections.isArray()) {
            throw new IOException("Not a Nitrite JSON export: " + file);
        }
        try (var database = options.getNitriteFactory().get()) {
            for (JsonNode collection : collections) {
                var target = database.getCollection(collection.path("name").asText());
                for (JsonNode node : collection.path("documents")) {
                    Map<String, Object> fields = MAPPER.convertValue(node, Map.class);
                    var document = Document.createDocument();
                    fields.forEach((key, value) -> {
                        if ("_id".equals(key) && value != null) {
                            document.put(key, NitriteId.createId(value.toString()));
                        } else if (!key.startsWith("_")) {
                            document.put(key, value);
                        }
                    });
                    target.insert(document);
                }
            }
            database.commit();
        }
    }
}
