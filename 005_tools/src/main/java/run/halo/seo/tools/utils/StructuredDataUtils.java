/*
 * Builds the publisher, author and image objects for structured data from the plugin's SEO setting
 * and the site and owner JSON nodes. Logos, avatars, permalinks and images go through the given
 * ExternalLinkProcessor. Each builder tolerates missing input: the author and image builders
 * return null, while the publisher builder always returns an object.
 */
package run.halo.seo.tools.utils;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.model.StructuredData;

public class StructuredDataUtils {

    private StructuredDataUtils() {
    }

    /**
     * Fills each field from the setting first, then from the site, and finally defaults the
     * type to "Organization". Only logos pass through the link processor; URLs are used as given.
     */
    public static StructuredData.Publisher createPublisher(JsonNode site,
        SeoSetting.StructuredDataSetting setting,
        ExternalLinkProcessor linkProcessor) {
        var publisher = new StructuredData.Publisher();

        // Setting values take precedence; a blank value is skipped so the site fallback below can
        // fill that field.
        if (setting != null && setting.getPublisher() != null) {
            var publisherSetting = setting.getPublisher();

            if (StringUtils.isNotBlank(publisherSetting.getType())) {
                publisher.setType(publisherSetting.getType());
            }
            if (StringUtils.isNotBlank(publisherSetting.getName())) {
                publisher.setName(publisherSetting.getName());
            }
            if (StringUtils.isNotBlank(publisherSetting.getUrl())) {
                publisher.setUrl(publisherSetting.getUrl());
            }
            if (StringUtils.isNotBlank(publisherSetting.getLogoUrl())) {
                var logo = new StructuredData.ImageObject()
                    .setUrl(linkProcessor.processLink(publisherSetting.getLogoUrl()));
                publisher.setLogo(logo);
            }
        }

        if (site != null) {
            if (StringUtils.isBlank(publisher.getName())) {
                // JsonNode.at returns a missing node for an absent path, and its asText is an
                // empty string, so the name can end up empty when the site has no title.
                publisher.setName(site.at("/title").asText());
            }
            if (StringUtils.isBlank(publisher.getUrl())) {
                var siteUrl = site.at("/url").asText();
                if (StringUtils.isNotBlank(siteUrl)) {
                    publisher.setUrl(siteUrl);
                }
            }
            // A site logo is used only when the setting supplied none.
            if (publisher.getLogo() == null) {
                var siteLogo = site.at("/logo").asText();
                if (StringUtils.isNotBlank(siteLogo)) {
                    var logo = new StructuredData.ImageObject()
                        .setUrl(linkProcessor.processLink(siteLogo));
                    publisher.setLogo(logo);
                }
            }
        }

        // Reached even when both site and setting are null, so the type is never blank.
        if (StringUtils.isBlank(publisher.getType())) {
            publisher.setType("Organization");
        }

        return publisher;
    }

    public static StructuredData.Author createAuthor(JsonNode ownerNode,
        SeoSetting.StructuredDataSetting setting,
        ExternalLinkProcessor linkProcessor) {
        // Returns null when there is no owner or the display name is blank, so callers must handle
        // a missing author.
        if (ownerNode == null) {
            return null;
        }

        var ownerDisplayName = ownerNode.at("/displayName").asText();
        var ownerPermalink = ownerNode.at("/permalink").asText();
        var ownerAvatar = ownerNode.at("/avatar").asText();

        if (StringUtils.isBlank(ownerDisplayName)) {
            return null;
        }

        var author = new StructuredData.Author()
            .setType("Person")
            .setName(ownerDisplayName);

        // Permalink and avatar are optional, and each goes through the link processor only when
        // present.
        if (StringUtils.isNotBlank(ownerPermalink)) {
            author.setUrl(linkProcessor.processLink(ownerPermalink));
        }
        if (StringUtils.isNotBlank(ownerAvatar)) {
            var image = new StructuredData.ImageObject()
                .setUrl(linkProcessor.processLink(ownerAvatar));
            author.setImage(image);
        }

        return author;
    }

    public static StructuredData.ImageObject createImageObject(String imageUrl,
        ExternalLinkProcessor linkProcessor) {
        // The size is always reported as 1200 by 630, whatever the real image dimensions.
        if (StringUtils.isBlank(imageUrl)) {
            return null;
        }

        return new StructuredData.ImageObject()
            .setUrl(linkProcessor.processLink(imageUrl))
            .setWidth(1200)
            .setHeight(630);
    }

}
