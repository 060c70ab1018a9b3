/*
 * Tests the mini-program checkout API and the order creation behind it. Prepare is exercised over
 * HTTP as the user "user" and must return items, amounts, the sales channel and payment methods,
 * or a problem detail naming the fault. Submit must be refused while the shop licence is not
 * activated. The last test reaches order creation through CheckoutService and OrderService
 * directly, which skips the licence check.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import run.halo.app.AppTestSupport;
import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;

/**
 * The mini-program checkout: prepare over HTTP, submit refused by the licence check, and the
 * order creation behind that check.
 */
class CheckoutMpTest extends AppTestSupport {

    /**
     * Every endpoint path is built by appending "prepare" or "submit" to this prefix.
     */
    static final String API = "/apis/mp.api.ecommerce.halo.run/v1alpha1/checkout/-/";

    @Autowired
    ProductRepository products;
    @Autowired
    ProductVariantRepository variants;
    @Autowired
    PaymentMethodRepository paymentMethods;
    @Autowired
    SalesChannelRepository salesChannels;
    @Autowired
    CartItemRepository cartItems;
    @Autowired
    OrderRepository orders;
    @Autowired
    OrderItemRepository orderItems;
    @Autowired
    CustomerService customerService;
    @Autowired
    CheckoutService checkoutService;
    @Autowired
    OrderService orderService;

