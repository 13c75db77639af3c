// Replaces the JChem server's user defined functions ("UserDefFuncServer"): a user function is a class on
// the server's classpath implementing java.util.function.Function<String[], String> with a public
// no-argument constructor; single(name, delim, params) applies a new instance to params split at delim.
package beldetia.jchem.cartridge.jcserver;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.UserDefFunc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;

import java.util.function.Function;
import java.util.regex.Pattern;

public class UserDefFuncService implements UserDefFunc {

    private final JcServerMain server;

    public UserDefFuncService(JcServerMain server) {
        this.server = server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String single(String name, String delim, String params) {
        Function<Object, Object> function;
        try {
            Class<?> c = Class.forName(name, false, getClass().getClassLoader());
            if (!Function.class.isAssignableFrom(c)) {
                throw new IllegalArgumentException("Not a user function (java.util.function.Function): " + name);
            }
            function = (Function<Object, Object>) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No user function " + name + ": " + e, e);
        }
        String[] args = params == null ? new String[0]
                : delim == null || delim.isEmpty() ? new String[] {params} : params.split(Pattern.quote(delim), -1);
        TaskInfo task = server.tasks.start(null, null, "User function " + name);
        try {
            Object result = function.apply(args);
            return result == null ? null : result.toString();
        } finally {
            server.tasks.end(task);
        }
    }
}
