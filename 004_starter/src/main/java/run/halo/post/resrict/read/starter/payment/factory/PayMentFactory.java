/*
 * Builds the payment service for a stored provider setting. A disabled setting is rejected with
 * HTTP 400. Otherwise Jackson's shared mapper converts the setting's generic settings object into
 * the properties type for that provider (WeChat, Alipay or EasyPay), and the matching service is
 * constructed with it. A new service is built on every call.
 */
package run.halo.post.resrict.read.starter.payment.factory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.properties.AliPayProperties;
import run.halo.post.resrict.read.starter.payment.properties.EasyPayProperties;
import run.halo.post.resrict.read.starter.payment.properties.WechatPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;
import run.halo.post.resrict.read.starter.payment.service.alipay.AliPagePayService;
import run.halo.post.resrict.read.starter.payment.service.easypay.EasyPayService;
import run.halo.post.resrict.read.starter.payment.service.wechat.WxNativePayService;

import tools.jackson.databind.json.JsonMapper;

@Slf4j
public class PayMentFactory {

    public static AbstractPayService getService(PayProviderSetting setting) {
        // This check runs before any conversion, so a disabled provider fails with 400 even when
        // its settings are malformed.
        if (!setting.getSpec().isEnable()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启提供商");
        }
        var mapper = JsonMapper.shared();
        // The switch expression has no default, so the compiler requires every provider constant
        // to be covered. Adding a provider means adding a case here.
        return switch (setting.getSpec().getProvider()) {
            case wechat -> {
                var weChatPayProperties = mapper.convertValue(setting.getSpec().getSetting(), WechatPayProperties.class);
                yield new WxNativePayService(weChatPayProperties);
            }
            case alipay -> {
                var aliPayProperties = mapper.convertValue(setting.getSpec().getSetting(), AliPayProperties.class);
                yield new AliPagePayService(aliPayProperties);
            }
            case easypay -> {
                var easyPayProperties = mapper.convertValue(setting.getSpec().getSetting(), EasyPayProperties.class);
                yield new EasyPayService(easyPayProperties);
            }
        };
    }
}
