// Stand-in for a Windows host's JVM: runs a main class on this machine with os.name set to "Windows 10".
// The JDK picks how it starts processes from os.name when it first needs to, and has no way for Windows
// on this machine: so that choice is made under the real name, before os.name changes.
package windows;

import java.util.Arrays;

public final class RunAsWindows {

    private RunAsWindows() {
    }

    /**
     * @param args the main class to run, then its arguments
     */
    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
