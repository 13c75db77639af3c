/*
 * A checked exception type that can be created with or without a message.
 */
package beldetia.jchem.cartridge.oraresident.jcservcli;

public class ServiceEndPointUnavailable extends Exception {
    public ServiceEndPointUnavailable() {
        super();
    }

    public ServiceEndPointUnavailable(String msg) {
        super(msg);
    }
}
