/*
 * Manages payment provider settings for the console and lists payment choices for readers. Create
 * and update first list the stored settings and reject the write when another setting already uses
 * the same provider type. The reader-facing list keeps only enabled settings and turns each into
 * choices. An easypay setting is expanded into one choice per enabled pay type read from its
 * Secret, while any other provider gives a single choice.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.post.resrict.read.starter.endpoint.console.PayProviderSettingConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.response.PayProviderResponse;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;
import run.halo.post.resrict.read.starter.payment.properties.EasyPayProperties;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;

@Service
@RequiredArgsConstructor
public class PayProviderSettingServiceImpl implements PayProviderSettingService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<ListResult<PayProviderSetting>> search(PayProviderSettingConsoleEndpoint.PayProviderSettingQuery query) {
        return this.client.list(PayProviderSetting.class, query.toPredicate(),
                query.toComparator(), query.getPage(), query.getSize());
    }

    @Override
    public Mono<PayProviderSetting> get(String name) {
        return this.client.fetch(PayProviderSetting.class, name);
    }

    /**
     * Any stored setting with the same provider causes 400, whatever its name or enabled flag.
     */
    @Override
    public Mono<PayProviderSetting> create(PayProviderSetting setting) {
        PayProvider p = setting.getSpec().getProvider();
        return this.client.list(PayProviderSetting.class, s -> s.getSpec().getProvider()
                        .equals(p), null)
                .hasElements()
                .flatMap(has -> {
                    if (has) {
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "已经存在相同类型的供应商"));
                    }
                    return this.client.create(setting);
                });
    }

    /**
     * The duplicate check leaves out the setting's own name. Saving an existing setting with its
     * own provider passes, while moving it to a provider used by another setting fails with 400.
     */
    @Override
    public Mono<PayProviderSetting> update(PayProviderSetting setting) {
        PayProvider p = setting.getSpec().getProvider();
        String name = setting.getMetadata().getName();
        return this.client.list(PayProviderSetting.class, s -> s.getSpec().getProvider()
                                        .equals(p) && !s.getMetadata().getName().equals(name),
                        null)
                .hasElements()
                .flatMap(has -> {
                    if (has) {
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "已经存在相同类型的供应商"));
                    }
                    return this.client.update(setting);
                });
    }

    /**
     * A name with no stored setting completes empty instead of failing.
     */
    @Override
    public Mono<PayProviderSetting> delete(String name) {
        return this.client.fetch(PayProviderSetting.class, name)
                .flatMap(this.client::delete);
    }

    /**
     * Disabled settings are skipped. concatMap keeps the stored order and lets one easypay setting
     * add several entries.
     */
    @Override
    public Mono<List<PayProviderResponse>> list() {
        return this.client.list(PayProviderSetting.class, setting -> setting.getSpec().isEnable(), null)
                        .concatMap(this::toPayProviderResponses)
                        .collectList();
    }

    private Flux<PayProviderResponse> toPayProviderResponses(PayProviderSetting setting) {
        PayProvider provider = setting.getSpec().getProvider();
        String name = setting.getMetadata().getName();
        // Each type from enabledPayTypes becomes its own entry carrying the setting name and
        // payType. "alipay" is labeled 支付宝 and any other type 微信支付.
        if (provider == PayProvider.easypay) {
            return easyPayProperties(setting)
                    .flatMapMany(properties -> Flux.fromIterable(properties.enabledPayTypes()))
                    .map(payType -> PayProviderResponse.builder()
                            .label("alipay".equals(payType) ? "支付宝" : "微信支付")
                            .name(name)
                            .payType(payType)
                            .build());
        }
        // Other providers appear once, labeled with the provider's description and without a
        // payType.
        return Flux.just(PayProviderResponse.builder()
                .label(provider.getDesc())
                .name(name)
                .build());
    }

    /**
     * Fills EasyPayProperties from the Secret's payTypes and type entries. With no secret name, no
     * Secret or null string data, the properties go out with unset values, and enabledPayTypes
     * works on those.
     */
    private Mono<EasyPayProperties> easyPayProperties(PayProviderSetting setting) {
        EasyPayProperties properties = new EasyPayProperties();
        String secretName = setting.getSpec().getSecretName();
        if (!StringUtils.hasText(secretName)) {
            return Mono.just(properties);
        }
        return this.client.fetch(Secret.class, secretName)
                .map(Secret::getStringData)
                .map(data -> {
                    if (data != null) {
                        properties.setPayTypes(data.get("payTypes"));
                        properties.setType(data.get("type"));
                    }
                    return properties;
                })
                .defaultIfEmpty(properties);
    }
}
