/*
 * Mutable data holder for one checkout: Lombok generates accessors, equals, hashCode, toString, a
 * builder and both constructors, and the fields marked nullable may be left unset.
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * Pure Data Context for Checkout Service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckoutContext {
    private String id;

    @Nullable
    private Long customerId;

    private List<VerifiedCheckoutItem> items;
    private Boolean isShippingRequired;
    private CalculateResult calculateResult;
    @Nullable
    private Long selectedAddressId;
    private String customerNotes;
    private Long salesChannelId;
    @Nullable
    private Long selectedPaymentMethodId;
    @Nullable
    private String discountCode;
    @Nullable
    private List<Long> customerCouponIds;
    private CheckoutSource source;
    /**
     * Maps a variant id to the subscription metadata of its order item; the map itself may be
     * null.
     */
    @Nullable
    private Map<Long, OrderItem.SubscriptionMetadata> subscriptionMetadataByVariantId;
    @Nullable
    UserAddressUpsertRequest userAddress;
    @Nullable
    Boolean saveAsNewAddress;
    @Nullable
    private Boolean sessionCart;
    /**
     * The guest token, its hash and the IP address below are skipped by Jackson serialization and
     * left out of the generated toString.
     */
    @JsonIgnore
    @ToString.Exclude
    @Nullable
    private String guestAccessToken;
    @JsonIgnore
    @ToString.Exclude
    @Nullable
    private String guestAccessTokenHash;
    @JsonIgnore
    @ToString.Exclude
    @Nullable
    private String ipAddress;
}
