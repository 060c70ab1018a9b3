package run.halo.app.ecommerce.payment;

import java.util.List;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * A payment gateway: its settings form, and paying, checking, notifying and closing payments.
 */
public interface PaymentMethodProvider {

    PaymentProvider getProvider();

    String getDisplayName();

    String getIconUrl();

    List<PaymentScene> getSupportedScenes();

    /**
     * Whether the buyer's client of this request can pay with this provider.
     */
    Mono<Boolean> platformSupported(ServerWebExchange exchange);

    /**
     * The FormKit schema of the provider's settings.
     */
    List<Map<String, Object>> getConfigFormSchema();

    Errors validateSettings(PaymentMethodConfig config);

    Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange);

    /**
     * Brings the session in line with the gateway's record of the payment.
     */
    Mono<Void> reconcilePayment(PaymentQueryContext context);

    /**
     * Handles the gateway's payment notification and answers the gateway.
     */
    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    Mono<Void> closePayment(PaymentSession session, PaymentMethod method);
}
