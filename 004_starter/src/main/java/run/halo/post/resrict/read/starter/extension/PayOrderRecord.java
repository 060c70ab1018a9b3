/*
 * Defines the PayOrderRecord custom resource: spec holds what is bought, by whom and in which
 * state, and paymentInfo holds what the provider reported.
 */
package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;

/**
 * A user's order to read one post or single page; the amount is in fen (1/100 yuan).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "PayOrderRecord",
    plural = "payorderrecords", singular = "payorderrecord")
public class PayOrderRecord extends AbstractExtension {

    private Spec spec;

    /**
     * Kept beside spec rather than inside it.
     */
    private PaymentInfo paymentInfo;

    @Data
    public static class Spec {
        /**
         * Post or SinglePage.
         */
        private String kind;
        private String objId;
        /**
         * The user who placed the order.
         */
        private String owner;
        private String permalink;
        private Status status;
        private Instant expiredAt;
        /**
         * Price in fen, for example 990 for 9.90 yuan.
         */
        private int amount;
    }

    /**
     * The constant names are lowercase, so their serialized form is these exact words.
     */
    public enum Status {
        pending,
        paid,
        canceled
    }

    @Data
    public static class PaymentInfo {
        /**
         * Which of the three providers took the payment.
         */
        private PayProvider provider;
        /**
         * The provider's transaction id.
         */
        private String oid;
        /**
         * When the provider reported the payment.
         */
        private Instant payInstant;
    }
}
