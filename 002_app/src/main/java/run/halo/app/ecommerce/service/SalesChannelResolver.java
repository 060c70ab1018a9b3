package run.halo.app.ecommerce.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;

/**
 * The sales channel a request comes through: the channel code in header X-Sales-Channel, else
 * the "default" channel. Empty when no channel has that code.
 */
@Service
@RequiredArgsConstructor
public class SalesChannelResolver {

    static final String HEADER = "X-Sales-Channel";

    static final String DEFAULT_CODE = "default";

    private final SalesChannelRepository salesChannelRepository;

    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        var code = exchange.getRequest().getHeaders().getFirst(HEADER);
        return salesChannelRepository.findByCode(StringUtils.hasText(code) ? code : DEFAULT_CODE);
    }
}
