import java.util.StringTokenizer;

public class URLDecoder extends java.lang.Object {

    public static String decode(String s) 
    {
        StringTokenizer st = new StringTokenizer(s, "+%", true);
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens()) {
            byte tmp[] = new byte[1];
            String tok = st.nextToken();
            if (tok.equals("+")) {
                sb.append(' ');
            } else if (tok.equals("%")) {
                String code = st.nextToken();
                // Parse as int so escapes from %80 to %FF fit in the signed byte
                tmp[0] = (byte)Integer.parseInt(code.substring(0, 2), 16);
                sb.append(new String(tmp));
                sb.append(code.substring(2));
            } else {
                sb.append(tok);
            }
        }
    
        return sb.toString();
    }
    
}
