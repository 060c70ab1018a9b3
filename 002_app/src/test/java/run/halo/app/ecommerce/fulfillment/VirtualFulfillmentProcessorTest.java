/*
 * Tests automatic delivery of virtual goods. Before each test, a setup method stores a variant
 * with an enabled fixed-content delivery config, an unfulfilled order with one item of quantity 2,
 * and a pending fulfilment that covers both units. The processor's clock is fixed, so completion
 * and retry times can be compared exactly, and it is reset to system UTC afterwards. A listener
 * collects the ids of completed fulfilments from the published events.
 */
package run.halo.app.ecommerce.fulfillment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.data.relational.core.query.Criteria.where;
import static org.springframework.data.relational.core.query.Query.query;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;

import run.halo.app.AppTestSupport;
import run.halo.app.ecommerce.CatalogFixture;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.VirtualDelivery;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.event.FulfillmentCompletedEvent;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.ecommerce.service.CustomerService;

class VirtualFulfillmentProcessorTest extends AppTestSupport {

    /**
     * The fixed instant the processor's clock returns, so completedAt and nextRetryAt are exact
     * values.
     */
    static final Instant NOW = Instant.parse("2030-01-01T00:00:00Z");

    /**
     * The list is static so it outlives each per-test instance, and thread-safe so appends from
     * the event publisher are visible to the test thread.
     */
    static final List<Long> completed = new CopyOnWriteArrayList<>();

    /**
     * Guards against adding the listener again for every test, since the application context is
     * shared and would keep every listener added.
     */
    static boolean listening;

    @Autowired
    VirtualFulfillmentProcessor processor;
    @Autowired
    ConfigurableApplicationContext context;
    @Autowired
    R2dbcEntityTemplate template;
    @Autowired
    ProductRepository products;
    @Autowired
    ProductVariantRepository variants;
    @Autowired
    VirtualDeliveryConfigRepository deliveryConfigs;
    @Autowired
    CustomerService customerService;
    @Autowired
    OrderRepository orders;
    @Autowired
    OrderItemRepository orderItems;
    @Autowired
    FulfillmentRepository fulfillments;
    @Autowired
    FulfillmentItemRepository fulfillmentItems;

    VirtualDeliveryConfig deliveryConfig;
    OrderItem orderItem;
    Fulfillment fulfillment;

