// Stand-in for the host's group, version and kind of an extension type.
package run.halo.app.extension;

public record GroupVersionKind(String group, String version, String kind) {

    public static GroupVersionKind fromExtension(Class<? extends Extension> type) {
        var gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("Missing @GVK on " + type.getName());
        }
        return new GroupVersionKind(gvk.group(), gvk.version(), gvk.kind());
    }

    public static GroupVersionKind fromAPIVersionAndKind(String apiVersion, String kind) {
        var gv = GroupVersion.parseAPIVersion(apiVersion);
        return new GroupVersionKind(gv.group(), gv.version(), kind);
    }

    public GroupVersion groupVersion() {
        return new GroupVersion(group, version);
    }

    @Override
    public String toString() {
        return groupVersion() + "/" + kind;
    }
}
