import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

public class URLDecoder {

    public static String decode(String s) 
    {
        // Returned delimiters keep "+" and "%" as separate tokens, so the hex digits start the
        // next token; a trailing "%" throws.
        StringTokenizer st = new StringTokenizer(s, "+%", true);
        // Collect bytes, so that the escapes of one UTF-8 character decode together
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        while (st.hasMoreTokens()) {
            byte tmp[];
            String tok = st.nextToken();
            if (tok.equals("+")) {
                sb.write(' ');
            } else if (tok.equals("%")) {
                String code = st.nextToken();
                // Parse as int so escapes from %80 to %FF are taken; write keeps the low byte
                sb.write(Integer.parseInt(code.substring(0, 2), 16));
                tmp = code.substring(2).getBytes(StandardCharsets.UTF_8);
                sb.write(tmp, 0, tmp.length);
            } else {
                tmp = tok.getBytes(StandardCharsets.UTF_8);
                sb.write(tmp, 0, tmp.length);
            }
        }
    
        return new String(sb.toByteArray(), StandardCharsets.UTF_8);
    }
    
}
