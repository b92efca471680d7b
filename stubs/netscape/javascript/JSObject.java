/*
 * Stand-in for netscape.javascript.JSObject, the browser's LiveConnect class of the
 * Java Plug-in, which no registry serves. Its window evaluates nothing: it prints each
 * script that the applet asks the page to evaluate, so that a run shows what was asked.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String strScript) {
        System.out.println("eval: " + strScript);
        return null;
    }
}
