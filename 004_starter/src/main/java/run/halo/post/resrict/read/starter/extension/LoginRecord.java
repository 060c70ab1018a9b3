package run.halo.post.resrict.read.starter.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A signed-in read of a restricted object; only registered: nothing reads or writes it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "post.restrict.halo.run", version = "v1alpha1", kind = "LoginRecord",
    plural = "loginrecords", singular = "loginrecord")
public class LoginRecord extends AbstractExtension {
}
