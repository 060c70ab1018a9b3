/*
 * Record of two shop flags, both marked required in the OpenAPI schema.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

public record ShopInfo(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    boolean enabled,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    boolean subscriptionMenuEnabled
) {}
