// Stand-in for the host's scheme: an extension type with its names.
package run.halo.app.extension;

public record Scheme(Class<? extends Extension> type, GroupVersionKind groupVersionKind,
                     String plural, String singular) {

    public static Scheme buildFromType(Class<? extends Extension> type) {
        var gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("Missing @GVK on " + type.getName());
        }
        return new Scheme(type, GroupVersionKind.fromExtension(type), gvk.plural(),
            gvk.singular());
    }
}
