/*
 * Reactive CRUD for customers; findByUserId is a derived query that completes empty when no
 * customer has that user id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

public interface CustomerRepository extends ReactiveCrudRepository<Customer, Long> {

    Mono<Customer> findByUserId(String userId);
}
