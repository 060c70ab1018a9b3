package run.halo.post.resrict.read.starter.payment.properties;

import lombok.Data;

/**
 * A provider's settings, read from its Secret; the notify URL is added by the plugin.
 */
@Data
public abstract class BasePayProperties {

    private String notifyUrl;

    public abstract void validate();

    protected abstract void requiredCheck();
}