    @Test
    void preparesContextWithItemsProductsAndPaymentMethods() {
        // The "default" channel is the one a request resolves to when it carries no
        // X-Sales-Channel header, as the channelId assertion below shows.
        var channel = salesChannels.findByCode("default").block();
        var method = CatalogFixture.wechatPay(paymentMethods, channel.getId());
        // A virtual and a physical variant are mixed so that one physical item makes shipping
        // required for the whole checkout.
        var ebook = CatalogFixture.variant(products, variants, Product.ProductType.VIRTUAL, "9.90");
        var book = CatalogFixture.variant(products, variants, Product.ProductType.PHYSICAL, "20.00");
        // Payable amount is 2 × 9.90 + 1 × 20.00 = 39.80, which JSON reports as 39.8. The items
        // come back in request order, so items[0] is the e-book. The method saved above is listed
        // with its localized Chinese display name.
        http("user").post().uri(API + "prepare").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("source", "BUY_NOW", "items", List.of(
                Map.of("productVariantId", ebook.getId(), "quantity", 2),
                Map.of("productVariantId", book.getId(), "quantity", 1))))
            .exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items.length()").isEqualTo(2)
            .jsonPath("$.items[0].product.productType").isEqualTo("VIRTUAL")
            .jsonPath("$.items[0].productVariant.id").isEqualTo(ebook.getId())
            .jsonPath("$.items[0].quantity").isEqualTo(2)
            .jsonPath("$.isShippingRequired").isEqualTo(true)
            .jsonPath("$.calculateResult.payableAmount").isEqualTo(39.8)
            .jsonPath("$.salesChannelId").isEqualTo(channel.getId())
            .jsonPath("$.availablePaymentMethods[?(@.id == " + method.getId() + ")].displayName")
            .isEqualTo("微信支付");
    }

    @Test
    void refusesBadItemsUnknownChannelsAndOthersCartItems() {
        var variant = CatalogFixture.variant(products, variants, Product.ProductType.VIRTUAL, "1.00");
        // The cart item belongs to another customer, so the request from "user" must not be able
        // to use it.
        var stranger = customerService.ensureCustomerByUserId("checkout-stranger").block();
        var cartItem = new CartItem();
        cartItem.setCustomerId(stranger.getId());
        cartItem.setProductVariantId(variant.getId());
        cartItem.setQuantity(1);
        cartItem = cartItems.save(cartItem).block();

        // Another customer's cart item is reported as not found, the same answer as for a missing
        // item.
        http("user").post().uri(API + "prepare").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("source", "CART", "items",
                List.of(Map.of("cartItemId", cartItem.getId()))))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("Cart item " + cartItem.getId() + " was not found.");
        // An unknown channel code in the X-Sales-Channel header fails before any item is checked.
        http("user").post().uri(API + "prepare").contentType(MediaType.APPLICATION_JSON)
            .header("X-Sales-Channel", "no-such-channel")
            .bodyValue(Map.of("source", "BUY_NOW", "items",
                List.of(Map.of("productVariantId", variant.getId(), "quantity", 1))))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("Cannot resolve the sales channel of the request.");
        // An empty item list is rejected by validation of the request body, whose message names
        // the field.
        http("user").post().uri(API + "prepare").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("source", "BUY_NOW", "items", List.of()))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("items: must not be empty");
    }

    @Test
    void refusesNonPositiveQuantitiesAndNamesUnknownVariantsInPlainDigits() {
        // 0 and -2 fail the quantity check first. Quantity 1 passes it and then fails on the
        // unknown variant 4242, whose id must appear as plain digits in the message.
        for (var quantity : List.of(0, -2, 1)) {
            http("user").post().uri(API + "prepare").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("source", "BUY_NOW", "items",
                    List.of(Map.of("productVariantId", 4242, "quantity", quantity))))
                .exchange().expectStatus().isBadRequest()
                .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .expectBody().jsonPath("$.detail").isEqualTo(quantity > 0
                    ? "Product variant 4242 is not available."
                    : "A checkout item needs a product variant and a positive quantity.");
        }
    }

    @Test
    void submitIsRefusedWithoutTheShopLicence() {
        // Submit is refused with the licence message even for a minimal request, so this rule
        // holds whatever the item.
        http("user").post().uri(API + "submit").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("source", "BUY_NOW", "items",
                List.of(Map.of("productVariantId", 1, "quantity", 1))))
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The commercial shop licence is not "
                + "activated, so this feature is unavailable. Please contact the administrator.");
    }

    @Test
    void createsUnpaidOrderFromTheBuyersCart() {
        var book = CatalogFixture.variant(products, variants, Product.ProductType.PHYSICAL, "12.50");
        var customer = customerService.ensureCustomerByUserId("checkout-buyer").block();
        // ensureCustomerByUserId is idempotent: a second call for the same user returns the same
        // customer.
        assertThat(customerService.ensureCustomerByUserId("checkout-buyer").block().getId())
            .isEqualTo(customer.getId());
        var cartItem = new CartItem();
        cartItem.setCustomerId(customer.getId());
        cartItem.setProductVariantId(book.getId());
        cartItem.setQuantity(3);
        cartItem = cartItems.save(cartItem).block();

        // The context is built from the cart item id alone; the variant and quantity come from the
        // stored cart row.
        var context = checkoutService.createContext(customer.getId(), new PrepareCheckoutRequest(
            CheckoutSource.CART, null,
            List.of(new PrepareCheckoutRequest.Item(cartItem.getId(), null, null, null)))).block();
        // Channel, notes and address are filled in on the context before createOrder, which stores
        // them on the order.
        context.setSalesChannelId(salesChannels.findByCode("default").block().getId());
        context.setCustomerNotes("Leave at the door");
        context.setUserAddress(new UserAddressUpsertRequest("Li Lei", "13500000000", "Zhejiang",
            "Hangzhou", "Xihu", "1 Lake Road"));
        // Calling the service directly skips the HTTP submit path and its licence check.
        var created = orderService.createOrder(customer.getId(), context).block();

        // Three items at 12.50 give a payable amount of 37.50.
        assertThat(created.payableAmount()).isEqualByComparingTo("37.50");
        var order = orders.findById(created.orderId()).block();
        assertThat(order.getOrderCode()).isEqualTo(created.orderCode());
        assertThat(order.getStatus()).isEqualTo(Order.OrderStatus.PENDING);
        assertThat(order.getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.UNPAID);
        assertThat(order.getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.UNFULFILLED);
        assertThat(order.getCustomerNotes()).isEqualTo("Leave at the door");
        assertThat(order.getShippingAddress().getDetail()).isEqualTo("1 Lake Road");
        // A new order gets an expiry time later than its creation time.
        assertThat(order.getExpireAt()).isAfter(order.getCreatedAt());
        // One order item is written, copying the cart's variant and quantity and the variant's
        // price, with nothing fulfilled yet.
        assertThat(orderItems.findAllByOrderId(order.getId()).collectList().block())
            .singleElement()
            .satisfies(item -> {
                assertThat(item.getProductVariantId()).isEqualTo(book.getId());
                assertThat(item.getQuantity()).isEqualTo(3);
                assertThat(item.getPrice()).isEqualByComparingTo(new BigDecimal("12.50"));
                assertThat(item.getFulfilledQuantity()).isZero();
            });
    }
}
