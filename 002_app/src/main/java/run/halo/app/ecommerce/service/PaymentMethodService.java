/*
 * Lists the payment methods a buyer can choose in a sales channel by pairing stored method rows
 * with the registered PaymentMethodProvider beans by provider name.
 */
package run.halo.app.ecommerce.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;

@Service
@RequiredArgsConstructor
public class PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;

    private final List<PaymentMethodProvider> providers;

    /**
     * The enabled payment methods of the sales channel that the buyer's client can pay with, in
     * their sort order, without their settings.
     */
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {
        // concatMap keeps the rows in sort order. A row whose provider name matches no bean is
        // dropped, and so is a row whose first matching bean rejects the exchange's platform; when
        // several beans share a name, only the first is used.
        return paymentMethodRepository
            .findAllBySalesChannelIdAndEnabledOrderBySortOrder(salesChannelId, true)
            .concatMap(method -> Flux.fromIterable(providers)
                .filter(provider -> provider.getProvider().equals(method.getProvider()))
                .next()
                .filterWhen(provider -> provider.platformSupported(exchange))
                .map(provider -> new PaymentMethodPublicResponse(method.getId(),
                    method.getProvider(), method.getName(), provider.getDisplayName(),
                    provider.getIconUrl())));
    }
}
