/*
 * Base class for the starter's integration tests: it boots the launcher on a random port and gives
 * tests helpers that act through the extension client and over HTTP. Before each test the plugin's
 * basic setting group is rewritten, so every test starts from the same values whatever earlier
 * tests changed. Helpers create posts, single pages and pending orders, and providers() installs
 * one Secret and one PayProviderSetting per provider, aimed at this same server. ProviderPayments
 * signs and encrypts notifies with the keys and IDs declared here, so the two must change
 * together.
 */
package run.halo.post.resrict.read.starter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.launcher.HostPluginManager;
import run.halo.launcher.Launcher;
import run.halo.launcher.outside.payment.PaymentProviderStandIn;
import run.halo.launcher.outside.wechatpay.WechatPayStandIn;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;

/**
 * Boots the whole program; the plugin is found on the class path and started by the launcher.
 */
@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "halo.work-dir=target/halo-work")
abstract class StarterTestSupport {
    /**
     * basic() derives the configmap name from this.
     */
    static final String PLUGIN = "post-restrict-read-starter";
    /**
     * API path prefixes; order() posts under UC.
     */
    static final String UC = "/apis/uc.post.restrict.halo.run/v1alpha1";
    static final String ANONYMOUS = "/apis/anonymous.post.restrict.halo.run/v1alpha1";
    static final String CONSOLE = "/apis/console.post.restrict.halo.run/v1alpha1";
    /**
     * Also used by ProviderPayments to encrypt WeChat notifies; its 32 bytes make a 256-bit AES
     * key.
     */
    static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Set as easypay's merchantPrivateKey, and appended by ProviderPayments when MD5-signing
     * easypay notifies.
     */
    static final String EASYPAY_KEY = "epay-merchant-key";
    /**
     * Set as the WeChat merchant ID, and used by ProviderPayments to look up trades.
     */
    static final String WECHAT_MERCHANT_ID = "1900000001";
    static final String MOBILE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0) Mobile/15E148";
    /**
     * Generated once, when the class is initialised, and shared by all tests; its private key is
     * given to both wechat and alipay.
     */
    static final KeyPair MERCHANT_KEYS = merchantKeys();

    @LocalServerPort
    int port;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    PaymentProviderStandIn standIn;

    @Autowired
    WechatPayStandIn wechatPay;

    @Autowired
    HostPluginManager pluginManager;

    /**
     * Runs before every test. Only the fields set here are overwritten; the other fields keep what
     * the stored JSON holds.
     */
    @BeforeEach
    void resetSettings() {
        basic(config -> {
            config.setAllowPay(true);
            config.setAllowQR(true);
            config.getPayReadSetting().setSubject("付费阅读");
            config.getPayReadSetting().setPayCancelDuration(30);
            var qr = config.getQrGroup();
            qr.setToken("mp-token");
            qr.setEncodingAESKey("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG");
            qr.setAppId("wx-mp-app");
            qr.setQrImg("/upload/mp-qr.png");
            qr.setQrName("The MP");
            qr.setAutoReply(true);
            qr.setDefaultReply("Send the code on the page");
            var reply = new PostRestrictConfig.ReplySetting();
            reply.setKey("hello");
            reply.setContent("Hi there");
            qr.setReplyList(java.util.List.of(reply));
        });
    }

    /**
     * Null gives a client without credentials; otherwise HTTP Basic auth uses the user name as
     * both name and password. Responses may take up to 30 seconds.
     */
    WebTestClient as(String user) {
        var web = WebTestClient.bindToServer().baseUrl("http://localhost:" + port)
            .responseTimeout(Duration.ofSeconds(30));
        return user == null ? web.build()
            : web.defaultHeaders(h -> h.setBasicAuth(user, user)).build();
    }

    /**
     * Read-modify-write of the JSON string under key basic in the plugin's configmap; block()
     * makes the update finish before the method returns.
     */
    @SneakyThrows
    void basic(Consumer<PostRestrictConfig> change) {
        var configMap = client.fetch(ConfigMap.class, PLUGIN + "-configmap").block();
        var config = JsonUtils.mapper().readValue(configMap.getData().get("basic"),
            PostRestrictConfig.class);
        change.accept(config);
        configMap.getData().put("basic", JsonUtils.mapper().writeValueAsString(config));
        client.update(configMap).block();
    }

    /**
     * The title equals the name and the permalink is /archives/<name>.
     */
    Post post(String name, Map<String, String> annotations) {
        var post = new Post();
        post.setMetadata(metadata(name, annotations));
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle(name);
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/" + name);
        return client.create(post).block();
    }

    SinglePage singlePage(String name, Map<String, String> annotations) {
        var page = new SinglePage();
        page.setMetadata(metadata(name, annotations));
        page.setSpec(new SinglePage.SinglePageSpec());
        page.getSpec().setTitle(name);
        page.setStatus(new SinglePage.SinglePageStatus());
        page.getStatus().setPermalink("/" + name);
        return client.create(page).block();
    }

    /**
     * Annotations are copied into a HashMap, so callers may pass an immutable Map.of.
     */
    static Metadata metadata(String name, Map<String, String> annotations) {
        var metadata = new Metadata();
        metadata.setName(name);
        metadata.setAnnotations(new HashMap<>(annotations));
        return metadata;
    }

    /**
     * A pending order of the user for a post or single page.
     */
    String order(String user, String kind, String oid) {
        // Posts kind and oid as JSON and requires status 200; the new order's name is read from
        // metadata.name of the reply.
        var body = as(user).post().uri(UC + "/payorderrecords").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("kind", kind, "oid", oid))
            .exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
        return (String) ((Map<?, ?>) body.get("metadata")).get("name");
    }

    /**
     * One enabled setting per provider, each pointed at its stand-in.
     */
    void providers() {
        // All provider URLs point back at this same server, under each provider's BASE path.
        var local = "http://localhost:" + port;
        var base = local + PaymentProviderStandIn.BASE;
        // The RSA private key's encoded bytes in Base64; the same value goes to wechat and alipay.
        var merchantKey = Base64.getEncoder().encodeToString(MERCHANT_KEYS.getPrivate().getEncoded());
        provider(PayProvider.wechat, Map.of("serverUrl", local + WechatPayStandIn.BASE,
            "appId", "wx-app", "merchantId", WECHAT_MERCHANT_ID, "merchantPrivateKey", merchantKey,
            "merchantSerialNumber", "5157F09EFDC096DE15EBE81A47057A7232F1B8E1",
            "apiV3Key", API_V3_KEY, "platformPublicKey", wechatPay.publicKey(),
            "platformPublicKeyId", wechatPay.publicKeyId()));
        provider(PayProvider.alipay, Map.of("serverUrl", base + "/alipay/gateway.do",
            "appId", "2021000000000001", "merchantPrivateKey", merchantKey,
            "alipayPublicKey", standIn.publicKey()));
        provider(PayProvider.easypay, Map.of("serverUrl", base + "/easypay", "merchantId", "1001",
            "merchantPrivateKey", EASYPAY_KEY, "payTypes", "alipay,wechat"));
    }

    /**
     * Creates the Secret and the setting, both named after the provider, only when they are
     * absent, so providers() may run in several tests. An existing one is kept as it is, even if
     * its data differs.
     */
    private void provider(PayProvider provider, Map<String, String> data) {
        var name = provider.name();
        if (client.fetch(Secret.class, name).blockOptional().isEmpty()) {
            var secret = new Secret();
            secret.setMetadata(metadata(name, Map.of()));
            secret.setStringData(data);
            client.create(secret).block();
        }
        if (client.fetch(PayProviderSetting.class, name).blockOptional().isEmpty()) {
            var setting = new PayProviderSetting();
            setting.setMetadata(metadata(name, Map.of()));
            setting.setSpec(new PayProviderSetting.Spec());
            setting.getSpec().setEnable(true);
            setting.getSpec().setProvider(provider);
            setting.getSpec().setSecretName(name);
            client.create(setting).block();
        }
    }

    /**
     * RSA at 2048 bits; every Java platform must support RSA key generation, so the catch only
     * turns the checked exception into an unchecked one.
     */
    private static KeyPair merchantKeys() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
