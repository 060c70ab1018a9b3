/*
 * Defines the PayProviderSetting custom resource: its spec says whether a provider is offered,
 * which provider it is, and where its settings live.
 */
package run.halo.post.resrict.read.starter.extension;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;

/**
 * One payment provider; its keys are read from the Secret named by {@code secretName}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "PayProviderSetting",
    plural = "payprovidersettings", singular = "payprovidersetting")
public class PayProviderSetting extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {
        /**
         * Switches this provider on or off.
         */
        private boolean enable;
        /**
         * The provider this setting configures.
         */
        private PayProvider provider;
        /**
         * Plain setting values stored on the resource itself, apart from the Secret.
         */
        private Map<String, String> setting;
        private String secretName;
    }
}
