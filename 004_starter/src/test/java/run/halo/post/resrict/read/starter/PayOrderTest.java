/*
 * Exercises pay orders end to end through the UC, console and anonymous routes. It covers creating
 * and reusing orders for posts and single pages, refusals, the per-user rate limit, listing
 * providers, and starting payments with each provider. It also checks provider notifies, which
 * either mark orders paid or are refused. ProviderPayments plays the provider side by submitting
 * auto-post pages and sending notifies. A before-each step resets the limiters that the tests
 * would otherwise share.
 */
package run.halo.post.resrict.read.starter;

import static org.assertj.core.api.Assertions.assertThat;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.MetadataUtil;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;

class PayOrderTest extends StarterTestSupport {

    /**
     * Removes the per-user limiters so that the ten orders used by the limit test do not carry
     * over; the registry comes from the plugin's own context.
     */
    @BeforeEach
    void freshLimitsAndProviders() {
        var limiters = pluginManager.getPluginContext(PLUGIN).getBean(RateLimiterRegistry.class);
        List.of("user", "admin").forEach(user -> limiters.remove("post-pay-record-" + user));
        providers();
    }

    /**
     * Reads the stored record directly, without going through the endpoints.
     */
    PayOrderRecord record(String name) {
        return client.fetch(PayOrderRecord.class, name).block();
    }

    /**
     * provider is pasted into the path, so it may carry a query string such as
     * easypay?payType=wechat.
     */
    PayOrderResponse payment(String order, String provider, String userAgent) {
        return as("user").get().uri(UC + "/payorderrecords/" + order + "/payment/" + provider)
            .header("User-Agent", userAgent).exchange().expectStatus().isOk()
            .expectBody(PayOrderResponse.class).returnResult().getResponseBody();
    }

    @Test
    void createsRefreshesAndGetsPayOrdersForPostsAndSinglePages() {
        post("uc-post", Map.of("restrict_type", "pay", "amount", "100"));
        var name = order("user", "Post", "uc-post");
        as("user").get().uri(UC + "/payorderrecords/" + name).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.spec.owner").isEqualTo("user")
            .jsonPath("$.spec.amount").isEqualTo(100)
            .jsonPath("$.spec.status").isEqualTo("pending")
            .jsonPath("$.spec.permalink").isEqualTo("/archives/uc-post");
        // Asking again for the same user and post returns the same pending order with a later
        // expiry.
        var expiredAt = record(name).getSpec().getExpiredAt();
        assertThat(order("user", "Post", "uc-post")).isEqualTo(name);
        assertThat(record(name).getSpec().getExpiredAt()).isAfter(expiredAt);
        // Another user gets an order of their own.
        assertThat(order("admin", "Post", "uc-post")).isNotEqualTo(name);

        // A changed price replaces the pending order.
        var post = client.fetch(Post.class, "uc-post").block();
        MetadataUtil.nullSafeAnnotations(post).put("amount", "150");
        client.update(post).block();
        var repriced = order("user", "Post", "uc-post");
        assertThat(repriced).isNotEqualTo(name);
        assertThat(record(repriced).getSpec().getAmount()).isEqualTo(150);
        assertThat(client.fetch(PayOrderRecord.class, name).blockOptional()).isEmpty();

        // A single page gets the permalink /uc-page rather than the /archives/ form used for
        // posts.
        singlePage("uc-page", Map.of("restrict_type", "pay", "amount", "50"));
        var pageOrder = record(order("user", "SinglePage", "uc-page")).getSpec();
        assertThat(pageOrder.getAmount()).isEqualTo(50);
        assertThat(pageOrder.getPermalink()).isEqualTo("/uc-page");
    }

