/*
 * Exposes two POST routes for mini-program checkout that keep no checkout state between calls.
 * Prepare validates the body, resolves the sales channel and the logged-in customer, and has
 * CheckoutService build a context, which it then fills with variant, product and payment method
 * data. Submit first needs the cached license check to report true. It then rebuilds the same
 * context from the client's full request and copies the submitted notes, address, payment method
 * and caller IP onto it. Finally it checks the expected payable amount, creates the order, and
 * deletes the used cart items when the checkout came from the cart.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutContextResponse;
import run.halo.app.ecommerce.model.CheckoutItemResponse;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.MpCheckoutSubmitRequest;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.license.CheckLicense;

/**
 * MP API for mobile checkout with stateless server design.
 *
 * <p>This router provides two endpoints:
 * <ul>
 *     <li>{@code POST /checkout/-/prepare}: Creates a checkout context for immediate display.</li>
 *     <li>{@code POST /checkout/-/submit}: Creates an order directly from the submitted data.</li>
 * </ul>
 *
 * <p>The mini-program stores the context locally (via prepare) and submits it back
 * when creating the order (via submit), leaving no server-side checkout state.
 *
 * @see MpCheckoutSubmitRequest
 * @see PrepareCheckoutRequest
 */
@Slf4j
@Component
@AllArgsConstructor
class CheckoutMpRouter implements CustomEndpoint {

    private final CheckoutService checkoutService;
    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;
    private final CartItemRepository cartItemRepository;
    private final Validator validator;
    private final CustomerService customerService;
    private final OrderService orderService;
    private final SalesChannelResolver salesChannelResolver;
    private final PaymentMethodService paymentMethodService;

    // 有缓存时一分钟一次检测， 无缓存时不缓存结果则一直检测。
    private final Mono<Boolean> checkLicense = CheckLicense.hasLicensedMono("product-halo-commercial")
        .cache(licensed -> licensed
                ? Duration.ofMinutes(1)
                : Duration.ZERO,
            t -> Duration.ZERO,
            () -> Duration.ofMinutes(1));

