/*
 * Holds one flag, whether the plugin is licensed.
 */
package run.halo.post.resrict.read.starter.entity.response;

public record LicenseStatus(boolean licensed) {
}