    @Test
    void refusesOrdersItCannotCreate() {
        post("free-post", Map.of());
        var body = Map.of("kind", "Post", "oid", "free-post");
        // An anonymous request is unauthorized; a post without a pay restriction is a bad request.
        as(null).post().uri(UC + "/payorderrecords").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(body).exchange().expectStatus().isUnauthorized();
        as("user").post().uri(UC + "/payorderrecords").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(body).exchange().expectStatus().isBadRequest();
        post("closed-post", Map.of("restrict_type", "pay", "amount", "100"));
        // closed-post is pay-restricted, so this refusal comes from the switched-off config.
        basic(config -> config.setAllowPay(false));
        as("user").post().uri(UC + "/payorderrecords").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("kind", "Post", "oid", "closed-post")).exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void limitsEachUserToTenOrdersAMinute() {
        post("busy-post", Map.of("restrict_type", "pay", "amount", "100"));
        // Ten orders pass for admin and the eleventh gets 429; user's limiter is separate, so
        // their order still succeeds.
        for (int i = 0; i < 10; i++) {
            order("admin", "Post", "busy-post");
        }
        as("admin").post().uri(UC + "/payorderrecords").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("kind", "Post", "oid", "busy-post")).exchange()
            .expectStatus().isEqualTo(429);
        order("user", "Post", "busy-post");
    }

    @Test
    void listsTheEnabledProvidersWithEachEasypayMethod() {
        // Expects four entries, where easypay's entry lists its pay types in one array.
        as("user").get().uri(UC + "/payprovidersettings").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(4)
            .jsonPath("$[?(@.name == 'wechat')].label").isEqualTo("微信支付")
            .jsonPath("$[?(@.name == 'alipay')].label").isEqualTo("支付宝")
            .jsonPath("$[?(@.name == 'easypay')].payType").isEqualTo(List.of("alipay", "wechat"));
    }

    @Test
    void startsAPaymentWithEachProvider() {
        post("pay-post", Map.of("restrict_type", "pay", "amount", "1234"));
        var order = order("user", "Post", "pay-post");
        // A desktop user agent; MOBILE is used later for easypay's form path.
        var pc = "Mozilla/5.0 (X11; Linux x86_64)";

        // WeChat answers a native-pay URL, and its trade holds the full 1234 and a notify URL on
        // this server's anonymous payment route.
        assertThat(payment(order, "wechat", pc).getQrCode()).startsWith("weixin://wxpay/bizpayurl");
        var wechat = wechatPay.trade(WECHAT_MERCHANT_ID, order);
        assertThat(wechat.getTotal()).isEqualTo(1234);
        assertThat(wechat.getState()).isEqualTo("NOTPAY");
        assertThat(wechat.getNotifyUrl())
            .endsWith(ANONYMOUS + "/payment/-/wechat").startsWith("http://localhost:" + port);

        // Easypay with payType wechat answers an address under /_outside, and the provider side
        // records the type as wxpay.
        var easypayQr = payment(order, "easypay?payType=wechat", pc);
        assertThat(easypayQr.getQrCode()).endsWith("/_outside/payment/orders/easypay/" + order);
        assertThat(easypayQr.getHtmlContent()).isNull();
        assertThat(standIn.order("easypay", order).getPayType()).isEqualTo("wxpay");

        // Form providers answer the address of the self-submitting page, which the browser
        // opens and which posts the order to the provider.
        var alipay = payment(order, "alipay", pc);
        assertThat(alipay.getHtmlContent()).isNull();
        assertThat(alipay.getQrCode()).isEqualTo("http://localhost:" + port + ANONYMOUS
            + "/payorderrecords/" + order + "/payment/alipay");
        var payments = new ProviderPayments(as(null), standIn, wechatPay);
        var page = as(null).get().uri(alipay.getQrCode()).exchange().expectStatus().isOk()
            .expectHeader().contentTypeCompatibleWith(MediaType.TEXT_HTML)
            .expectBody(String.class).returnResult().getResponseBody();
        assertThat(page).contains("alipay.trade.page.pay").contains("document.forms");
        // Amounts are in hundredths: 1234 appears as 12.34 in the submitted form, while the
        // provider side stores 1234.
        assertThat(payments.submit(page)).contains("12.34");
        assertThat(standIn.order("alipay", order).getAmount()).isEqualTo(1234);

        // With a mobile agent and payType alipay, easypay also answers its auto-submit address,
        // and that page posts type alipay to submit.php.
        var easypayForm = payment(order, "easypay?payType=alipay", MOBILE);
        assertThat(easypayForm.getQrCode()).endsWith("/payment/easypay?payType=alipay");
        var easypayPage = as(null).get().uri(easypayForm.getQrCode()).header("User-Agent", MOBILE)
            .exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        assertThat(easypayPage).contains("/_outside/payment/easypay/submit.php")
            .contains("name=\"type\" value=\"alipay\"");

        // The auto-submit page has nothing to show for a QR provider.
        as(null).get().uri(ANONYMOUS + "/payorderrecords/" + order + "/payment/wechat").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void eachProvidersNotifyMarksThePendingOrderPaid() {
        var payments = new ProviderPayments(as(null), standIn, wechatPay);
        // Loops over every PayProvider; where a provider answers with an anonymous-route address,
        // that page is fetched and submitted before the notify is sent.
        for (var provider : PayProvider.values()) {
            var post = "notify-" + provider;
            post(post, Map.of("restrict_type", "pay", "amount", "990"));
            var order = order("user", "Post", post);
            var response = payment(order, provider.name(), "Mozilla/5.0");
            if (response.getQrCode().contains(ANONYMOUS)) {
                payments.submit(as(null).get().uri(response.getQrCode()).exchange()
                    .expectBody(String.class).returnResult().getResponseBody());
            }
            // WeChat acknowledges with upper-case SUCCESS, the others with lower-case success.
            var ack = payments.pay(provider.name(), order, 990);
            assertThat(ack).contains(provider == PayProvider.wechat ? "SUCCESS" : "success");
            var paid = record(order);
            assertThat(paid.getSpec().getStatus()).isEqualTo(PayOrderRecord.Status.paid);
            assertThat(paid.getPaymentInfo().getProvider()).isEqualTo(provider);
            // The stored oid is WeChat's transaction id, or the other provider's trade number.
            assertThat(paid.getPaymentInfo().getOid()).isEqualTo(provider == PayProvider.wechat
                ? wechatPay.trade(WECHAT_MERCHANT_ID, order).getTransactionId()
                : standIn.order(provider.name(), order).getTradeNo());
            // A repeated notify is acknowledged again, and a paid order cannot be paid anew.
            assertThat(payments.pay(provider.name(), order, 990)).doesNotContain("FAIL", "fail");
            // Starting another payment on the paid order is a bad request.
            as("user").get().uri(UC + "/payorderrecords/" + order + "/payment/" + provider)
                .exchange().expectStatus().isBadRequest();
        }
    }

    @Test
    void notifyOfAnotherAmountOrOfACanceledOrderIsRefused() {
        var payments = new ProviderPayments(as(null), standIn, wechatPay);
        post("mismatch-post", Map.of("restrict_type", "pay", "amount", "500"));
        var order = order("user", "Post", "mismatch-post");
        payment(order, "wechat", "Mozilla/5.0");
        // A WeChat notify for 1 instead of 500 answers FAIL and leaves the order pending.
        assertThat(payments.pay("wechat", order, 1)).contains("FAIL");
        assertThat(record(order).getSpec().getStatus()).isEqualTo(PayOrderRecord.Status.pending);

        payment(order, "easypay", "Mozilla/5.0");
        // After an admin cancels the order, an easypay notify for the right amount answers plain
        // fail and the order stays canceled.
        as("admin").put().uri(CONSOLE + "/payorderrecords/" + order + "/cancel").exchange()
            .expectStatus().isOk();
        assertThat(payments.pay("easypay", order, 500)).isEqualTo("fail");
        assertThat(record(order).getSpec().getStatus()).isEqualTo(PayOrderRecord.Status.canceled);
    }
}