    @BeforeEach
    void pendingFulfillmentOfTwoEbooks() {
        if (!listening) {
            context.addApplicationListener((ApplicationListener<FulfillmentCompletedEvent>)
                event -> completed.add(event.getFulfillmentId()));
            listening = true;
        }
        // The processor bean is shared, so the fixed clock must be put back in the after-each
        // method.
        processor.setClock(Clock.fixed(NOW, ZoneOffset.UTC));
        var variant = CatalogFixture.variant(products, variants, Product.ProductType.VIRTUAL,
            "5.00");
        deliveryConfig = new VirtualDeliveryConfig();
        deliveryConfig.setProductVariantId(variant.getId());
        deliveryConfig.setDeliveryType(VirtualDeliveryConfig.DeliveryType.FIXED_CONTENT);
        deliveryConfig.setIsEnabled(true);
        var data = new VirtualDeliveryConfigData();
        data.setContent("https://example.com/ebook.pdf");
        var config = new VirtualDeliveryConfig.DeliveryConfig();
        config.setData(data);
        deliveryConfig.setConfig(config);
        deliveryConfig = deliveryConfigs.save(deliveryConfig).block();

        var order = new Order();
        // nanoTime keeps order codes distinct across tests that share the database.
        order.setOrderCode("F" + System.nanoTime());
        order.setCustomerId(customerService.ensureCustomerByUserId("fulfilment-buyer").block()
            .getId());
        order.setFulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED);
        order = orders.save(order).block();
        orderItem = new OrderItem();
        orderItem.setOrderId(order.getId());
        orderItem.setProductVariantId(variant.getId());
        // The order item and the fulfilment item both hold quantity 2, so one delivery fulfils the
        // whole order.
        orderItem.setQuantity(2);
        orderItem.setPrice(new BigDecimal("5.00"));
        orderItem.setFulfilledQuantity(0);
        orderItem = orderItems.save(orderItem).block();
        fulfillment = new Fulfillment();
        fulfillment.setOrderId(order.getId());
        fulfillment.setStatus(FulfillmentStatus.PENDING);
        fulfillment = fulfillments.save(fulfillment).block();
        var item = new FulfillmentItem();
        item.setFulfillmentId(fulfillment.getId());
        item.setOrderItemId(orderItem.getId());
        item.setQuantity(2);
        fulfillmentItems.save(item).block();
    }

    /**
     * Gives the shared processor bean back the system UTC clock so other tests are not affected by
     * the fixed one.
     */
    @AfterEach
    void systemClock() {
        processor.setClock(Clock.systemUTC());
    }

    private Fulfillment reload() {
        return fulfillments.findById(fulfillment.getId()).block();
    }

    /**
     * Actions are sorted by id, which gives the order in which they were recorded.
     */
    private List<String> historyActions() {
        return template.select(FulfillmentHistory.class)
            .matching(query(where("fulfillment_id").is(fulfillment.getId())).sort(Sort.by("id")))
            .all().map(FulfillmentHistory::getAction).collectList().block();
    }

    @Test
    void deliversRecordsHistoryCountsItemsAndPublishesCompletion() {
        // One call moves the fulfilment from PENDING to COMPLETED. It records an attempt and a
        // delivery in the history, copies the fixed content into a delivery row, counts both units
        // as fulfilled, marks the order fulfilled and publishes the event.
        processor.processFulfillment(fulfillment.getId()).block();

        var done = reload();
        assertThat(done.getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
        assertThat(done.getCompletedAt()).isEqualTo(NOW);
        assertThat(historyActions()).containsExactly("AUTO_ATTEMPT", "DELIVERED");
        assertThat(template.select(VirtualDelivery.class)
            .matching(query(where("order_item_id").is(orderItem.getId()))).one().block()
            .getContent()).isEqualTo("https://example.com/ebook.pdf");
        assertThat(orderItems.findById(orderItem.getId()).block().getFulfilledQuantity())
            .isEqualTo(2);
        var order = orders.findById(orderItem.getOrderId()).block();
        assertThat(order.getFulfillmentStatus()).isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);
        assertThat(order.getFulfilledAt()).isNotNull();
        assertThat(completed).contains(fulfillment.getId());

        // A completed fulfilment is not processed again.
        processor.processFulfillment(fulfillment.getId()).block();
        // The count stays at 2 because a COMPLETED fulfilment gets no new attempt.
        assertThat(historyActions()).hasSize(2);
    }

    @Test
    void failedDeliveryIsScheduledForRetryAndSucceedsOnRetry() {
        // Turning off the only delivery config makes the attempt fail with the "no enabled
        // delivery config" message.
        deliveryConfig.setIsEnabled(false);
        deliveryConfigs.save(deliveryConfig).block();

        processor.processFulfillment(fulfillment.getId()).block();
        var failed = reload();
        assertThat(failed.getStatus()).isEqualTo(FulfillmentStatus.FAILED);
        assertThat(failed.getRetryCount()).isEqualTo(1);
        // The first failure schedules the next retry 5 minutes after the fixed clock.
        assertThat(failed.getNextRetryAt()).isEqualTo(NOW.plus(Duration.ofMinutes(5)));
        assertThat(failed.getFailureMessage())
            .isEqualTo("No enabled delivery config found for product variant "
                + orderItem.getProductVariantId());
        // The second failure raises the count to 2 and the delay to 15 minutes. The call ran
        // although the clock is still before the scheduled retry, so processFulfillment itself
        // does not wait for nextRetryAt.
        processor.processFulfillment(fulfillment.getId()).block();
        assertThat(reload().getRetryCount()).isEqualTo(2);
        assertThat(reload().getNextRetryAt()).isEqualTo(NOW.plus(Duration.ofMinutes(15)));
        // While delivery fails, the order stays UNFULFILLED.
        assertThat(orders.findById(orderItem.getOrderId()).block().getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.UNFULFILLED);

        deliveryConfig.setIsEnabled(true);
        deliveryConfigs.save(deliveryConfig).block();
        // Once the config is enabled again, the same FAILED fulfilment completes on the next call.
        processor.processFulfillment(fulfillment.getId()).block();
        assertThat(reload().getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
        // Each call records an AUTO_ATTEMPT followed by its outcome, so the history keeps both
        // failures before the delivery.
        assertThat(historyActions()).containsExactly("AUTO_ATTEMPT", "FAILED", "AUTO_ATTEMPT",
            "FAILED", "AUTO_ATTEMPT", "DELIVERED");
    }
}
