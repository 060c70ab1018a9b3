/*
 * Turns a buyer's checkout request into a priced CheckoutContext. createContext sends each
 * requested item through verify one at a time, in request order. verify takes the item from the
 * buyer's cart or as given. It rejects the item unless it has a variant id, a positive quantity
 * and an enabled variant whose product exists, and it stamps the item with the variant's current
 * price. createContext then sums the lines into the subtotal and marks shipping as required when
 * any line's product is physical; discount and shipping start at zero.
 */
package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;

/**
 * Builds a checkout from the buyer's items: each item is checked against the cart and the
 * catalogue and priced from its variant, and the amounts are calculated.
 */
@Service
@RequiredArgsConstructor
public class CheckoutService {

    private final CartItemRepository cartItemRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    /**
     * Any failing item fails the whole result, so no partial context is built. An empty item list
     * gives a context with no items, a zero subtotal and no shipping.
     */
    public Mono<CheckoutContext> createContext(Long customerId, PrepareCheckoutRequest request) {
        return Flux.fromIterable(request.items())
            .concatMap(item -> verify(customerId, request.source(), item))
            .collectList()
            .map(lines -> {
                // The subtotal is the sum of price times quantity; e.g. 12.50 times 3 plus 4.00
                // times 1 gives 37.50 + 4.00 = 41.50.
                var subtotal = lines.stream()
                    .map(line -> line.item().getPrice()
                        .multiply(BigDecimal.valueOf(line.item().getQuantity())))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Each call gets a new random UUID, so the same request sent twice gives two
                // contexts. The payable amount equals the subtotal while nothing is discounted or
                // charged for shipping.
                return CheckoutContext.builder()
                    .id(UUID.randomUUID().toString())
                    .customerId(customerId)
                    .source(request.source())
                    .selectedAddressId(request.selectedAddressId())
                    .items(lines.stream().map(Line::item).toList())
                    .isShippingRequired(lines.stream().anyMatch(
                        line -> Product.ProductType.PHYSICAL.equals(line.productType())))
                    .calculateResult(CalculateResult.builder()
                        .subtotalAmount(subtotal)
                        .discountAmount(BigDecimal.ZERO)
                        .shippingAmount(BigDecimal.ZERO)
                        .payableAmount(subtotal)
                        .build())
                    .build();
            });
    }

    /**
     * Carries the product type beside the item only for the shipping decision; the context keeps
     * just the items.
     */
    private record Line(VerifiedCheckoutItem item, Product.ProductType productType) {
    }

    private Mono<Line> verify(Long customerId, CheckoutSource source,
        PrepareCheckoutRequest.Item item) {
        Mono<VerifiedCheckoutItem> requested;
        // Any other source, null included, uses the variant and quantity from the request itself.
        if (CheckoutSource.CART.equals(source)) {
            // A cart item counts only in the buyer's own cart, with the cart's variant and
            // quantity.
            requested = Mono.justOrEmpty(item.cartItemId())
                .flatMap(cartItemRepository::findById)
                .filter(cartItem -> Objects.equals(cartItem.getCustomerId(), customerId))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.cartItemNotFound",
                    new Object[] {item.cartItemId()}, "Cart item not found.")))
                .map(cartItem -> VerifiedCheckoutItem.builder()
                    .cartItemId(cartItem.getId())
                    .productVariantId(cartItem.getProductVariantId())
                    .quantity(cartItem.getQuantity())
                    .selectedShippingRateId(item.selectedShippingRateId())
                    .build());
        } else {
            requested = Mono.just(VerifiedCheckoutItem.builder()
                .productVariantId(item.productVariantId())
                .quantity(item.quantity())
                .selectedShippingRateId(item.selectedShippingRateId())
                .build());
        }
        return requested.flatMap(verified -> {
            // These checks run for both sources, so a cart row with quantity 0 is refused as well;
            // e.g. quantity -2 fails here before any lookup.
            if (verified.getProductVariantId() == null || verified.getQuantity() == null
                || verified.getQuantity() <= 0) {
                return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.checkout.invalidItem", null,
                    "A checkout item needs a product variant and a positive quantity."));
            }
            // A missing or disabled variant, or one whose product is gone (zipWhen then completes
            // empty), all end in the same variantUnavailable error, so verify never completes
            // empty.
            return productVariantRepository.findById(verified.getProductVariantId())
                .filter(variant -> Boolean.TRUE.equals(variant.getEnabled()))
                .zipWhen(variant -> productRepository.findById(variant.getProductId()))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.variantUnavailable",
                    new Object[] {verified.getProductVariantId()},
                    "The product variant is not available.")))
                .map(found -> {
                    // The price is the variant's price at checkout time, written onto the item,
                    // never one taken from the cart or the request.
                    verified.setPrice(found.getT1().getPrice());
                    return new Line(verified, found.getT2().getProductType());
                });
        });
    }
}
