/*
 * Exposes a customer's id and user id, leaving out the creation time.
 */
package run.halo.app.ecommerce.model;

public record CustomerResponse(Long id, String userId) {
}
