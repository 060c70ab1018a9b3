// Stand-in for the host's controller: runs one reconciler on the changes of one extension type.
package run.halo.app.extension.controller;

public interface Controller {

    String getName();

    void start();

    void dispose();
}
