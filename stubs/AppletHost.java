/*
 * AppletHost: stand-in for the web browser that hosts the Title Manager applet.
 * It does the host's part and no more: it gives TitleMgrApplet the applet tag's params,
 * puts it in a Frame, calls init() and start(), then calls the applet's public methods
 * as the page's JavaScript does, one call a line of standard input, and prints what
 * each returns; at the end of input it calls stop() and destroy().
 *
 *   java --limit-modules java.se -cp target/classes AppletHost <document base URL> [name=value ...]
 *
 * A line is written as the page writes the call: setVariable("Question_1", "True", null)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

public class AppletHost implements AppletStub {
    Properties propParams = new Properties();
    URL urlBase;

    // Loads the applet as a page does, with its document base and the applet tag's params
    public static TitleMgrApplet load(String strBase, String[] arrParams) throws IOException {
        AppletHost host = new AppletHost();
        host.urlBase = new URL(strBase);
        for (int i = 0; i < arrParams.length; i++) {
            int pos = arrParams[i].indexOf('=');
            host.propParams.put(arrParams[i].substring(0, pos), arrParams[i].substring(pos + 1));
        }

        int w = Integer.parseInt(host.propParams.getProperty("width", "0"));
        int h = Integer.parseInt(host.propParams.getProperty("height", "0"));

        TitleMgrApplet applet = new TitleMgrApplet();
        applet.setStub(host);
        Frame frame = new Frame("TitleMgrApplet");
        frame.setLayout(null);
        frame.add(applet);
        applet.setSize(w, h);
        frame.setSize(w, h);
        if (w > 0 && h > 0) {
            frame.setVisible(true);
        }

        applet.init();
        applet.start();
        return applet;
    }

    // Calls the applet's public method that a line of page script names
    static void call(Applet applet, String strLine) throws Exception {
        StreamTokenizer st = new StreamTokenizer(new StringReader(strLine));
        st.ordinaryChar('/');
        st.wordChars('_', '_');
        if (st.nextToken() != StreamTokenizer.TT_WORD) {
            return;
        }
        String strName = st.sval;
        ArrayList<Object> arrArgs = new ArrayList<Object>();
        st.nextToken();     // the '('
        while (st.nextToken() != ')' && st.ttype != StreamTokenizer.TT_EOF) {
            if (st.ttype == ',') {
                continue;
            }
            if (st.ttype == StreamTokenizer.TT_NUMBER) {
                arrArgs.add(new Double(st.nval));
            } else if (st.ttype == StreamTokenizer.TT_WORD) {
                arrArgs.add(st.sval.equals("null") ? null : Boolean.valueOf(st.sval));
            } else {
                arrArgs.add(st.sval);   // a quoted string
            }
        }

        Method[] arrMethods = applet.getClass().getMethods();
        for (int i = 0; i < arrMethods.length; i++) {
            Class[] arrTypes = arrMethods[i].getParameterTypes();
            if (arrMethods[i].getName().equals(strName) && arrTypes.length == arrArgs.size()) {
                Object[] arrValues = new Object[arrTypes.length];
                for (int j = 0; j < arrTypes.length; j++) {
                    arrValues[j] = convert(arrArgs.get(j), arrTypes[j]);
                }
                Object result = arrMethods[i].invoke(applet, arrValues);
                if (arrMethods[i].getReturnType() != void.class) {
                    System.out.println(result);
                }
                return;
            }
        }
        System.out.println("No method " + strName + " with " + arrArgs.size() + " arguments: " + strLine);
    }

    // Converts a script value to the type of the parameter, as LiveConnect does
    static Object convert(Object value, Class type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            if (value instanceof Double && ((Double) value).doubleValue() == ((Double) value).longValue()) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
        if (type == int.class) {
            if (value instanceof String) {
                return Integer.valueOf((String) value);
            }
            return new Integer(((Double) value).intValue());
        }
        if (type == boolean.class) {
            if (value instanceof String) {
                return Boolean.valueOf(((String) value).length() > 0);
            }
            if (value instanceof Double) {
                return Boolean.valueOf(((Double) value).doubleValue() != 0);
            }
        }
        return value;
    }

    public static void main(String[] args) throws Exception {
        String[] arrParams = new String[args.length - 1];
        System.arraycopy(args, 1, arrParams, 0, arrParams.length);
        TitleMgrApplet applet = load(args[0], arrParams);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String strLine;
        while ((strLine = in.readLine()) != null) {
            try {
                call(applet, strLine);
            } catch (Exception e) {
                System.out.println(strLine + ": " + e);
            }
        }

        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return urlBase;
    }

    public URL getCodeBase() {
        return urlBase;
    }

    public String getParameter(String name) {
        return propParams.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
