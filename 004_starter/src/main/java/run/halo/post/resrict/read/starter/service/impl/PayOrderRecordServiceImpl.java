/*
 * Implements the pay-to-read order flow on PayOrderRecord extensions: a logged-in user creates or
 * refreshes a pending order for a Post or SinglePage, asks a chosen provider to create a payment
 * for it, and the provider's asynchronous callback marks it paid. Both the payment and callback
 * paths load a PayProviderSetting by name, merge the string data of its Secret into the spec's
 * setting map together with a notifyUrl, and pass it to PayMentFactory to get the provider
 * service. A record goes from pending to paid through the callback or to canceled through cancel,
 * and delete accepts only canceled records. In create, both the new-record and reuse paths take
 * price and permalink from the target content's annotations through initKindInfo.
 */
package run.halo.post.resrict.read.starter.service.impl;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import java.security.Principal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.endpoint.console.PayOrderRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.PayOrderRecordRes;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;
import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.NotifyResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.factory.PayMentFactory;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;
import run.halo.post.resrict.read.starter.utils.UserUtils;

@Service
@RequiredArgsConstructor
public class PayOrderRecordServiceImpl implements PayOrderRecordService {

    /**
     * Reads and writes every extension used here: orders, provider settings, secrets, posts, pages
     * and users.
     */
    private final ReactiveExtensionClient client;

    /**
     * Turns site-relative paths into external URLs, used for the provider notify URL and the
     * reader's return URL.
     */
    private final ExternalLinkProcessor externalLinkProcessor;

    /**
     * Reads the plugin's "basic" settings group as PostRestrictConfig: the pay switch, the order
     * subject and the cancel duration.
     */
    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Source of the per-user limiters that throttle create.
     */
    private final RateLimiterRegistry rateLimiterRegistry;


