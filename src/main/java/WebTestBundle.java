/*
 * Holds the text that the web test shows while loading a test file, in its submit error dialogs
 * and in its text results, with each string looked up by a short key through the ResourceBundle
 * mechanism.
 */
import java.util.ListResourceBundle;

/* Localizable character strings */

public class WebTestBundle extends ListResourceBundle {
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy; ListResourceBundle reads it once to
        // build its key lookup, so each key must stay unique and each value must stay a String for
        // getString.
        return contents;
    }
    
    /**
     * Several values, such as LF and ERRPT, end in a colon and a space so that text appended after
     * them reads as one line, while PASS and FAIL carry their own CRLF. A key missing here makes
     * getString throw MissingResourceException, and a translation goes in a class with a locale
     * suffix, such as WebTestBundle_fr.
     */
    static final Object[][] contents = {
        // LOCALIZE ALL STRINGS to the Locale you are building for 

        // For loading the test file
        { "LF",             "Loading test file: "             },
        { "ERRIF",          "Unable to find the test file."   },
        { "ERRIT",          "Invalid test file."              },

        // For submit error dialogs
        { "ERRMU",          "MalformedURL Exception! "        },
        { "ERRNQ",          "Unable to record test results: the test is not known to CourseMill." },
        { "ERRAS",          "Unable to record test results: the test has already been submitted." },
        { "ERRLI",          "Unable to record test results: you are not logged in to CourseMill." },
        { "ERRST",          "Unable to record test results: unexpected status from CourseMill." },
        { "ERRPT",          "Unable to post test results: "   },
        { "ERRSE",          "Security Error, cannot send results: " },
        { "ERRUH",          "Unable to find local host, cannot send results: " },
        { "ERRME",          "Error in mail protocol, cannot send results: " },
        { "ERRIO",          "I/O Error, cannot send results: " },

        // For submit results
        { "TR",             "Test Results"                    },
        { "TRSUB",          "Your test results have been submitted." },

        // For text results
        { "STUD",           "Student: "                       },
        { "SCORE",          "Score: "                         },
        { "PASS",           "Passed\r\n"                      },
        { "FAIL",           "Failed\r\n"                      }

    };

}
