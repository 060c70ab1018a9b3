// Stand-in for Nitrite's support module (org.dizitart:nitrite-support, not served here): the
// options of a JSON import, i.e. how to open the database the export is read into.
package org.dizitart.no2.support.exchange;

import java.util.function.Supplier;
import org.dizitart.no2.Nitrite;

public class ImportOptions {

    private Supplier<Nitrite> nitriteFactory;

    public Supplier<Nitrite> getNitriteFactory() {
        return nitriteFactory;
    }

    public void setNitriteFactory(Supplier<Nitrite> nitriteFactory) {
        this.nitriteFactory = nitriteFactory;
    }
}
