package run.halo.app.ecommerce.service;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.repository.CustomerRepository;

@Service
@RequiredArgsConstructor
public class CustomerService {

    private final CustomerRepository customerRepository;

    private final Clock clock = Clock.systemUTC();

    /**
     * The customer of the user, created on first use. Two first uses at once create one
     * customer: the loser of the unique user id reads the winner's.
     */
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(Mono.defer(() -> {
                var customer = new Customer();
                customer.setUserId(userId);
                customer.setCreatedAt(clock.instant());
                return customerRepository.save(customer)
                    .onErrorResume(DataIntegrityViolationException.class,
                        e -> customerRepository.findByUserId(userId));
            }));
    }
}
