/*
 * Groups order, payment method and session for reconcilePayment to check against the gateway.
 */
package run.halo.app.ecommerce.payment;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentQueryContext(Order order, PaymentMethod method, PaymentSession session) {
}
