/*
 * Spring application event carrying the payment method whose settings changed; the source is the
 * publisher, and listeners read the method through the generated getter.
 */
package run.halo.app.ecommerce.payment;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * Published when the settings of a payment method changed.
 */
@Getter
public class PaymentConfigChangedEvent extends ApplicationEvent {

    private final PaymentMethod paymentMethod;

    public PaymentConfigChangedEvent(Object source, PaymentMethod paymentMethod) {
        super(source);
        this.paymentMethod = paymentMethod;
    }
}
