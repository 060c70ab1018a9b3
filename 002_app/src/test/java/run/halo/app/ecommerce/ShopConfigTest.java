/*
 * Tests that the shop settings and shop-info endpoints read the "shop" entry of the "system"
 * ConfigMap. It first checks the values returned with no saved settings, then changes that entry
 * and reads both endpoints again. At the end the entry is reset to an empty object.
 */
package run.halo.app.ecommerce;

import org.junit.jupiter.api.Test;

import run.halo.app.AppTestSupport;

class ShopConfigTest extends AppTestSupport {

    static final String API = "/apis/uc.api.ecommerce.halo.run/v1alpha1/ecommerceconfigs/";

    @Test
    void servesShopSettingsAndInfoFromTheShopGroup() {
        // Before anything is written, both flags come back true.
        http("user").get().uri(API + "shop-info").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.enabled").isEqualTo(true)
            .jsonPath("$.subscriptionMenuEnabled").isEqualTo(true);

        // Only some fields are written; guestCheckoutEnabled is left out.
        putConfig("system", "shop", """
            {"enabled":false,"subscriptionMenuEnabled":false,"inquiryRedirectUrl":"/contact",
             "contacts":[{"label":"Mail","type":"LINK","linkUrl":"mailto:shop@localhost"}]}""");
        // The omitted guestCheckoutEnabled comes back false, while written fields such as the
        // contact entry and redirect URL are returned as stored.
        http("user").get().uri(API + "shop").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.contacts[0].label").isEqualTo("Mail")
            .jsonPath("$.contacts[0].type").isEqualTo("LINK")
            .jsonPath("$.inquiryRedirectUrl").isEqualTo("/contact")
            .jsonPath("$.guestCheckoutEnabled").isEqualTo(false)
            .jsonPath("$.subscriptionMenuEnabled").isEqualTo(false);
        http("user").get().uri(API + "shop-info").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.enabled").isEqualTo(false)
            .jsonPath("$.subscriptionMenuEnabled").isEqualTo(false);
        // An empty object puts back the defaults, so later tests in the shared application see
        // both flags true again.
        putConfig("system", "shop", "{}");
    }
}
