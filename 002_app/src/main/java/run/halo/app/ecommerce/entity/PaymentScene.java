package run.halo.app.ecommerce.entity;

/**
 * Where the buyer pays: a desktop browser, a mobile browser or a mini program.
 */
public enum PaymentScene {
    PC_WEB,
    MOBILE_WEB,
    MINI_PROGRAM
}
