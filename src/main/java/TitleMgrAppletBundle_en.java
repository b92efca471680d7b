/*
 * English variant of TitleMgrAppletBundle, chosen by ResourceBundle.getBundle for English locales.
 * It defines the same 21 keys as the base bundle, so lookups stop here and never reach the parent.
 * Only the two title strings differ, each with " en" appended; every other value matches the base
 * text.
 */
import java.util.ListResourceBundle;

public class TitleMgrAppletBundle_en extends ListResourceBundle {
    public Object[][] getContents() {
        // Returns the static array directly; ResourceBundle caches the loaded bundle, so edits
        // made to this array at runtime may not show up in later lookups.
        return contents;
    }
    
    static final Object[][] contents = {
	{ "TMA",            "Title Manager Applet en"            },
	{ "TMSA",           "Title Manager Signed Applet en"     },
	{ "CMTO",           "Your session has timed out. Please login again." },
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
	{ "EXMF",           "Exceeded Maximum Number of Supported Form Elements" },
	{ "EXMT",              "Exceeded Maximum Number of Supported Tests" },
	{ "EXMV",              "Exceeded Maximum Number of Supported Variables" },
        { "FORM",              "Form Submit" },
	{ "SENT",              "Email Sent" }
    };
}
