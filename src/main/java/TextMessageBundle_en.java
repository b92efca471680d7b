/*
 * English labels for message header fields; all but "DATE" begin with CRLF, so each header starts
 * a new line.
 */
import java.util.ListResourceBundle;

public class TextMessageBundle_en extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        { "DATE",           "Date: "              },
        { "FROM",           "\r\nFrom: "          },
        { "SUB",            "\r\nSubject: "       },
        { "TO",             "\r\nTo: "            }

    };
}
