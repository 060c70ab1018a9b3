// Stand-in for the host's reference to another extension.
package run.halo.app.extension;

import java.util.Objects;
import lombok.Data;

@Data
public class Ref {

    private String group;

    private String version;

    private String kind;

    private String name;

    public static Ref of(String name, GroupVersionKind gvk) {
        var ref = new Ref();
        ref.setName(name);
        ref.setGroup(gvk.group());
        ref.setVersion(gvk.version());
        ref.setKind(gvk.kind());
        return ref;
    }

    public static Ref of(Extension extension) {
        return of(extension.getMetadata().getName(), extension.groupVersionKind());
    }

    public static boolean groupKindEquals(Ref ref, GroupVersionKind gvk) {
        return Objects.equals(ref.getGroup(), gvk.group())
            && Objects.equals(ref.getKind(), gvk.kind());
    }
}
