import java.util.ListResourceBundle;

/* Localizable character strings */

public class UserNameEntryBundle extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        // LOCALIZE ALL STRINGS to the Locale you are building for 

        // For message box buttons
        { "OK",             "OK"                  },
        { "Details",        "Details"             }

    };

}
