package run.halo.post.resrict.read.starter.payment.properties;

import lombok.Data;

/**
 * A provider's settings, read from its Secret; the notify URL is added by the plugin.
 */
@Data
public abstract class BasePayProperties {

    private String notifyUrl;

    public void validate() {
        requiredCheck();
    }

    protected abstract void requiredCheck();
}
