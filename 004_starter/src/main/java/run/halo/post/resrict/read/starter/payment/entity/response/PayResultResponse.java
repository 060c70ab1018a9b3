package run.halo.post.resrict.read.starter.payment.entity.response;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * A verified provider notify; the amount is in fen (1/100 yuan).
 */
@Data
@Builder
public class PayResultResponse {
    private boolean success;
    /**
     * The provider's own trade state.
     */
    private String status;
    private String outTradeNo;
    private int payAmount;
    private String transactionId;
    private Instant successInstant;
}
