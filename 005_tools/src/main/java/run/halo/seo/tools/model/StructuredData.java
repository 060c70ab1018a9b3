/*
 * Holds one schema.org item and its nested publisher, author and image objects, filled through
 * chained setters and written by Jackson. The context and ImageObject type are final, so they are
 * always written; NON_EMPTY drops nulls, empty strings and empty lists, so an item without
 * keywords has no keywords field.
 */
package run.halo.seo.tools.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A schema.org item, written out as JSON-LD. Empty values are left out.
 */
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@type"})
public class StructuredData {

    // Final, so Lombok makes only a getter; the property order writes it first, then @type.
    @JsonProperty("@context")
    private final String context = "https://schema.org";

    @JsonProperty("@type")
    private String type;
    private String name;
    private String headline;
    private String description;
    private String url;
    private String mainEntityOfPage;
    private String datePublished;
    private String dateModified;
    private Publisher publisher;
    private Author author;
    private ImageObject image;
    // Starts empty, so addKeyword never meets null; duplicates are kept.
    private List<String> keywords = new ArrayList<>();

    public StructuredData addKeyword(String keyword) {
        keywords.add(keyword);
        return this;
    }

    // Has no chained accessors, so its setters return void, unlike those of StructuredData, Author
    // and ImageObject.
    @Data
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonPropertyOrder({"@type"})
    public static class Publisher {
        @JsonProperty("@type")
        private String type;
        private String name;
        private String url;
        private ImageObject logo;
    }

    @Data
    @Accessors(chain = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonPropertyOrder({"@type"})
    public static class Author {
        @JsonProperty("@type")
        private String type;
        private String name;
        private String url;
        private ImageObject image;
    }

    @Data
    @Accessors(chain = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonPropertyOrder({"@type"})
    public static class ImageObject {
        // Fixed; only a getter exists.
        @JsonProperty("@type")
        private final String type = "ImageObject";
        private String url;
        private Integer width;
        private Integer height;
    }
}
