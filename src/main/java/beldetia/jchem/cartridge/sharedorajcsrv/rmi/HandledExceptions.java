package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The exceptions reported to SQL as "<100+n>~message", n being the 1-based position in this list.
public class HandledExceptions {

    private static final List<Class<? extends Exception>> HANDLED = Collections.unmodifiableList(
            Arrays.<Class<? extends Exception>>asList(
                    KilledTaskException.class,          // 101
                    JccSecurityException.class,         // 102
                    DuplicateStructureException.class,  // 103
                    IllegalOptionException.class));     // 104

    public static List<Class<? extends Exception>> getHandledExceptions() {
        return HANDLED;
    }
}
