/*
 * Base bundle of user-facing text, keyed by short codes and returned through getContents.
 * ResourceBundle.getBundle falls back to this class when no locale-specific variant matches, and
 * it is the parent of TitleMgrAppletBundle_en. Several error messages end in ": " or a space, so
 * any detail appended to them reads after the prefix, and some contain "\r\n" to split the message
 * across two lines.
 */
import java.util.ListResourceBundle;

/* Localizable character strings */

public class TitleMgrAppletBundle extends ListResourceBundle {
    public Object[][] getContents() {
        // Returns the shared static array itself; ListResourceBundle reads it to build its key
        // lookup, and a null key or value there raises NullPointerException at that point.
        return contents;
    }
    
    /**
     * Keys are looked up exactly and case-sensitively; a key missing here and in every variant
     * makes getString throw MissingResourceException.
     */
    static final Object[][] contents = {
	// LOCALIZE ALL STRINGS to the Locale you are building for 

	// For titles
	{ "TMA",            "Title Manager Applet"            },
	{ "TMSA",           "Title Manager Signed Applet"     },

	// For session timeout message
        { "CMTO",           "Your session has timed out. Please login again." },

        // For submit error dialogs
        { "ERIOV",          "Unable to submit variable values: " },
        { "ERRAICC",        "Unable to contact AICC Course Management System.\r\nThis course must be run from within an AICC Course Management System for the course data to be recorded. " },
        { "ERRGRA",         "Unable to get request info from AICC: " },
        { "ERRIO",          "I/O Error, cannot send results: " },
        { "ERRIOF",         "Unable to submit form: " },
        { "ERRME",          "Error in mail protocol, cannot send results: " },
        { "ERRMU",          "MalformedURL Exception! " },
        { "ERRSE",          "Security Error, cannot send results: " },
        { "ERRSEA",         "Unable to access the AICC System Server.\r\nThis course must be loaded from the system that contains the AICC System Server. " },
        { "ERRSEF",         "Unable to submit form.\r\nThis course must be loaded from the system that the form is submitted to. " },
        { "ERRSEV",         "Unable to submit variable values.\r\nThis course must be loaded from the system that the variable values are submitted to. " },
        { "ERRSRA",         "Unable to send request to AICC: " },
        { "ERRUH",          "Unable to find local host, cannot send results: " },

	// For Form components
	{ "EXMF",           "Exceeded Maximum Number of Supported Form Elements" },

	// For tests and variables
	{ "EXMT",              "Exceeded Maximum Number of Supported Tests" },
	{ "EXMV",              "Exceeded Maximum Number of Supported Variables" },

	// For submit results
        { "FORM",              "Form Submit" },
	{ "SENT",              "Email Sent" }

    };
}
