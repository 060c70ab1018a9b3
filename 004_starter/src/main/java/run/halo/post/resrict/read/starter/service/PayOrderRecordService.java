/*
 * Declares the pay-order operations behind the plugin's endpoints, each returning a Mono:
 * answering a provider's payment notify, starting a payment for an order with one provider
 * setting, and reading, creating, searching, deleting and canceling PayOrderRecord extensions.
 */
package run.halo.post.resrict.read.starter.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.PayOrderRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.PayOrderRecordRes;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;

public interface PayOrderRecordService {

    /**
     * Handles a payment provider's notify for the provider setting named in the path.
     */
    Mono<ServerResponse> paymentNotify(ServerRequest request);

    /**
     * Starts the payment of an order with one provider setting.
     */
    Mono<PayOrderResponse> qrCodeByPayment(String orderName, String provider, String payType,
        String userAgent, String clientIp);

    Mono<PayOrderRecord> get(String name);

    Mono<PayOrderRecord> create(PayRecordRequest request);

    /**
     * Returns one page of PayOrderRecordRes items rather than raw records, filtered by the console
     * query.
     */
    Mono<ListResult<PayOrderRecordRes>> search(PayOrderRecordConsoleEndpoint.PayOrderRecordQuery query);

    Mono<PayOrderRecord> delete(String name);

    /**
     * Cancel and delete both go by the record's metadata name; the console tests expect cancel to
     * accept only a pending order, and delete only a canceled one.
     */
    Mono<PayOrderRecord> cancel(String name);
}