    /**
     * Handles a provider's asynchronous payment callback for the setting named in the path. A
     * missing or disabled setting ends in a 400 error. Once a setting is found, every later
     * failure, from parsing the body to the record update, is caught by onErrorResume and answered
     * with HTTP 200 and a failure body in the provider's format, so the provider always gets an
     * acknowledgement body.
     */
    @Override
    public Mono<ServerResponse> paymentNotify(ServerRequest request) {
        String name = request.pathVariable("name");

        return this.client.fetch(PayProviderSetting.class, name)
                .filter(setting -> setting.getSpec().isEnable())
                .flatMap(setting -> {
                    String secretName = setting.getSpec().getSecretName();

                    // Without a secret name the setting passes on as stored, with no credentials
                    // and no notifyUrl.
                    Mono<PayProviderSetting> wrapper = Mono.just(setting);

                    if (StringUtils.hasText(secretName)) {
                        wrapper = wrapper.flatMap(s -> this.client.fetch(Secret.class, secretName)
                                .doOnNext(secret -> {
                                    // setSetting replaces the spec's map with the secret data, so
                                    // notifyUrl has to be put afterwards. If the Secret is absent,
                                    // doOnNext is skipped and then(...) still emits the setting
                                    // without credentials.
                                    s.getSpec().setSetting(secret.getStringData());
                                    // 设置异步通知地址
                                    String url = externalLinkProcessor.processLink("/apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/" + setting.getMetadata()
                                            .getName());
                                    // For a setting named "alipay-1" this is the external form of
                                    // /apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/alipay-1.
                                    s.getSpec().getSetting().put("notifyUrl", url);
                                })
                                .then(Mono.just(s)));
                    }

                    return wrapper;
                })
                .flatMap(s -> {
                    AbstractPayService payService = PayMentFactory.getService(s);
                    // An empty body becomes the empty string, so payNotify still runs and judges
                    // the request instead of the chain completing empty.
                    return request.bodyToMono(String.class).defaultIfEmpty("")
                            .map(body -> payService.payNotify(body, request))
                            // 更新订单状态
                            .flatMap(payResultResponse -> {
                                if (payResultResponse.isSuccess()) {
                                    // The out-trade number is the PayOrderRecord name, because
                                    // qrCodeByPayment sends the record name as orderId. It is
                                    // trimmed before the lookup.
                                    String orderName = payResultResponse.getOutTradeNo().trim();
                                    return this.client.fetch(PayOrderRecord.class, orderName)
                                            .flatMap(record -> {
                                                PayOrderRecord.Spec spec = record.getSpec();
                                                // The paid amount must equal the stored price before
                                                // any status change. A record priced 100 that
                                                // receives 99 is rejected with 400 and then answered
                                                // as a failure.
                                                if (payResultResponse.getPayAmount() != spec.getAmount()) {
                                                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付金额不匹配"));
                                                }

                                                // 订单已支付，重复回调
                                                if (spec.getStatus().equals(PayOrderRecord.Status.paid)) {
                                                    return Mono.just(record);
                                                }

                                                // Only pending records can become paid. Canceled or
                                                // any other status is refused, while an already paid
                                                // record was returned unchanged just above.
                                                if (!spec.getStatus().equals(PayOrderRecord.Status.pending)) {
                                                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "当前订单状态无法支付"));
                                                }

                                                spec.setStatus(PayOrderRecord.Status.paid);

                                                // Keeps which provider settled the order, the
                                                // provider's transaction id and the success time it
                                                // reported.
                                                PayOrderRecord.PaymentInfo paymentInfo = new PayOrderRecord.PaymentInfo();
                                                paymentInfo.setProvider(s.getSpec().getProvider());
                                                paymentInfo.setOid(payResultResponse.getTransactionId());
                                                paymentInfo.setPayInstant(payResultResponse.getSuccessInstant());
                                                record.setPaymentInfo(paymentInfo);

                                                // One update persists the new status and the payment
                                                // info together.
                                                return this.client.update(record);

                                            }).switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付订单不存在")))
                                            .thenReturn(payResultResponse);
                                }
                                // A result that is not a success is also turned into an error, so
                                // the reply format below depends only on whether the chain failed.
                                return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付状态[" + payResultResponse.getStatus() + "]不对"));
                            })
                            .flatMap(payResultResponse -> {
                                // WeChat gets a NotifyResponse object with code SUCCESS. Every
                                // other provider gets the plain text "success".
                                PayProvider provider = s.getSpec().getProvider();
                                return switch (provider) {
                                    case wechat ->
                                            ServerResponse.ok()
                                                    .bodyValue(NotifyResponse.builder()
                                                            .code("SUCCESS")
                                                            .message("回调成功")
                                                            .build());
                                    default -> ServerResponse.ok().bodyValue("success");
                                };
                            })
                            .onErrorResume(ex -> {
                                // Failures also reply HTTP 200 and carry the failure in the body:
                                // WeChat gets code FAIL with the exception message, the others get
                                // "fail".
                                PayProvider provider = s.getSpec().getProvider();
                                return switch (provider) {
                                    case wechat -> ServerResponse.ok().bodyValue(NotifyResponse.builder()
                                            .code("FAIL")
                                            .message(ex.getMessage())
                                            .build());
                                    default -> ServerResponse.ok().bodyValue("fail");
                                };

                            });
                })
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "不支持当前支付")));
    }

    /**
     * Creates a provider payment for an existing order. The steps run in this order: the record
     * must exist and be pending, the named provider setting is loaded and given its credentials,
     * and the basic config supplies the subject. A missing record or setting, or a filtered-out
     * setting, completes the Mono empty without an error. Only a missing config gives 400 "无法支付".
     */
    @Override
    public Mono<PayOrderResponse> qrCodeByPayment(String orderName, String provider, String payType, String userAgent, String clientIp) {
        return this.client.fetch(PayOrderRecord.class, orderName)
                .flatMap(record -> {
                    if (!unpaid(record)) {
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "当前订单状态无法支付"));
                    }

                    return this.client.fetch(PayProviderSetting.class, provider)
                            .filter(setting -> {
                                // payType不是空的，如果不是easypay，过滤掉
                                if (StringUtils.hasText(payType)) {
                                    return setting.getSpec().getProvider() == PayProvider.easypay;
                                }
                                // With no payType, any provider is accepted, easypay included.
                                return true;
                            })
                            .flatMap(setting -> {
                                String secretName = setting.getSpec().getSecretName();
                                Mono<PayProviderSetting> wrapper = Mono.just(setting);
                                // This is the same credential merge as in paymentNotify: the
                                // secret data replaces the setting map, then notifyUrl is added
                                // for this setting's name.
                                if (StringUtils.hasText(secretName)) {
                                    wrapper = wrapper.flatMap(s -> this.client.fetch(Secret.class, secretName)
                                            .doOnNext(secret -> {
                                                s.getSpec().setSetting(secret.getStringData());
                                                // 设置异步通知地址
                                                String url = externalLinkProcessor.processLink("/apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/" + setting.getMetadata()
                                                        .getName());
                                                s.getSpec().getSetting().put("notifyUrl", url);

                                            })
                                            .then(Mono.just(s)));
                                }

                                return wrapper.flatMap(s -> {
                                    AbstractPayService service = PayMentFactory.getService(s);

                                    // After payment the reader goes back to the content's
                                    // permalink stored by initKindInfo, or to the site root when
                                    // none was stored.
                                    String uri = StringUtils.hasText(record.getSpec().getPermalink()) ? record.getSpec().getPermalink() : "/";
                                    String externalUri = this.externalLinkProcessor.processLink(uri);

                                    // The description shown by the provider is the pay-read
                                    // subject from the "basic" settings group.
                                    return this.settingFetcher.fetch("basic", PostRestrictConfig.class)
                                            .flatMap(c -> {
                                                String subject = c.getPayReadSetting().getSubject();
                                                // orderId is the record name so that the callback
                                                // can find the record again. Expiry and amount come
                                                // from the record as stored.
                                                PayOrderRequest request = PayOrderRequest.builder()
                                                        .orderId(orderName)
                                                        .expiredAt(record.getSpec().getExpiredAt())
                                                        .description(subject)
                                                        .amount(record.getSpec().getAmount())
                                                        .returnUrl(externalUri)
                                                        .userAgent(userAgent)
                                                        .clientIp(clientIp)
                                                        .payType(payType)
                                                        .build();
                                                // createPayOrder is a plain synchronous call.
                                                // fromCallable defers it to subscription and turns
                                                // its exceptions into error signals, and
                                                // boundedElastic runs it off the calling thread.
                                                return Mono.fromCallable(() -> service.createPayOrder(request))
                                                        .subscribeOn(Schedulers.boundedElastic());
                                            })
                                            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法支付")));
                                });
                            });
                });
    }

    /**
     * Only pending counts as payable. Paid, canceled or any other status makes qrCodeByPayment
     * refuse the order.
     */
    boolean unpaid(PayOrderRecord record) {
        return record.getSpec().getStatus().equals(PayOrderRecord.Status.pending);
    }

    @Override
    public Mono<PayOrderRecord> get(String name) {
        return this.client.fetch(PayOrderRecord.class, name);
    }

    /**
     * Creates or refreshes the caller's pending order for one Post or SinglePage. allowPay must be
     * on in the basic config, else 400, and the caller must be authenticated and not anonymous,
     * else 401. An existing pending record with the same owner, kind and object id is reused
     * instead of adding another. The lookup and the write run under a rate limiter keyed by
     * username.
     */
    @Override
    public Mono<PayOrderRecord> create(PayRecordRequest request) {
        return this.settingFetcher.fetch("basic", PostRestrictConfig.class)
                .filter(PostRestrictConfig::isAllowPay)
                .flatMap(c -> ReactiveSecurityContextHolder.getContext()
                        .map(SecurityContext::getAuthentication)
                        .filter(authentication -> authentication != null && !(authentication instanceof AnonymousAuthenticationToken))
                        .map(Principal::getName)
                        .flatMap(username -> {
                            // The registry hands out one limiter per name, so all requests of one
                            // user share it; for user admin it is "post-pay-record-admin".
                            RateLimiter rateLimiter = rateLimiterRegistry.rateLimiter("post-pay-record-" + username);

                            // Lists every PayOrderRecord and filters it in memory. Only the
                            // caller's pending records for the requested kind and object id pass.
                            return this.client.list(PayOrderRecord.class, record -> {
                                        if (!record.getSpec().getOwner().equals(username)) {
                                            return false;
                                        }

                                        if (!record.getSpec().getKind().equals(request.getKind())) {
                                            return false;
                                        }

                                        if (!record.getSpec().getObjId().equals(request.getOid())) {
                                            return false;
                                        }

                                        if (!record.getSpec().getStatus().equals(PayOrderRecord.Status.pending)) {
                                            return false;
                                        }

                                        return true;
                                    }, null)
                                    .collectList()
                                    .flatMap(rs -> {
                                        // No pending record exists yet. generateName lets the
                                        // store pick a unique name starting with "pay-order-". The
                                        // expiry is now plus payCancelDuration minutes, so a
                                        // duration of 15 sets a deadline 15 minutes ahead.
                                        if (CollectionUtils.isEmpty(rs)) {
                                            PayOrderRecord record = new PayOrderRecord();
                                            record.setKind("PayOrderRecord");
                                            record.setApiVersion("post.restrict.halo.run/v1alpha1");


                                            Metadata m = new Metadata();
                                            m.setGenerateName("pay-order-");
                                            record.setMetadata(m);
                                            PayOrderRecord.Spec spec = new PayOrderRecord.Spec();
                                            spec.setKind(request.getKind());
                                            spec.setObjId(request.getOid());
                                            spec.setStatus(PayOrderRecord.Status.pending);
                                            spec.setOwner(username);
                                            spec.setExpiredAt(Instant.now().plus(c.getPayReadSetting().getPayCancelDuration(), ChronoUnit.MINUTES));
                                            record.setSpec(spec);


                                            // initKindInfo sets amount and permalink before the
                                            // create. It fails with 400 when the target is not
                                            // pay-restricted, so nothing is stored for such
                                            // content.
                                            return initKindInfo(record).flatMap(this.client::create);

                                        }

                                        // If several pending records match, only the first in the
                                        // list is reused.
                                        PayOrderRecord record = rs.get(0);
                                        // The stored price is captured here because initKindInfo
                                        // overwrites it from the current annotation.
                                        int amount = record.getSpec().getAmount();

                                        // Each reuse restarts the expiry window from now.
                                        record.getSpec().setExpiredAt(Instant.now().plus(c.getPayReadSetting().getPayCancelDuration(), ChronoUnit.MINUTES));
                                        return initKindInfo(record)
                                                .flatMap(r -> {
                                                    // If the price changed, for example stored 100 and
                                                    // annotated 200 now, the old record is deleted and a
                                                    // new one is created from what the delete returned,
                                                    // under a fresh generated name. A callback for the
                                                    // old name then finds no order. With the price
                                                    // unchanged the record is updated in place.
                                                    if (r.getSpec().getAmount() != amount) {
                                                        return this.client.delete(r)
                                                                .flatMap(r1 -> {
                                                                    Metadata m = new Metadata();

                                                                    m.setGenerateName("pay-order-");
                                                                    // A new Metadata drops the old name and version, so
                                                                    // create treats the record as a new object and
                                                                    // generates a name.
                                                                    r1.setMetadata(m);
                                                                    return this.client.create(r1);
                                                                });
                                                    }
                                                    return this.client.update(r);
                                                });
                                    })
                                    .transformDeferred(RateLimiterOperator.of(rateLimiter));
                        })
                        .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "没有权限"))))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费可见")));
    }

    /**
     * Copies price and permalink from the target content onto the record. Kind "Post" is fetched
     * as a Post, and any other kind as a SinglePage. The target needs the annotation restrict_type
     * equal to the pay constant, otherwise mapNotNull drops it. That case and a missing target
     * both end in 400 "未开启付费阅读". The amount annotation is parsed as an integer, so "100" becomes
     * 100.
     */
    Mono<PayOrderRecord> initKindInfo(PayOrderRecord record) {
        String objId = record.getSpec().getObjId();
        if (record.getSpec().getKind().equals("Post")) {
            return this.client.fetch(Post.class, objId)
                    .mapNotNull(post -> {
                        Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(post);
                        String restrictType = annotations.get("restrict_type");

                        if (RestrictType.pay.name().equals(restrictType)) {
                            String amount = annotations.get("amount");
                            // The record object passed in is changed in place, so callers see the
                            // new amount and permalink on it as well.
                            record.getSpec().setAmount(Integer.valueOf(amount));
                            record.getSpec().setPermalink(post.getStatus().getPermalink());
                            return record;
                        }

                        return null;
                    })
                    .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费阅读")));
        }

        return this.client.fetch(SinglePage.class, objId)
                .mapNotNull(page -> {
                    Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(page);
                    String restrictType = annotations.get("restrict_type");

                    if (RestrictType.pay.name().equals(restrictType)) {
                        String amount = annotations.get("amount");
                        record.getSpec().setAmount(Integer.valueOf(amount));
                        record.getSpec().setPermalink(page.getStatus().getPermalink());
                        return record;
                    }

                    return null;
                })
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费阅读")));
    }


    /**
     * Fetches one page of records using the query's filter, sort order, page number and size, then
     * adds related data to each record.
     */
    @Override
    public Mono<ListResult<PayOrderRecordRes>> search(PayOrderRecordConsoleEndpoint.PayOrderRecordQuery query) {
        return this.client.list(PayOrderRecord.class, query.toPredicate(), query.toComparator(), query.getPage(), query.getSize())
                .flatMap(this::toListRecords);

    }


    /**
     * Attaches the owner user and the target content to each record. concatMap keeps the page
     * order. A missing user becomes UserUtils.ghostUser(), and missing content leaves that field
     * unset while the item stays in the list. ListResultUtils.convertFrom carries the paging
     * figures over from the original result.
     */
    Mono<ListResult<PayOrderRecordRes>> toListRecords(ListResult<PayOrderRecord> listResult) {
        return Flux.fromStream(listResult.get())
                .concatMap(record -> {
                    String owner = record.getSpec().getOwner();
                    return this.client.fetch(User.class, owner)
                                    .switchIfEmpty(UserUtils.ghostUser())
                            .map(user -> PayOrderRecordRes.builder().user(user).record(record).build());
                })
                .concatMap(res -> {
                    PayOrderRecord record = res.getRecord();
                    if ("Post".equals(record.getSpec().getKind())) {
                        return this.client.fetch(Post.class, record.getSpec().getObjId())
                                .doOnNext(post -> res.setPost(post))
                                .thenReturn(res);
                    }

                    if ("SinglePage".equals(record.getSpec().getKind())) {
                        return this.client.fetch(SinglePage.class, record.getSpec().getObjId())
                                .doOnNext(page -> res.setSinglePage(page))
                                .thenReturn(res);
                    }

                    // Records of any other kind keep only the user and the record.
                    return Mono.just(res);
                })
                .collectList()
                .map(items -> ListResultUtils.convertFrom(listResult, items))
                .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of()));
    }

    /**
     * Only canceled records can be deleted. A missing record and any other status both give 400
     * "无法删除付费记录".
     */
    @Override
    public Mono<PayOrderRecord> delete(String name) {
        return this.client.fetch(PayOrderRecord.class, name)
                .filter(record -> record.getSpec().getStatus().equals(PayOrderRecord.Status.canceled))
                .flatMap(this.client::delete)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法删除付费记录")));
    }

    /**
     * Moves a pending record to canceled. A missing record or any other status, paid included,
     * gives 400, so cancel never touches a paid order.
     */
    @Override
    public Mono<PayOrderRecord> cancel(String name) {
        return this.client.fetch(PayOrderRecord.class, name)
                .filter(record -> record.getSpec().getStatus().equals(PayOrderRecord.Status.pending))
                .doOnNext(record -> record.getSpec().setStatus(PayOrderRecord.Status.canceled))
                .flatMap(this.client::update)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法取消付费记录")));
    }
}
