package run.halo.post.resrict.read.starter.payment.entity.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the payer is shown: a QR code content, or a form page that submits itself to the provider.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PayOrderResponse {
    private String qrCode;
    private String htmlContent;
}
