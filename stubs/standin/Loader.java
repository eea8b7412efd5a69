// Stand-in for the URLClassLoader that was the system class loader of Java 8 servers.
package standin;

import java.net.*;

public class Loader extends URLClassLoader {
    public Loader(ClassLoader parent) { super(new URL[0], parent); }
}
