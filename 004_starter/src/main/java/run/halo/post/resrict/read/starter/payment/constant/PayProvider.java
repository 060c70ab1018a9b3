/*
 * Lists the three supported payment providers, each with a display label.
 */
package run.halo.post.resrict.read.starter.payment.constant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum PayProvider {
    wechat("微信支付"),
    alipay("支付宝"),
    easypay("易支付");

    private final String desc;
}
