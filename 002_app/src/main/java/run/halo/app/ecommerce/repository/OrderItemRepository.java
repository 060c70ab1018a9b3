package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;

public interface OrderItemRepository extends ReactiveCrudRepository<OrderItem, Long> {

    Flux<OrderItem> findAllByOrderId(Long orderId);

    /**
     * Adds to the fulfilled quantity unless that would pass the ordered quantity, so a fulfilment
     * counted twice changes no row (0 is answered).
     */
    @Modifying
    @Query("UPDATE order_item SET fulfilled_quantity = fulfilled_quantity + :quantity"
        + " WHERE id = :orderItemId AND fulfilled_quantity + :quantity <= quantity")
    Mono<Integer> incrementFulfilledQuantity(Long orderItemId, Integer quantity);
}
