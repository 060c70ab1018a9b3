/*
 * Input to initiatePayment: method, order, session, amount, description, notify and return URLs,
 * the external URL and the client's preferred response type.
 */
package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;
import java.net.URL;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentInitiateContext(
    PaymentMethod method,
    Order order,
    PaymentSession session,
    BigDecimal amount,
    String description,
    String notifyUrl,
    String returnUrl,
    URL externalUrl,
    PaymentResponseType preferredResponseType
) {
}
