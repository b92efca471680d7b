import java.util.ListResourceBundle;

/* Localizable character strings */

public class TextMessageBundle extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        // LOCALIZE ALL STRINGS to the Locale you are building for 

        // For text mail headers
        { "DATE",           "Date: "              },
        { "FROM",           "\r\nFrom: "          },
        { "SUB",            "\r\nSubject: "       },
        { "TO",             "\r\nTo: "            }

    };

}
