package run.halo.app.ecommerce.payment;

/**
 * How the client goes on after a payment was initiated: pay in the mini program, show a QR code,
 * follow a redirect, or nothing more to do.
 */
public enum PaymentResponseType {
    MINI_PROGRAM,
    QRCODE_URL,
    REDIRECT_URL,
    DIRECT
}
