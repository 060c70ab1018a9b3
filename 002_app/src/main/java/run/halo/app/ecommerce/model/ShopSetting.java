/*
 * Models the shop's settings: contact entries, an optional inquiry redirect URL and two Boolean
 * switches, tied to the group name in GROUP. defaultSetting gives a starting value with no
 * contacts, guest checkout off and the subscription menu on. toUcResponse builds a copy in which
 * both switches are never null.
 */
package run.halo.app.ecommerce.model;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShopSetting {
    public static final String GROUP = "shop";

    @Schema(description = "联系方式")
    private ContactInformation[] contacts;
    @Schema(description = "询价商品跳转链接，为空时使用 contacts 展示联系方式")
    private @Nullable String inquiryRedirectUrl;

    @Schema(description = "是否允许未登录顾客在主题端结账。默认关闭。")
    private Boolean guestCheckoutEnabled;
    @Schema(description = "是否显示个人中心订阅菜单。默认开启，关闭后不影响已有订阅。")
    private Boolean subscriptionMenuEnabled;


    public static ShopSetting defaultSetting() {
        return ShopSetting.builder()
            .contacts(new ContactInformation[0])
            .guestCheckoutEnabled(false)
            .subscriptionMenuEnabled(true)
            .build();
    }

    /**
     * A null guestCheckoutEnabled becomes false and a null subscriptionMenuEnabled becomes true,
     * matching defaultSetting, so two nulls give false and true. The contacts array reference is
     * passed through as is, not copied.
     */
    public static ShopSetting toUcResponse(ShopSetting setting) {
        return ShopSetting.builder()
            .contacts(setting.getContacts())
            .inquiryRedirectUrl(setting.getInquiryRedirectUrl())
            .guestCheckoutEnabled(Boolean.TRUE.equals(setting.getGuestCheckoutEnabled()))
            .subscriptionMenuEnabled(!Boolean.FALSE.equals(setting.getSubscriptionMenuEnabled()))
            .build();
    }

    @Data
    private static class ContactInformation {
        @Schema(requiredMode = REQUIRED, description = "联系信息标签")
        private String label;
        private String icon;

        @Schema(requiredMode = REQUIRED, description = "联系信息类型")
        private ContactType type;
        private String linkLabel;
        private String linkUrl;
        private String image;
        private String imageHref;
        private String help;
    }

    private enum ContactType {
        LINK, IMAGE
    }
}