    /**
     * The returned group and version identify the API these routes belong to, so changing the
     * string changes where clients reach both endpoints.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag groups both operations together in the generated API docs, and each operationId
        // must stay unique among documented operations.
        final var tag = "EcommerceCheckoutMp";
        return SpringdocRouteBuilder.route()
            .POST("/checkout/-/prepare", this::prepareCheckout,
                builder -> builder.operationId("MpPrepareCheckout")
                    .tag(tag)
                    .description("Prepare checkout context for mini-program. Returns the created checkout context as JSON. Client should cache this locally.")
                    .requestBody(requestBodyBuilder().implementation(PrepareCheckoutRequest.class))
                    .response(responseBuilder()
                        .implementation(CheckoutContextResponse.class)
                    ))
            .POST("/checkout/-/submit", this::submitCheckout,
                builder -> builder.operationId("MpSubmitCheckout")
                    .tag(tag)
                    .description("Submit checkout and create an order. Client sends full checkout data (no server-side context storage required).")
                    .requestBody(requestBodyBuilder().implementation(MpCheckoutSubmitRequest.class))
                    .response(responseBuilder()
                        .implementation(OrderCreateResponse.class)
                    ))
            .build();
    }

    /**
     * Steps run in order: body, validation, sales channel, customer, context, response. An empty
     * body or a missing username leaves the chain empty, so no later step runs. The sales channel
     * id is set on the context only after createContext returns, so toResponse reads it from the
     * context rather than from the request.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(PrepareCheckoutRequest.class)
            .flatMap(body -> {
                // Any field error stops the chain with RequestBodyValidationException before the
                // sales channel or customer is looked up.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(request -> salesChannelResolver.resolve(serverRequest.exchange())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.cannotResolveSalesChannel",
                    null, "Cannot resolve sales channel from the request.")))
                .flatMap(salesChannel -> currentCustomerId()
                    .flatMap(customerId -> checkoutService.createContext(customerId, request))
                    .doOnNext(context -> context.setSalesChannelId(salesChannel.getId()))
                )
            )
            .flatMap(context -> toResponse(context, serverRequest)
                .flatMap(response -> ServerResponse.ok().bodyValue(response))
            );
    }

    /**
     * The license gate comes before the body is read because of then(...), so an unlicensed call
     * never parses or validates the request. The context is rebuilt from the submitted source,
     * address id and items, so the client's cached prepare result is only used for display.
     */
    private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
        // The cache keeps a true result for one minute but caches neither false nor errors. An
        // unlicensed site is therefore re-checked on every call. An error from the check is not
        // turned into the BadRequestException below; it fails the request as is.
        return checkLicense.filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(() -> new BadRequestException("problemDetail.ecommerce.license.notActivated", null,
                "Halo 商城版授权未激活，无法使用此功能。请尝试联系管理员。")))
            .then(serverRequest.bodyToMono(MpCheckoutSubmitRequest.class))
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(submitRequest -> salesChannelResolver.resolve(serverRequest.exchange())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.cannotResolveSalesChannel",
                    null, "Cannot resolve sales channel from the request.")))
                .flatMap(salesChannel -> {
                    // Build a PrepareCheckoutRequest from the submit request
                    var prepareRequest = new PrepareCheckoutRequest(
                        submitRequest.source(),
                        submitRequest.selectedAddressId(),
                        submitRequest.items()
                    );

                    // Only the customer resolved from the current session is used, never an id
                    // from the body, and that same customerId is passed on to createOrder.
                    return currentCustomerId()
                        .flatMap(customerId -> checkoutService.createContext(customerId, prepareRequest)
                            .doOnNext(context -> {
                                // The doOnNext step only copies submitted fields onto the freshly
                                // created context, and it happens before the amount check and
                                // before order creation.
                                context.setSalesChannelId(salesChannel.getId());
                                context.setCustomerNotes(submitRequest.customerNotes());

                                context.setUserAddress(submitRequest.userAddress());
                                // Both the inline address and the save-as-new flag come straight
                                // from the request, and the order service receives them through
                                // the context.
                                context.setSaveAsNewAddress(submitRequest.saveAsNewAddress());

                                context.setSelectedPaymentMethodId(submitRequest.selectedPaymentMethodId());

                                // The IP is read from the server request itself rather than from
                                // any body field.
                                context.setIpAddress(IpAddressUtils.getIpAddress(serverRequest));
                            })
                            .flatMap(context -> {
                                // The amount check is optional: a null expected amount skips it
                                // and the order is created at whatever payable amount
                                // createContext computed.
                                var expectedAmount = submitRequest.expectedPayableAmount();
                                if (expectedAmount != null) {
                                    var actualAmount = context.getCalculateResult().getPayableAmount();
                                    // compareTo compares numeric value, so a mismatch in either
                                    // direction fails the request. For example, an expected 99.00
                                    // against an actual 98.50 gives a nonzero result, and the
                                    // request ends with the priceChanged problem detail without
                                    // creating an order.
                                    if (expectedAmount.compareTo(actualAmount) != 0) {
                                        return Mono.error(new BadRequestException(
                                            "problemDetail.ecommerce.checkout.priceChanged",
                                            null,
                                            "The price has changed, please review your order before submitting."
                                        ));
                                    }
                                }
                                // Cart cleanup starts only after createOrder emits a response, and
                                // that response is re-emitted only once the delete completes. An
                                // error from the delete becomes the error of the whole request.
                                return orderService.createOrder(customerId, context)
                                    .flatMap(response -> cleanUpCartItems(context)
                                        .thenReturn(response));
                            })
                        );
                })
            )
            .flatMap(orderCreateResponse -> ServerResponse.ok().bodyValue(orderCreateResponse));
    }

    /**
     * Returns empty for any source other than CART. For cart checkouts it removes only the cart
     * rows that were checked out: null and non-positive ids are dropped and duplicates collapse in
     * the set. For example, item cart ids 5, null, 0 and 5 yield a delete of {5}.
     */
    private Mono<Void> cleanUpCartItems(CheckoutContext context) {
        if (!CheckoutSource.CART.equals(context.getSource())) {
            return Mono.empty();
        }
        var cartItemIds = context.getItems().stream()
            .map(VerifiedCheckoutItem::getCartItemId)
            .filter(Objects::nonNull)
            .filter(id -> id > 0)
            .collect(Collectors.toSet());
        // Skipping the repository call for an empty set avoids a delete with no ids, for example
        // when the cart items carry no cart item ids.
        if (cartItemIds.isEmpty()) {
            return Mono.empty();
        }
        return cartItemRepository.deleteAllById(cartItemIds);
    }

    /**
     * Maps the current username to a customer through CustomerService and returns that customer's
     * id. With no authenticated username the result is empty, and both handlers then stop without
     * creating a context.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }

    /**
     * Uses two batched lookups instead of one query per item. Variants are found by the
     * deduplicated variant ids, and products by the product ids taken from the variants found.
     * Items are then built in the context's own order, pairing each with its variant and product
     * from the two maps.
     */
    private Mono<CheckoutContextResponse> toResponse(
        CheckoutContext checkoutContext,
        ServerRequest serverRequest) {
        var productVariantIds = checkoutContext.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());
        // collectMap keys each variant by id, so the per-item lookup below is a map access rather
        // than a repository call.
        return productVariantRepository.findAllById(productVariantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap -> {
                var productIds = variantMap.values().stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                return productRepository.findAllById(productIds)
                    .collectMap(Product::getId)
                    .flatMap(productMap -> {
                        // Quantity, shipping rate and price come from the verified context item,
                        // while the variant and product blocks come from the repository rows.
                        var items = checkoutContext.getItems().stream()
                            .map(item -> {
                                var productVariant = variantMap.get(item.getProductVariantId());
                                var product = productMap.get(productVariant.getProductId());
                                return CheckoutItemResponse.builder()
                                    .productVariant(ProductVariantResponse.toResponse(
                                        productVariant))
                                    .product(ProductResponse.mapProduct(product))
                                    .quantity(item.getQuantity())
                                    .selectedShippingRateId(item.getSelectedShippingRateId())
                                    .price(item.getPrice())
                                    .build();
                            }).toList();
                        // Payment methods are listed for the channel stored on the context. An
                        // empty result or any error from the listing becomes an empty list, so the
                        // prepare response is still returned, just with no available methods.
                        var salesChannelId = checkoutContext.getSalesChannelId();
                        return paymentMethodService.listBySalesChannelPublic(salesChannelId,
                                serverRequest.exchange())
                            .collectList()
                            .defaultIfEmpty(List.of())
                            .onErrorReturn(List.of())
                            .map(paymentMethods -> CheckoutContextResponse.builder()
                                .id(checkoutContext.getId())
                                .items(items)
                                .isShippingRequired(checkoutContext.getIsShippingRequired())
                                .source(checkoutContext.getSource())
                                .selectedAddressId(checkoutContext.getSelectedAddressId())
                                .userAddress(checkoutContext.getUserAddress())
                                .calculateResult(checkoutContext.getCalculateResult())
                                .salesChannelId(salesChannelId)
                                .availablePaymentMethods(paymentMethods)
                                .build());
                    });
            });
    }
}
