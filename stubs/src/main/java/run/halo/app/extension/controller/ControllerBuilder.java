// Stand-in for the host's controller builder.
package run.halo.app.extension.controller;

import run.halo.app.extension.Extension;
import run.halo.app.extension.InMemoryExtensionClient;

public class ControllerBuilder {

    private final Reconciler<Reconciler.Request> reconciler;

    private final InMemoryExtensionClient client;

    private Extension extension;

    private boolean syncAllOnStart;

    private int workerCount = 1;

    public ControllerBuilder(Reconciler<Reconciler.Request> reconciler,
        InMemoryExtensionClient client) {
        this.reconciler = reconciler;
        this.client = client;
    }

    public ControllerBuilder extension(Extension extension) {
        this.extension = extension;
        return this;
    }

    public ControllerBuilder syncAllOnStart(boolean syncAllOnStart) {
        this.syncAllOnStart = syncAllOnStart;
        return this;
    }

    public ControllerBuilder workerCount(int workerCount) {
        this.workerCount = workerCount;
        return this;
    }

    public Controller build() {
        if (extension == null) {
            throw new IllegalStateException("The watched extension is required");
        }
        return new DefaultController(reconciler, client, extension.groupVersionKind(),
            syncAllOnStart, Math.max(workerCount, 1));
    }
}
