import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends form data to a web server by HTTP POST or GET and returns the
 * stream of the server's answer.
 */
public class TrivantisHttp {
    URL url;

    public TrivantisHttp(URL u) {
        url = u;
    }

    // POST the properties as an application/x-www-form-urlencoded body
    public InputStream sendPostMessage(Properties props, boolean verbose) throws IOException {
        String strBody = encodeProperties(props);

        if (verbose) {
            System.out.println("POST " + url + "\r\n" + strBody);
        }

        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = conn.getOutputStream();
        out.write(strBody.getBytes("UTF-8"));
        out.close();

        return conn.getInputStream();
    }

    // GET the URL as it is
    public InputStream sendGetMessage(boolean verbose) throws IOException {
        return sendGetMessage(null, verbose);
    }

    // GET the URL with the properties as its query string
    public InputStream sendGetMessage(Properties props, boolean verbose) throws IOException {
        URL u = url;

        if (props != null && !props.isEmpty()) {
            String strSep = (url.getQuery() == null) ? "?" : "&";
            u = new URL(url.toExternalForm() + strSep + encodeProperties(props));
        }

        if (verbose) {
            System.out.println("GET " + u);
        }

        return u.openStream();
    }

    protected static String encodeProperties(Properties props) throws IOException {
        StringBuffer sb = new StringBuffer();

        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String strName = (String) e.nextElement();

            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(strName, "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(props.getProperty(strName), "UTF-8"));
        }

        return sb.toString();
    }
}
