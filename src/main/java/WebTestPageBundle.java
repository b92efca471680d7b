import java.util.ListResourceBundle;

/* Localizable character strings */

public class WebTestPageBundle extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        // LOCALIZE ALL STRINGS to the Locale you are building for 

        // For test results
        { "Q",              "Question "                       },
        { "YAC",            "Your answer (correct): "         },
        { "YANA",           "You did not answer this question.\r\n" },
        { "YA",             "Your answer: "                   },
        { "CA",             "Correct answer: "                },
        { "NA",             "(no answer)"                     }

    };

}
