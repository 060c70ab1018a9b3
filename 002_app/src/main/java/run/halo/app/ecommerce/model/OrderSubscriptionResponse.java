/*
 * Billing interval and interval count of one subscription order item.
 */
package run.halo.app.ecommerce.model;

public record OrderSubscriptionResponse(Long orderItemId, String interval, Integer intervalCount) {
}
