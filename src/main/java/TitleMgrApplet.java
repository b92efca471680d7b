/*
 * Runs in a web page as an applet and keeps bounded tables of named string variables, form
 * elements and web tests for page script, and reports learner progress to a learning system. Page
 * script calls the public methods. Variables and form elements are stored by case-insensitive
 * name, then submitted over HTTP, mailed or persisted. Tests are loaded, timed, paged and graded
 * through WebTest objects, optionally on a worker thread whose result the page polls. In AICC mode
 * setAICCParm must run first to supply the session id and server URL; GetParam, PutParam and
 * ExitAU then post commands through sendRequest, which parses each reply back into fields and
 * variables.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Time;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

/**
 * Each public method is meant to be called from page script, and all state lives in instance
 * fields. processTest may hand a test to a background thread that runs run() on this same object,
 * so that thread and script calls share these fields without locking.
 */
public class TitleMgrApplet extends Applet implements Runnable {
    /**
     * Capacity comes from the maxNumberVars parameter. Slots 0 to numVariables-1 are filled in
     * insertion order and are never removed, so an index returned by findVariable stays valid for
     * the applet's life.
     */
    int maxNumVariables;
    int numVariables;
    Variable [] arrVariables;
    
    /**
     * Capacity comes from maxNumberFormElements. Elements fill slots 0 to numFormElements-1 in
     * insertion order, and an existing name is updated in place rather than added again.
     */
    int maxNumFormElements;
    int numFormElements;
    FormElement [] arrFormElements;
    
    /**
     * Capacity comes from maxNumberTests. Tests fill slots 0 to numTests-1 as getTestIdx creates
     * them, and are looked up by case-insensitive file name.
     */
    int maxNumTests;
    int numTests;
    WebTest [] arrTests;
    
    /**
     * Set in init when the applet is larger than 10x10 pixels or the debug parameter is 1 or yes;
     * it gates all console tracing.
     */
    boolean bDebugMsg            = false;
    boolean bCourseMill          = false;
    boolean bInteractions        = false;
    boolean bInteractionsText    = false;
    boolean bSCORM               = false;
    boolean bAICC                = false;
    /**
     * Dirty flag. addVariable sets it for every persistent variable, and setVariable sets it when
     * a persistent value changes. Only a successful coursemill put clears it, and saveAICCPersist
     * tests it.
     */
    boolean bPersistUpdated       = false;
    /**
     * When true, processTest grades a test on a new thread named after the test and returns null
     * at once.
     */
    boolean bUseThreads           = false;
    
    String strContentFrameset;
    /**
     * Values of 2 or more select the persistvars.jsp POST handler. Lower values, including the
     * default 0 when the parameter is absent, select the bookmark.jsp GET.
     */
    int coursemillVersion;      // version identifier for JSP handler
    int scormVersion;           // 1, or 2004 for SCORM 2004
    /**
     * Cached positions in arrVariables of the course, lesson and student id variables used for
     * interactions. -1 means not found yet, and ProcessTestWorker retries the lookup on each run
     * until the variable exists.
     */
    int interactionsCourseIdx  = -1;
    int interactionsLessonIdx  = -1;
    int interactionsStudentIdx = -1;
    /**
     * Test whose answers are reported as interactions, or -1. loadTest sets it, and setVariable
     * uses it to notify that test of every variable set.
     */
    int interactionsTestIdx    = -1;
    /**
     * Question index that StartInteractions returned for the test in interactionsTestIdx.
     */
    int interactionsQuestionIdx = -1;
    /**
     * Applet size captured at the start of init, before init resizes to 430x270; paint keeps
     * drawing with these values.
     */
    int w, h;
    /**
     * Nearest enclosing AWT Frame, used as the owner of the modal message boxes.
     */
    Frame frame;

    // AICC session variables
    String    strAICCurl           = "";
    /**
     * Session id from the aicc_sid startup parameter, sent as session_id with every AICC command.
     */
    String    strAICCsid           = "";
    /**
     * Sent as the version property of every AICC command.
     */
    String    strAICCversion       = "3.0.1";
    /**
     * Last command that got past sendRequest's exit, suspend and URL checks.
     */
    String    strAICCcmd           = "";
    String    strAICCstudentid     = "";     // A unique identifier for the student
    String    strAICCemail         = "";     // The student's Email address
    String    strAICCstudentname   = "";     // The student's name
    String    strAICClessonlocation = "";     // The student's progress through the AU
    /**
     * Taken from replies and PutParam. When no status is supplied, PutParam turns an empty value,
     * or one starting with 'n', into browse or incomplete.
     */
    String    strAICClessonstatus  = "";
    String    strAICCcredit        = "";     // should we take credit for the attempt
    String    strAICCscore         = "";
    /**
     * LMS or caller TIME without fractional seconds, as hh:mm:ss. PutParam replaces it with the
     * running total when no time is supplied.
     */
    String    strAICCtime          = "";
    /**
     * Filled by setCoursemillParms or by COURSE_ID in an [EVALUATION] reply section; passed to
     * WebTest.ProcessTest.
     */
    String    strAICCcourseid      = "";
    String      strDefaultLocation  = "";     // initial default location
    String      strCourseMillBase   = "";
    /**
     * Reply text of the latest submitForm whose request succeeded; getSubmitFormResponse returns
     * it.
     */
    String      strFormSubmitResponse = "";
    
    /**
     * Session time to report, as hh:mm:ss. PutParam rebuilds it as the time since the LMS-reported
     * TIME value.
     */
    String    strAICCreporttime    = "00:00:00";
    /**
     * Millisecond value of the last TIME received from the LMS. Subtracting it from lAICCtime
     * gives the time spent in this session.
     */
    long      lPassedtime;
    /**
     * Millisecond value that java.sql.Time gives to 00:00:00 in the default time zone. Adding it
     * to a duration lets Time.toString print that duration as hh:mm:ss; for example, 90000 +
     * lZerotime prints 00:01:30.
     */
    long      lZerotime = Time.valueOf(strAICCreporttime).getTime();
    /**
     * Running total time, in the same offset form as lZerotime. It is set from TIME values and
     * advanced by wall-clock time in PutParam.
     */
    long      lAICCtime;
    
    /**
     * Last ERROR value from an LMS reply. GetParam also returns it for null or unrecognized names.
     */
    String    strAICCerror         = "none";
    String    strAICCerrortext     = "none";
    
    /**
     * Raw text of the matching reply sections, with lines joined by CRLF. GetParam returns it for
     * the bracketed section names, and PutParam overwrites it with caller data.
     */
    String    strCoreLesson        = "";
	String    strCoreVendor        = "";
	String    strEvaluation        = "";
	String    strObjectiveStatus   = "";

    long      startTime;                  // time when we got startup parm
    long      lastSend;                   // last time we sent an AICC put
    /**
     * Interval after which PutParam sends even an update that only sets the location. init
     * converts it to milliseconds before use.
     */
    long      hbTime               = 5;   // minutes
    
    /**
     * True until the first GetParam call, which first sends a GetParam request to load the LMS
     * values.
     */
    boolean   bFirstGet            = true;
    /**
     * Set by ExitAU and destroy. Once it is set, sendRequest drops every later command.
     */
    boolean   bExited              = false;
    /**
     * Set by stop and cleared by start and destroy. While it is set, sendRequest drops commands.
     */
    boolean   bSuspended           = false;
    /**
     * Set when PutParam receives a LESSON_LOCATION and cleared once a PutParam request goes out.
     * stop and ExitAU use it to flush a location that the heartbeat check held back.
     */
    boolean   bSendLessonLocation  = false;
    boolean   bNormalize           = false;        // normalize test results
    
    /**
     * Reads the applet parameters and sizes the three tables. maxNumberVars, maxNumberFormElements
     * and maxNumberTests must be present and numeric, because Integer.parseInt throws on null or
     * non-numeric text. A zero or negative maximum leaves that array null, and later adds then
     * show the full-table message instead of storing anything.
     */
    public void init() {
        String strDebug = null;
                
        bDebugMsg = false;
        // Size is read before setSize at the end of init, so w and h hold the size the page gave.
        w = this.getSize().width;
        h = this.getSize().height;
        
        // find our containing frame
        Component c = this;
        while (!((c = c.getParent()) instanceof Frame));
        frame = (Frame) c;
        
        // Any applet larger than 10x10 pixels gets debug output even without the debug parameter.
        if (w > 10 && h > 10) {
            bDebugMsg = true;
        }
        
        strDebug = getParameter("debug");
        if ((strDebug != null) &&
            (strDebug.equalsIgnoreCase("1") || strDebug.equalsIgnoreCase("yes"))) {
            bDebugMsg = true;
        }
        
        if (bDebugMsg) {
            System.out.println(titleMgrAppletBundle.getString("TMA"));
        }
        
        // contents frameset name
        String strContent = getParameter("content");
        
        if (strContent != null) {
            strContentFrameset = strContent;

            if (bDebugMsg) {
                System.out.println("Content Frameset = " + strContentFrameset);
            }
        }
        
        // variables
        String strMaxVars = getParameter("maxNumberVars");
                
        maxNumVariables = Integer.parseInt(strMaxVars);
        if (maxNumVariables > 0) {
            if (bDebugMsg) {
                System.out.println("MaxNumVariables = " + strMaxVars);
            }
            arrVariables = new Variable[maxNumVariables];
            
            // initialize the Variables array
            for (int i = 0; i < maxNumVariables; i++) {
                arrVariables[i] = null;
            }
        }
        
        // form elements
        String strMaxFormElements = getParameter("maxNumberFormElements");
                
        maxNumFormElements = Integer.parseInt(strMaxFormElements);
        if (maxNumFormElements > 0) {
            if (bDebugMsg) {
                System.out.println("MaxNumFormElements = " + strMaxFormElements);
            }
            arrFormElements = new FormElement[maxNumFormElements];
            
            // initialize the Form Elements array
            for (int i = 0; i < maxNumFormElements; i++) {
                arrFormElements[i] = null;
            }
        }
        
        // tests
        String strMaxTests = getParameter("maxNumberTests");
                
        maxNumTests = Integer.parseInt(strMaxTests);
        if (maxNumTests > 0) {
            if (bDebugMsg) {
                System.out.println("MaxNumTests = " + strMaxTests);
            }
            arrTests = new WebTest[maxNumTests];
            
            // initialize the Tests array
            for (int i = 0; i < maxNumTests; i++) {
                arrTests[i] = null;
            }
        }

		// coursemill
        String strCoursemill = getParameter("coursemill");
        if ((strCoursemill != null) &&
            (strCoursemill.equalsIgnoreCase("1") || strCoursemill.equalsIgnoreCase("yes"))) {
            bCourseMill = true;

            String strCoursemillVersion = getParameter("coursemillVersion");
            if (strCoursemillVersion != null) {
                coursemillVersion = Integer.parseInt(strCoursemillVersion);
            }

            if (bDebugMsg) {
                System.out.println("Coursemill Interface Enabled");
                System.out.println("Coursemill Version = " + coursemillVersion);
            }
        }
        
        // threads
        String strThreads = getParameter("threads");
		if ((strThreads != null) &&
		    (strThreads.equalsIgnoreCase("1") || strThreads.equalsIgnoreCase("yes"))) {

			bUseThreads = true;
			
			if (bDebugMsg) {
				System.out.println("Threading Enabled");
			}
		} else {
			// always use dialog threads under the Microsoft VM
			String vendor = System.getProperty("java.vendor");

            // A match on this vendor name forces threaded test processing even when the threads
            // parameter is off.
            if (vendor.equalsIgnoreCase("Microsoft Corp.")) {
				bUseThreads = true;
				if (bDebugMsg) {
					System.out.println("Forcing dialog threads for Microsoft VM");
				}
			}
		}
		
		// SCORM
        String strScorm = getParameter("scorm");
        // scorm=1 or yes selects version 1, and scorm=2004 selects 2004. Any other value leaves
        // SCORM off and scormVersion at 0.
        if (strScorm != null) {
			if (strScorm.equalsIgnoreCase("1") || strScorm.equalsIgnoreCase("yes")) {
				bSCORM = true;
				scormVersion = 1;

				if (bDebugMsg) {
					System.out.println("SCORM Interface Enabled");
				}
			}
			if (strScorm.equalsIgnoreCase("2004")) {
				bSCORM = true;
				scormVersion = 2004;

				if (bDebugMsg) {
					System.out.println("SCORM 2004 Interface Enabled");
				}
			}
		}
		
		// AICC
        String strAicc = getParameter("aicc");
        if ((strAicc != null) &&
            (strAicc.equalsIgnoreCase("1") || strAicc.equalsIgnoreCase("yes"))) {
            bAICC = true;

            if (bDebugMsg) {
                System.out.println("AICC Interface Enabled");
            }
            
            // default location, used when the LMS reports no lesson location
            strDefaultLocation = getParameter("aiccDefLoc");
            if (bDebugMsg) {
                System.out.println("Default Location = " + strDefaultLocation);
            }
            
            // heartbeat timeout in minutes (default = 5 minutes)
            String strHeartbeatMins = getParameter("HeartbeatMins");
            // A missing parameter keeps 5, and zero or a negative value falls back to 5.
            if (strHeartbeatMins != null) {
                hbTime = Integer.parseInt(strHeartbeatMins);
                if (hbTime <= 0) {
                    hbTime = 5;
                }
            }
            if (bDebugMsg) {
                System.out.println("Heartbeat Timeout = " + hbTime);
            }
            // Values under 1000 are taken as minutes and become milliseconds, so 5 becomes 300000.
            // Larger values are kept as given and so act as milliseconds in PutParam's comparison
            // with timestamps.
            if (hbTime < 1000) {
                hbTime *= 60000;
            }
            
            // test results normalization
			String strNormalize = getParameter("normalize");
            if ((strNormalize != null) && (strNormalize.equalsIgnoreCase("1") ||
                                           strNormalize.equalsIgnoreCase("yes"))) {
			    bNormalize = true;
			
                if (bDebugMsg) {
                    System.out.println("Normalize Test Results Enabled");
                }
            }
            
            // AICC course & AU IDs
            String strCourseId = getParameter("aiccCourseID");
            if (strCourseId != null) {
                // Stored as non-persistent variables, so interaction reporting in AICC mode can
                // read COURSE_ID and LESSON_ID before any LMS reply arrives.
                setVariable("COURSE_ID", strCourseId, null);
            }
            
            String strAuId = getParameter("aiccAuID");
            if (strAuId != null) {
                setVariable("LESSON_ID", strAuId, null);
            }
        }
        
        // interactions is read only when SCORM or AICC is on, and interactionsText only when
        // interactions is on.
        if (bSCORM || bAICC) {
            String strInteractions = getParameter("interactions");
            if ((strInteractions != null) &&
                (strInteractions.equalsIgnoreCase("1") || strInteractions.equalsIgnoreCase("yes"))) {
                bInteractions = true;
                
                if (bDebugMsg) {
                    System.out.println("Interactions Enabled");
                }

                String strInteractionsText = getParameter("interactionsText");
                if ((strInteractionsText != null) &&
                    (strInteractionsText.equalsIgnoreCase("1") || strInteractionsText.equalsIgnoreCase("yes"))) {
                    bInteractionsText = true;

                    if (bDebugMsg) {
                        System.out.println("Interactions Text Enabled");
                    }
                }
            }
        }
        
        // Null layout with a fixed size. paint still uses the w and h captured at the start of
        // init.
        this.setLayout(null); // turn off default layout manager
        this.setSize(430,270);
    }

	// test processing thread; the thread is named after the test
	public void run() {
		// processTest names the thread after the test, so the name maps back to the test. bCreate
		// is false, so an unknown name simply ends the thread.
		int testIdx = getTestIdx(Thread.currentThread().getName(), false);
		
		if (testIdx < 0) {
			return;
		}
		
		ProcessTestWorker(testIdx);
		
		// Clearing the handle lets a later processTest for the same test start a new thread,
		// because processTest does not start one while this is non-null.
		arrTests[testIdx].testThread = null;
	}
	
	/**
	 * Submits the graded test through WebTest.ProcessTest, stores the page to show in
	 * strTestResult, and then reports interactions. strTestResult stays null while the work runs,
	 * so a polling page waits. The result is published before the interaction step, so the page
	 * can move on without waiting for the report.
	 */
	protected void ProcessTestWorker(int testIdx) {
		arrTests[testIdx].strTestResult = null;
		
		// the page polls strTestResult: set it only to the page to go to
		String strResult = arrTests[testIdx].ProcessTest(
							frame, this.getCodeBase(), bCourseMill, strCourseMillBase,
							strAICCstudentname, strAICCstudentid, strAICCemail, strAICCcourseid,
							arrVariables, numVariables, bDebugMsg);

		// A result starting with '#' names a test to chain to. For example, '#Quiz2' becomes
		// Quiz2's next page from an empty current page, or null if Quiz2 is not loaded.
		if (strResult.indexOf('#') == 0) {
			// re-route submit of last page to next sequence page
			String strPage = strResult.substring(1);

			strResult = getNextTestPage(strPage, "");
		}
		arrTests[testIdx].strTestResult = strResult;

		// do interactions after response is returned
		if (bInteractions) {
			String	strCourseID, strLessonID, strStudentID;

			// Ids are looked up under the SCORM data-model names or the AICC names. An id that is
			// still missing is passed as an empty string.
			if (bSCORM) {
				if (interactionsCourseIdx == -1) {
					interactionsCourseIdx  = findVariable("cmi.core.course_id");
				}
				if (interactionsLessonIdx == -1) {
					interactionsLessonIdx  = findVariable("cmi.core.lesson_id");
				}
				if (interactionsStudentIdx == -1) {
					interactionsStudentIdx = findVariable("cmi.core.student_id");
				}
			} else {
				if (interactionsCourseIdx == -1) {
					interactionsCourseIdx  = findVariable("COURSE_ID");
				}
				if (interactionsLessonIdx == -1) {
					interactionsLessonIdx  = findVariable("LESSON_ID");
				}
				if (interactionsStudentIdx == -1) {
					interactionsStudentIdx = findVariable("STUDENT_ID");
				}
			}

			if (interactionsCourseIdx != -1) {
				strCourseID  = arrVariables[interactionsCourseIdx].strVarValue;
			} else {
				strCourseID = "";
			}
			if (interactionsLessonIdx != -1) {
				strLessonID  = arrVariables[interactionsLessonIdx].strVarValue;
			} else {
				strLessonID = "";
			}
			if (interactionsStudentIdx != -1) {
				strStudentID = arrVariables[interactionsStudentIdx].strVarValue;
			} else {
				strStudentID = "";
			}
				  
			// The returned text is either evaluated as script in the page in SCORM mode, or posted
			// as AICC PutInteractions data.
			String strInteractionScript = arrTests[testIdx].HandleInteractions(
										strCourseID, strStudentID, strLessonID,
										arrVariables, numVariables,
										scormVersion, bInteractionsText, bDebugMsg);
			// SCORM
			if (bSCORM) {
				try {
            		JSObject window = JSObject.getWindow(this);
					if (bDebugMsg) {
						System.out.println(strInteractionScript);
					}
            		window.eval(strInteractionScript);
				} catch (java.lang.NoClassDefFoundError e) {
					return;
				} catch (Exception e) {
					return;
				}
			} else {
			// AICC
				PutInteractions(strInteractionScript);
			}
		}
	}
	
    /**
     * Sends ExitAU if the page never called ExitAU itself. bSuspended is cleared first because
     * stop normally runs before destroy, and sendRequest drops commands while suspended.
     */
    public void destroy() {
        if (bDebugMsg) {
            System.out.println("Destroy");
        }
        if (bAICC) {
            if (!bExited) {
                bSuspended = false;
                sendRequest("ExitAU", null);
                bExited = true;
            }
        }
    }
    
    /**
     * Re-enables AICC sending after stop, unless ExitAU has already been sent.
     */
    public void start() {
        if (bDebugMsg) {
            System.out.println("Start request");
        }
        if (bAICC) {
            bSuspended = false;
        }
    }

    /**
     * Flushes state before suspending. saveAICCPersist sends changed persistent variables as a
     * [CORE_LESSON] PutParam; otherwise an empty [CORE] PutParam sends a location that the
     * heartbeat check held back. After this, commands are dropped until start.
     */
    public void stop() {
        if (bDebugMsg) {
            System.out.println("Received stop request");
        }
        if (bAICC) {
            if (!bExited) {
                if (!saveAICCPersist(null)) {
                    if (bSendLessonLocation) {
                        PutParam("[CORE]", "");
                    }
                }
            }

            bSuspended = true;
        }
    }
        
    // percent-encode literal \r\n sequences and semicolons
    protected String encodeChars(String strInput) {
        String strOutput = strInput;
        String strBefore;
        String strAfter;
        int i;
        
        // change '\r\n' to %13%10
        i = strOutput.indexOf("\\r\\n");
        while (i >= 0) {
            strBefore = strOutput.substring(0, i);
            strAfter = strOutput.substring(i + 4);
            strOutput = strBefore + "%13%10" + strAfter;
            i = strOutput.indexOf("\\r\\n");
        }

        // change ';' to %59
        i = strOutput.indexOf(';');
        while (i >= 0) {
            strBefore = strOutput.substring(0, i);
            strAfter = strOutput.substring(i + 1);
            strOutput = strBefore + "%59" + strAfter;
            i = strOutput.indexOf(';');
        }
        
        return strOutput;
    }
    
    // this is used to provide CourseMill with a student ID & name
    public void setCoursemillParms(String studentid, String studentname,
                                   String courseid, String coursemillBase)
    {
        // Base for the persistvars.jsp and bookmark.jsp URLs built in persistCoursemillVariables.
        strCourseMillBase = coursemillBase;

        strAICCstudentid    = studentid;
        strAICCstudentname  = studentname;
        strAICCcourseid     = courseid;
        
        if (bDebugMsg) {
            System.out.println("CourseMill: " + strCourseMillBase);
            System.out.println("User ID   : " + strAICCstudentid);
            System.out.println("User Name : " + strAICCstudentname);
            System.out.println("Course ID : " + strAICCcourseid);
        }

        // For version 2 or later, fetches the persisted variables now that the base URL is known.
        // The name argument matters only on the old-version path.
        if (bCourseMill && coursemillVersion >= 2) {
            persistCoursemillVariables(false, strAICCstudentname);
        }
    }

    // put or get the persisted variables at CourseMill
    protected boolean persistCoursemillVariables(boolean bPut, String varName) {
    	// Puts or gets persisted variables at the coursemill server and returns false on failure.
    	// It returns true without a request unless coursemill mode is on and there is work to do:
    	// a get, or a put with the dirty flag set. Version 2 or later POSTs to persistvars.jsp;
    	// older versions only send a GET to bookmark.jsp carrying the AICC_Lesson_Location value.
    	URL			coursemillURL = null;
        boolean     bReturn = true;
        
        if (bCourseMill  && (bPersistUpdated || !bPut) )
        {
            int varIdx = findVariable("AICC_Lesson_Location");
            
            // A put always needs AICC_Lesson_Location to exist, and so does any old-version call,
            // because its URL is built from that value.
            if (varIdx < 0 && (bPut || coursemillVersion < 2)) {
                return false;
            }
            
            String strCmUrl = null;
            
            try {
                if (coursemillVersion >= 2) {
                    strCmUrl = strCourseMillBase + "/persistvars.jsp";
                    coursemillURL = new URL(strCmUrl);
                } else {
                    // this only work for "AICC_Lesson_Location" variable
                    if (varName.equalsIgnoreCase("AICC_Lesson_Location")) {
                        // With any other variable name no URL is built, so no request is sent and
                        // the method returns true.
                        strCmUrl = strCourseMillBase +
                                   "/bookmark.jsp?currpage=";
                        strCmUrl += arrVariables[varIdx].strVarValue;
                        coursemillURL = new URL(strCmUrl);
                    }
                }
            }
            catch (MalformedURLException e) {
                bReturn = false;
            }
            
            if (coursemillURL != null && bReturn == true) {
                TrivantisHttp   httpCont = new TrivantisHttp(coursemillURL);
                Properties      hdrPrp = new Properties();
                StringBuffer    body = new StringBuffer(1024);
                String          CrLf = "\r\n";

                // The put body lists every persistent variable as a name=value line ending in
                // CRLF, for example 'score=80\r\n'. It is sent in the vars property, with the
                // current location in loc.
                if (bPut) {
                    if (coursemillVersion >= 2) {
                        hdrPrp.put("put", "yes");

                        for (int cm_idx = 0; cm_idx < numVariables; cm_idx++) {
                            // if persisting var, add to list
                            if (arrVariables[cm_idx].bPersist) {
                                body.append(arrVariables[cm_idx].strVarName);
                                body.append("=");
                                body.append(arrVariables[cm_idx].strVarValue);
                                body.append(CrLf);
                            }
                        }
                        if (varIdx >= 0) {
                            hdrPrp.put("loc", arrVariables[varIdx].strVarValue);
                        }
                        hdrPrp.put("vars", body.toString());
                    }
                } else {    // do a get operation
                    hdrPrp.put("get", "yes");
                }
                
				InputStream 	istream;

				try {
                    if (coursemillVersion >= 2) {
    					istream = httpCont.sendPostMessage(hdrPrp, bDebugMsg);
                    } else {
    					istream = httpCont.sendGetMessage(bDebugMsg);
                    }
					DataInputStream dstream = new DataInputStream
												(new BufferedInputStream(istream));
								
					// Blank lines before the status line are skipped. The first non-empty line
					// decides the outcome by its leading code, and a reply with no such line
					// counts as a failure.
					String line = dstream.readLine();
					while (line != null && line.length() == 0) {
						line = dstream.readLine();
					}
					
					if (bDebugMsg) {
						System.out.println(line);
					}
                    
					if (line == null) {
                        // no answer at all: the variables are not recorded
                        bReturn = false;
					} else if (line.startsWith("200")) {
                        // process 200 response

                        if (!bPut) {
                            // On a get, each following name=value line is stored as a persistent
                            // variable; the '365' expiry only needs to be non-null. Because
                            // setVariable and addVariable call this method with bPut true, loading
                            // a value can itself trigger a put.
                            line = dstream.readLine();
                            
                            while (line != null) {
                                int pos = line.indexOf('=');
                                
                                if (pos >= 0) {
                                    String name, value;
                                    
                                    name = line.substring(0, pos);
                                    value = line.substring(pos + 1);
                                    
                                    setVariable(name, value, "365");
                                }
                                line = dstream.readLine();
                            }
                        }
					} else if ((line.startsWith("500") && coursemillVersion < 2) ||
                                line.startsWith("550")) {
                        bReturn = false;
                        try {
                            JSObject window = JSObject.getWindow(this);
                            String msg = titleMgrAppletBundle.getString("CMTO");
                            String script;

                            script = "alert('" + msg;
                            script += "'); parent.document.location.href=readCookie('TrivantisBase', '/');";

                            if (bDebugMsg) {
                                System.out.println(script);
                            }
                            window.eval(script);
                        }
                        catch (java.lang.NoClassDefFoundError e) {
                        }
                        catch (Exception e) {
                        }
                    }
					dstream.close();
					
				} catch (IOException e) {		
					if (bDebugMsg) {					
						System.out.println(e.getMessage());
					}
                    bReturn = false;
				} catch (SecurityException e) {
					if (bDebugMsg) {
						System.out.println(e.getMessage());
					}
                    bReturn = false;
				}
            }

            // reset dirty flag
            if (bPut && bReturn == true) {
                bPersistUpdated = false;
            }
        }

        return bReturn;
    }
    
    // sets the student name and e-mail address
    public void setUserInfo(String studentname, String email) {
        strAICCstudentname  = studentname;
        strAICCemail        = email;
        
        if (bDebugMsg) {
            System.out.println("User Name : " + strAICCstudentname);
            System.out.println("User EMail: " + strAICCemail);
        }
    }
    
    /**
     * Linear, case-insensitive search of the filled slots that returns the first match's index or
     * -1. Names that differ only in case therefore share one slot.
     */
    public int findVariable(String name) {
        int j;

        for (j = 0; j < numVariables; j++) {
            if (arrVariables[j].strVarName.equalsIgnoreCase(name)) {
                return j;
            }
        }

        return -1;  // no match
    }
    
    /**
     * Returns the stored value, or adds the variable with the given default and expiry and returns
     * that default ('' for null). When the table is full, the default is returned without being
     * stored.
     */
    public String getVariable(String name, String _value, String expires) {
        String  value = _value;
        int     varIdx = findVariable(name);
        
        // if not found, add
        if (varIdx >= 0) {
            value = arrVariables[varIdx].strVarValue;
            if (bDebugMsg) {
                System.out.println("getVariable for " + name + " = " + value);
            }
        } else {
            value = addVariable(name, value, expires);
        }
        
        return value;
    }
    
    /**
     * Updates or adds a variable. When a test is tracking interactions, every set, whatever the
     * name, is first passed to that test's SetInteraction with the current question index. In
     * coursemill mode each update of an existing variable attempts a put, which only sends while
     * the dirty flag is set.
     */
    public void setVariable(String name, String value, String expires) {
        int     varIdx = findVariable(name);
        
        if (bDebugMsg) {
            System.out.println("setVariable for " + name + " to " + value);
        }

		// Add interactions if we are setting response variable for question
		if (interactionsTestIdx != -1) {
			arrTests[interactionsTestIdx].SetInteraction(name, interactionsQuestionIdx);
		}

        if (varIdx >= 0) {
            // see if we are updating the values
            if (arrVariables[varIdx].bPersist) {
                // equals is case-sensitive, so a change in letter case alone still marks the table
                // dirty.
                if (!arrVariables[varIdx].strVarValue.equals(value)) {
                    bPersistUpdated = true;
                }
            }
            
            arrVariables[varIdx].strVarValue = value;
            
            // check for student name
            if (name.equalsIgnoreCase("cmi.core.student_name")) {
                // Keeps the name passed to WebTest.ProcessTest in step with the SCORM student
                // name.
                strAICCstudentname = value;
            }
            if (bCourseMill) {
                persistCoursemillVariables(true, name);
            }
        } else {
            addVariable(name,value,expires);
        }
    }
    
    /**
     * Appends a variable in the next free slot. A null value is stored as ''. A non-null expiry
     * marks the variable persistent and sets the dirty flag, although the expiry text itself is
     * not kept. Returns the value that was stored, or that would have been stored.
     */
    protected String addVariable(String name, String value, String expires) {
        String retvalue = value;
        
        if (value == null) {
            retvalue = "";
        }
        
        if (numVariables < maxNumVariables) {
            arrVariables[numVariables] = new Variable();
            arrVariables[numVariables].strVarName = name;
            arrVariables[numVariables].strVarValue = retvalue;
            if (expires != null) {
                arrVariables[numVariables].bPersist = true;
                bPersistUpdated = true;
            }
            
            if (bDebugMsg) {
                System.out.println("Adding Variable #" + numVariables +
                                   " " + name +
                                   " to " + retvalue);
            }
            
            // check for student name
            if (name.equalsIgnoreCase("cmi.core.student_name")) {
                strAICCstudentname = retvalue;
            }

            numVariables++;
            if (bCourseMill) {
                persistCoursemillVariables(true, name);
            }
        } else {
            // The table is full: the variable is dropped and a modal box is shown, which blocks
            // the caller until it is closed.
            String errText = titleMgrAppletBundle.getString("EXMV");
            
            if (bDebugMsg) {
                System.out.println(errText);
            }
            
            showMB(errText, null);
        }
        
        return retvalue;
    }
    
    /**
     * Case-insensitive upsert. Either way the element is marked for the next submitForm or
     * emailForm, and both of those clear every mark.
     */
    public void addFormElement(String name, String value) {
        int i;

        if (bDebugMsg) {
            System.out.println("addFormElement for " + name + " to " + value);
        }

		// See if the form element already exists.
        for (i = 0; i < numFormElements; i++) {
            if (arrFormElements[i].strFormEleName.equalsIgnoreCase(name)) {
                // Update it and back out.
                arrFormElements[i].strFormEleValue = value;
				arrFormElements[i].bIncludeInSubmit = true;
                return;
            }
        }

        if (numFormElements < maxNumFormElements) {
            arrFormElements[numFormElements] = new FormElement();
            arrFormElements[numFormElements].strFormEleName = name;
            arrFormElements[numFormElements].strFormEleValue = value;
            arrFormElements[numFormElements].bIncludeInSubmit = true;
            
            numFormElements++;
        } else {
            String errText = titleMgrAppletBundle.getString("EXMF");
            
            if (bDebugMsg) {
                System.out.println(errText);
            }
            
            showMB(errText, null);
        }
    }
    
    /**
     * Draws a white box with a black border over the applet area only when a line of text fits
     * inside it, so a tiny applet, for example 1x1 pixels, draws nothing.
     */
    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int height = fm.getHeight();
        
        if (height < w && height < h) {
            g.setColor(Color.white);
            g.fillRect(0, 0, w-1, h-1);
            
            g.setColor(Color.black);
            g.drawRect(0, 0, w-1, h-1);
        }
    }

    // overriding update eliminates background fill and improves performance
    public void update(Graphics g) {
        paint(g);
    }
    
    /**
     * Drops a leading 'var' in any case when the name is longer than three characters. For
     * example, 'VarScore' gives 'Score', while 'var' stays 'var'.
     */
    protected String getVariableSubmitName(int varIdx) {
        if ((arrVariables[varIdx].strVarName.length() > 3) &&
             (arrVariables[varIdx].strVarName.substring(0,3).equalsIgnoreCase("var"))) {
            return arrVariables[varIdx].strVarName.substring(3);
        } else {
            return arrVariables[varIdx].strVarName;
        }
    }

    /**
     * A value longer than seven characters that starts with ~~f=1~~, ~~f=2~~ or ~~f=4~~ yields the
     * text after its first '#'. For example, '~~f=2~~7#Blue' gives 'Blue'; with no '#', indexOf
     * gives -1 and the whole value is returned. The ~~~null~~~ marker yields '', and any other
     * value is returned unchanged.
     */
    protected String getVariableSubmitValue(int varIdx) {
        if (arrVariables[varIdx].strVarValue.length() > 7) {
            String strValue = arrVariables[varIdx].strVarValue;
            String strPrefix = strValue.substring(0, 7);
            if (strPrefix.equalsIgnoreCase("~~f=1~~") ||
                strPrefix.equalsIgnoreCase("~~f=2~~") ||
                strPrefix.equalsIgnoreCase("~~f=4~~")) {

                int i = arrVariables[varIdx].strVarValue.indexOf('#');
                return arrVariables[varIdx].strVarValue.substring(i+1);
            } else if (arrVariables[varIdx].strVarValue.equalsIgnoreCase("~~~null~~~")) {
                return "";
            }
        }

        return arrVariables[varIdx].strVarValue;
    }

    /**
     * Applies the same marker handling as getVariableSubmitValue, but to a form element's value.
     */
    protected String getFormElementSubmitValue(int frmEleIdx) {
        if (arrFormElements[frmEleIdx].strFormEleValue.length() > 7) {
            String strValue = arrFormElements[frmEleIdx].strFormEleValue;
            String strPrefix = strValue.substring(0, 7);
            if (strPrefix.equalsIgnoreCase("~~f=1~~") ||
                strPrefix.equalsIgnoreCase("~~f=2~~") ||
                strPrefix.equalsIgnoreCase("~~f=4~~")) {

                int i = arrFormElements[frmEleIdx].strFormEleValue.indexOf('#');
                return arrFormElements[frmEleIdx].strFormEleValue.substring(i+1);
            } else if (arrFormElements[frmEleIdx].strFormEleValue.equalsIgnoreCase("~~~null~~~")) {
                return "";
            }
        }
        
        return arrFormElements[frmEleIdx].strFormEleValue;
    }
    
    /**
     * Sends every variable, under its submit name and value, either as mail for a mailto: target
     * or as an HTTP POST. Returns null on success, or when only reading the reply fails; otherwise
     * it returns a localized prefix followed by the URL or exception text. The reply is read in
     * full but is only printed in debug mode.
     */
    public String submitVariables(String url) {
		String	crlf = "\r\n";
		String	serverResponse;
        
		serverResponse = null;
        
        String urlstring = url;
        
        if (bDebugMsg) {
            System.out.println("submitVariables");
        }
        
        URL u;
		try {
			// mailto: is matched case-insensitively. The address after it is used as both sender
			// and recipient, and the code base host is passed to TextMessage.send.
			if (urlstring.regionMatches(true, 0, "mailto:", 0, 7)) {
				int idx;
                StringBuffer msgBody = new StringBuffer();

				for (idx = 0; idx < numVariables; idx++) {
					String name  = getVariableSubmitName(idx);
					String value = getVariableSubmitValue(idx);
					
					msgBody.append(name);
					msgBody.append("=");
					msgBody.append(value);
					msgBody.append(crlf);
				}
                
                String strRcpResult = urlstring.substring(7);
                TextMessage msg = new TextMessage(strRcpResult, strRcpResult,
                                  titleMgrAppletBundle.getString("FORM"),
                                  msgBody.toString());
                
                msg.send(getCodeBase().getHost(), bDebugMsg);
				
				return null;
            } else if (!urlstring.regionMatches(true, 0, "http", 0, 4)) {
                // relative URL: resolve it against the code base
                URL    codeBase = this.getCodeBase();
                
                // A target without an http prefix is resolved against the code base; https also
                // matches, because only four letters are compared. A leading '/' keeps only the
                // code base protocol and authority, and anything else is appended to the full code
                // base text.
                if (urlstring.startsWith("/")) { // this is the case of relative to current server
                    urlstring = codeBase.getProtocol() + "://" + codeBase.getAuthority() + urlstring;
                } else {
                    urlstring = codeBase.toExternalForm() + urlstring;
                }
            }
			
			if (bDebugMsg) {
				System.out.println("Submitting to " + urlstring);
			}
			
			u = new URL(urlstring);
		} catch (MalformedURLException e) {
            return titleMgrAppletBundle.getString("ERRMU") + urlstring;
		} catch (UnknownHostException e) {
            return titleMgrAppletBundle.getString("ERRUH") + e.getMessage();
        } catch (MailException e) {
            return titleMgrAppletBundle.getString("ERRME") + e.getMessage();
        } catch (IOException e) {
            return titleMgrAppletBundle.getString("ERRIO") + e.getMessage();
		} catch (SecurityException e) {
            return titleMgrAppletBundle.getString("ERRSE") + e.getMessage();
		}

		if (u != null) {
			TrivantisHttp	httpCont = new TrivantisHttp(u);
			Properties 		hdrPrp = new Properties();
			int				idx;

			// Properties.put replaces values, so variables whose submit names collide, such as
			// 'varX' and 'X', become one property, and the later index wins.
			for (idx = 0; idx < numVariables; idx++) {
				// take out var
				hdrPrp.put(getVariableSubmitName(idx), getVariableSubmitValue(idx));
			}

			InputStream 	istream = null;

			try {
				istream = httpCont.sendPostMessage(hdrPrp, bDebugMsg);
			} catch (IOException e) {		
				if (bDebugMsg) {					
					System.out.println(e.getMessage());
				}

                String errText =  titleMgrAppletBundle.getString("ERIOV");
                return errText + e.getMessage();
            } catch (SecurityException e) {
                if (bDebugMsg) {
                    System.out.println(e.getMessage());
                }
                
                String errText =  titleMgrAppletBundle.getString("ERRSEV");
                return errText + e.getMessage();
            }
                
			try {
				BufferedReader recv = new BufferedReader(new InputStreamReader(istream));
				String line = recv.readLine();
				
				serverResponse = "";
				while (line != null) {
					serverResponse += line + crlf;
					line = recv.readLine();
				}
				recv.close();
				
				if (bDebugMsg) {
					System.out.println("Submit Response: " + serverResponse);
				}
			} catch (IOException e) {		
				if (bDebugMsg) {					
					System.out.println(e.getMessage());
				}
			} catch (SecurityException e) {
				if (bDebugMsg) {
					System.out.println(e.getMessage());
				}
                
                String errText =  titleMgrAppletBundle.getString("ERRSEV");
                return errText + e.getMessage();
			}			
		}
        
		return null;
	}
    
    /**
     * Sends the marked form elements, plus all variables when asked, by GET or POST to a URL
     * resolved as in submitVariables. Returns null on success or a localized error string. The
     * reply text is kept in strFormSubmitResponse for getSubmitFormResponse.
     */
    public String submitForm(String url, boolean bIncludeVariables, boolean bGet) {
		String	crlf = "\r\n";
        
        String urlstring = url;
        
        if (bDebugMsg) {
            System.out.println("submitForm");
        }
        
        URL u;
		try {
            if (!urlstring.regionMatches(true, 0, "http", 0, 4)) {
                // relative URL: resolve it against the code base
                URL    codeBase = this.getCodeBase();
                
                if (urlstring.startsWith("/")) { // this is the case of relative to current server
                    urlstring = codeBase.getProtocol() + "://" + codeBase.getAuthority() + urlstring;
                } else {
                    urlstring = codeBase.toExternalForm() + urlstring;
                }
            }
			
			if (bDebugMsg) {
				System.out.println("Submitting to " + urlstring);
			}
			
			u = new URL(urlstring);
		} catch (MalformedURLException e) {
            return titleMgrAppletBundle.getString("ERRMU") + urlstring;
		}

		if (u != null) {
			TrivantisHttp	httpCont = new TrivantisHttp(u);
			Properties 		hdrPrp = new Properties();
			int				idx;
            
            // add the marked form elements
            for (idx = 0; idx < numFormElements; idx++) {
                // Every mark is cleared, including marks on unsent elements, so each submit
                // carries only elements that addFormElement added or changed since the previous
                // submit or mail.
                if (arrFormElements[idx].bIncludeInSubmit) {
                    hdrPrp.put(arrFormElements[idx].strFormEleName,
                               getFormElementSubmitValue(idx));
                }
                
				// always reset the include flag after a submit
                arrFormElements[idx].bIncludeInSubmit = false;
            }
            
            // Variables are put after form elements, so a variable whose submit name matches an
            // element's name replaces that element's value.
            if (bIncludeVariables) {
                for (idx = 0; idx < numVariables; idx++) {
    				// take out var
                    hdrPrp.put(getVariableSubmitName(idx),
                               getVariableSubmitValue(idx));
                }
            }
            
			InputStream 	istream = null;

			try {
                if (bGet) {
    				istream = httpCont.sendGetMessage(hdrPrp, bDebugMsg);
                } else {
                    istream = httpCont.sendPostMessage(hdrPrp, bDebugMsg);
                }
			} catch (IOException e) {		
				if (bDebugMsg) {					
					System.out.println(e.getMessage());
				}

                String errText =  titleMgrAppletBundle.getString("ERRIOF");
                return errText + e.getMessage();
            } catch (SecurityException e) {
                if (bDebugMsg) {
                    System.out.println(e.getMessage());
                }
                
                String errText =  titleMgrAppletBundle.getString("ERRSEF");
                return errText + e.getMessage();
            }
                
			try {
				BufferedReader recv = new BufferedReader(new InputStreamReader(istream));
				String line = recv.readLine();
				
				// The response is reset only after the request itself succeeded, so a failed send
				// keeps the previous response. A read error leaves whatever lines were gathered so
				// far.
				strFormSubmitResponse = "";
				while (line != null) {
                    if (bDebugMsg) {
                        System.out.println(line);
                    }
					strFormSubmitResponse += line + crlf;
					line = recv.readLine();
				}
				recv.close();
				
				if (bDebugMsg) {
					System.out.println("Submit Response: " + strFormSubmitResponse);
				}
			} catch (IOException e) {		
				if (bDebugMsg) {					
					System.out.println(e.getMessage());
				}
			} catch (SecurityException e) {
				if (bDebugMsg) {
					System.out.println(e.getMessage());
				}
                
                String errText =  titleMgrAppletBundle.getString("ERRSEF");
                return errText + e.getMessage();
			}			
		}
		
		return null;
	}
    
    public String getSubmitFormResponse() {
        return strFormSubmitResponse;
    }
    
    /**
     * Builds a name=value body or a simple XML body from the marked form elements and, optionally,
     * from all variables, then mails it. The sender is the student e-mail when one is known,
     * otherwise the recipient. Returns null on success or a localized error string; the SENT debug
     * line prints either way.
     */
    public String emailForm(String emailto, boolean bIncludeVariables,
                             boolean bXML) {
        StringBuffer msgBody = new StringBuffer();
        String crlf = "\r\n";

        if (bDebugMsg) {
            System.out.println("Emailing to " + emailto);
        }
        
        if (bXML) {
            msgBody.append("<lectoravariables>");
            msgBody.append(crlf);
        }
        
        for (int feIdx = 0; feIdx < numFormElements; feIdx++) {
            // add the marked form elements
            if (arrFormElements[feIdx].bIncludeInSubmit) {
                String name  = arrFormElements[feIdx].strFormEleName;
                String value = getFormElementSubmitValue(feIdx);
                
                if (bXML) {
                    msgBody.append("\t<variable>");
                    msgBody.append(crlf);
                    msgBody.append("\t\t<variablename>");
                    msgBody.append(name);
                    msgBody.append("</variablename>");
                    msgBody.append(crlf);
                    msgBody.append("\t\t<variablevalue>");
                    msgBody.append(value);
                    msgBody.append("</variablevalue>");
                    msgBody.append(crlf);
                    msgBody.append("\t</variable>");
                    msgBody.append(crlf);
                } else {
                    msgBody.append(name);
                    msgBody.append("=");
                    msgBody.append(value);
                    msgBody.append(crlf);
                }
            }

            // always reset the include flag after a submit
            arrFormElements[feIdx].bIncludeInSubmit = false;
        }
            
        if (bIncludeVariables) {
            for (int varIdx = 0; varIdx < numVariables; varIdx++) {
                String name  = getVariableSubmitName(varIdx);
                String value = getVariableSubmitValue(varIdx);
                
                if (bXML) {
                    msgBody.append("\t<variable>");
                    msgBody.append(crlf);
                    msgBody.append("\t\t<variablename>");
                    msgBody.append(name);
                    msgBody.append("</variablename>");
                    msgBody.append(crlf);
                    msgBody.append("\t\t<variablevalue>");
                    msgBody.append(value);
                    msgBody.append("</variablevalue>");
                    msgBody.append(crlf);
                    msgBody.append("\t</variable>");
                    msgBody.append(crlf);
                } else {
                    msgBody.append(name);
                    msgBody.append("=");
                    msgBody.append(value);
                    msgBody.append(crlf);
                }
            }
        }
        
        if (bXML) {
            msgBody.append("</lectoravariables>");
            msgBody.append(crlf);
        }
        
        boolean bStatus = true;
        String  errText = null;
        
        try {
            String emailfrom;
            
            if (strAICCemail != null && strAICCemail.length() > 0) {
                emailfrom = strAICCemail;
            } else {
                emailfrom = emailto;
            }
            TextMessage msg = new TextMessage(emailfrom, emailto,
                                  titleMgrAppletBundle.getString("FORM"),
                                  msgBody.toString());
            msg.send(getCodeBase().getHost(), bDebugMsg);
        } catch (UnknownHostException e) {
            bStatus = false;
            errText = titleMgrAppletBundle.getString("ERRUH");
            errText += e.getMessage();
        } catch (MailException e) {
            bStatus = false;
            errText = titleMgrAppletBundle.getString("ERRME");
            errText += e.getMessage();
        } catch (IOException e) {
            bStatus = false;
            errText = titleMgrAppletBundle.getString("ERRIO");
            errText += e.getMessage();
		} catch (SecurityException e) {
            bStatus = false;
            errText = titleMgrAppletBundle.getString("ERRSE");
            errText += e.getMessage();
        }
        
        if (bDebugMsg) {
            System.out.println(titleMgrAppletBundle.getString("SENT"));
        }

        if (bStatus) {
            return null;
        }
        
        return errText;
    }
    
    /**
     * Creates the test entry if needed and reads '<name>.bin' relative to the document base, only
     * while bLoaded is false. Returns false only when the test cannot be found or created.
     * Interaction tracking is reset on every call and is armed only when StartInteractions for the
     * start page returns a question index.
     */
    public boolean loadTest(String _strTestName, String _strStartPage) {
        int testIdx = getTestIdx(_strTestName, true);
        
        if (testIdx < 0) {
            return false;
        }
        
        if (!arrTests[testIdx].bLoaded) {
            String strTestName = _strTestName + ".bin";
            arrTests[testIdx].loadTestFile(getDocumentBase(), strTestName, bDebugMsg);
        }

		interactionsTestIdx = -1;		
        if (arrTests[testIdx].bLoaded && bInteractions) {
		    interactionsQuestionIdx = arrTests[testIdx].StartInteractions(_strStartPage);
			if (interactionsQuestionIdx != -1) {
				interactionsTestIdx = testIdx;
			}
		}
        
        return true;
    }
    
    public boolean ResetTest(String _strTestName) {
        int testIdx = getTestIdx(_strTestName, true);
        
        if (testIdx < 0) {
            return false;
        }
        
        arrTests[testIdx].ResetTest(bDebugMsg);
        
        return true;
    }
    
    /**
     * Finds a test by case-insensitive file name. With bCreate it appends a new WebTest in the
     * next free slot; when the table is full it shows a modal message and returns -1.
     */
    protected int getTestIdx(String testname, boolean bCreate) {
        // see if we have already
        for (int idx = 0; idx < numTests; idx++) {
            if (arrTests[idx].strTestFileName.equalsIgnoreCase(testname)) {
                return idx;
            }
        }
        
        if (!bCreate) {
            // we are not going to create this one so just return failure
            return -1;
        }
        
        if (numTests < maxNumTests) {
            int     idx;
            
            idx = numTests;
            arrTests[idx] = new WebTest();
            arrTests[idx].strTestFileName = testname;
            
            numTests++;
            return (numTests - 1);
        } else {
            String errText = titleMgrAppletBundle.getString("EXMT");
            
            if (bDebugMsg) {
                System.out.println(errText);
            }
            
            showMB(errText, null);
            return -1;
        }
    }
    
    /**
     * Returns the time left as hours:minutes, a space, then seconds, or null when no time is left
     * or the test is unknown or not loaded. Remaining time is iTestTime minutes minus the running
     * interval minus earlier stopped intervals. Example: iTestTime 10 with the timer stopped and
     * lElapsedTime 205000 gives 395000 ms, which Time prints as 00:06:35 and this method returns
     * as '0:06 35'.
     */
    public String getRemainingTime(String _strTestName) {
        long    lElapsedTime = 0;
        String  timeStr;
        int     testIdx = getTestIdx(_strTestName, false);

        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }

        if (arrTests[testIdx].lStartTime > 0) {
            // get the current time and subtract the test start time
               Date    now = new Date();
            lElapsedTime = now.getTime() - arrTests[testIdx].lStartTime;
        }
        
        lElapsedTime = (arrTests[testIdx].iTestTime * 60000L) -
                        lElapsedTime - arrTests[testIdx].lElapsedTime;
        
        if (lElapsedTime > 0) {
            timeStr = (new Time(lElapsedTime + lZerotime)).toString();
            String strHoursMins;
            
            // remove the leading '0' and set the seconds apart
            if (timeStr.charAt(0) != '0') {
                strHoursMins = timeStr.substring(0,5);
            } else {
                strHoursMins = timeStr.substring(1,5);
            }
            timeStr = strHoursMins + " " + timeStr.substring(6);
        } else {
            return null;
        }
        
        return timeStr;
    }
    
    public void startTestTimer(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return;
        }

        // lStartTime 0 means the timer is stopped. Starting it again while it runs keeps the first
        // start time.
        if (arrTests[testIdx].lStartTime == 0) {
            // queue the current time
            Date    now = new Date();
            arrTests[testIdx].lStartTime = now.getTime();
        }
    }
    
    public void stopTestTimer(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return;
        }

        // Adds the running interval to lElapsedTime and marks the timer stopped. Calling this
        // while stopped does nothing.
        if (arrTests[testIdx].lStartTime > 0) {
            // get the current time and subtract the test start time
               Date    now = new Date();
            arrTests[testIdx].lElapsedTime +=
                            now.getTime() - arrTests[testIdx].lStartTime;
            arrTests[testIdx].lStartTime = 0;
        }
    }
    
    public String getRandomPageNumber(String _strTestName, String strPage)
    {
        int             testIdx = getTestIdx(_strTestName, false);
        
        // An unknown or unloaded test gives '' here rather than null.
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return "";
        }

        return arrTests[testIdx].getRandomPageNumber(strPage);
    }
    
    public String getRandomSectPageNumber(String _strTestName, int sectionID, String strPage)
    {
        int             testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return "";
        }

        return arrTests[testIdx].getRandomSectPageNumber(sectionID, strPage);
    }
    
    /**
     * Asks the test for the page before the current one. A '#name' reply means that page lies in
     * another test, and the last page of that test is returned if it is loaded; otherwise the
     * '#name' text is returned as it is. A null reply grades and processes the test instead, as
     * processTest does.
     */
    public String getPrevTestPage(String _strTestName, String _strCurrentPage)
    {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }

        String strPrevPage = arrTests[testIdx].getPrevTestPage(_strCurrentPage);
        
        if (strPrevPage != null) {
            if (strPrevPage.indexOf('#') == 0) {
                // the previous page lies in another test, take its last page
                String  strLastTest = strPrevPage.substring(1);
                
                testIdx = getTestIdx(strLastTest, false);
                
                if ((testIdx >= 0) && arrTests[testIdx].bLoaded) {
                    // find the last page in this web test
                    int     iPageIdx = arrTests[testIdx].iNumPages - 1;
                    
                    strPrevPage = arrTests[testIdx].arrTestPages[iPageIdx].strPageName;
                }
            }
            return strPrevPage;
        }
        
        // no previous page, process the test
        return processTest(_strTestName);
    }
    
    public String getNextTestPage(String _strTestName, String _strCurrentPage)
    {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
        
        String page = arrTests[testIdx].getNextTestPage(_strCurrentPage);

        if (page != null) {
            // The recursive call starts the named test from an empty current page and may itself
            // follow further '#' chains.
            if (page.indexOf('#') == 0) {
                // Chaining to a new test, call recursively
                page = page.substring(1);

                page = getNextTestPage(page, "");
            }
        }

        return page;
    }
    
    public String getRandomPage(String _strTestName, String _strSection) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
        
        return arrTests[testIdx].getRandomPage(_strSection);
    }
    
    public String cancelTest(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
                
        // A '#name' fail page is replaced by the named test's next page, or by null if that test
        // is not loaded.
        String strCancelPage = arrTests[testIdx].strFailPage;
        
        if (strCancelPage.indexOf('#') == 0) {
            // the fail page chains to the next test
            String  strNextTest = strCancelPage.substring(1);
            
            strCancelPage = getNextTestPage(strNextTest, "");
        }

        // return the webpanel to go back to
        return strCancelPage;
    }
    
    /**
     * Stops the timer, clears strTestResult, grades the test, and then produces the result page.
     * With threads on, it starts a worker named after the test unless one is still running, and
     * returns null; the page then polls getProcessTestResult until that is non-null. Otherwise the
     * worker runs inline and its page is returned.
     */
    public String processTest(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
        
        // make sure timer is stopped so we don't include
        // time after last submit
        stopTestTimer(_strTestName);

		// if we are multi-threaded, spawn a thread
		arrTests[testIdx].strTestResult = null;
		arrTests[testIdx].GradeTest(arrVariables, numVariables, bDebugMsg);

		if (bUseThreads) {
			if (arrTests[testIdx].testThread == null) {
				arrTests[testIdx].testThread = new Thread(this, _strTestName);
				arrTests[testIdx].testThread.start();
			}
			
			// will return failed, use getProcessTestResult() when ready
			return null;			
		}

		// if we are single-threaded, we return results immediately
		ProcessTestWorker(testIdx);
		
		return arrTests[testIdx].strTestResult;
    }

    /**
     * Null can mean still running or not yet processed, as well as an unknown test.
     */
    public String getProcessTestResult(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
        
		return arrTests[testIdx].strTestResult;
	}

    public String getProcessTestResponse(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return null;
        }
        
		return arrTests[testIdx].strTestSubmitResponse;
	}

    /**
     * An unknown or unloaded test scores '0'; otherwise the grade from GradeTest is returned as
     * text.
     */
    public String GetTestScore(String _strTestName) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return "0";
        }

        return String.valueOf(
                arrTests[testIdx].GradeTest(arrVariables, numVariables, bDebugMsg));
    }

    public String GetTestSectionScore(String _strTestName, int sect) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return "0";
        }

        return String.valueOf(
                arrTests[testIdx].GradeTestSection(arrVariables, numVariables, sect, bDebugMsg));
    }
    
    /**
     * The answer is read from the variable named by the question id and cleaned by
     * getVariableSubmitValue, so a ~~~null~~~ answer counts as empty (-2).
     */
    public String GetQuestionScore(String _strTestName, String QA_id) {
        int         testIdx = getTestIdx(_strTestName, false);
        
        if (testIdx < 0 || !arrTests[testIdx].bLoaded) {
            return "-1";    // error with test
        }
        
        int varIdx = findVariable(QA_id);
        
        if (varIdx < 0) {
            return "-3";    // question not yet answered
        }
        
        String value = getVariableSubmitValue(varIdx);
        
        if (value.length() <= 0) {
            return "-2";    // empty answer
        }
        
        return String.valueOf(arrTests[testIdx].GetQuestionScore(QA_id,value));
    }

    /**
     * Parses the query-style startup string and records when the session started. Only aicc_sid
     * and aicc_url are used, and other pairs are skipped. Example: 'aicc_sid=S%201&x=2' has '=' at
     * 8 and '&' at 14, so the sid becomes the decoded 'S 1'; the rest, 'x=2', is then parsed and
     * ignored.
     */
    public void setAICCParm(String parmList) {
    	int		ampIdx, pos;
        Date    now = new Date();
        
        if (bDebugMsg) {
            System.out.println("Parsing Startup Parm [" + parmList + "]");
        }
        
        startTime = now.getTime();
		
		// parse out aicc_url and aicc_sid
		pos = parmList.indexOf('=');
		while (pos >= 0) {
			String	name, value;
			name = parmList.substring(0, pos);
			
			ampIdx = parmList.indexOf('&');
			// The '&' is searched from the start of the remaining text, so it ends the value only
			// when it comes after the '='. Otherwise the value runs to the end of the text.
			if (ampIdx > pos) {
				value = parmList.substring(pos + 1, ampIdx);
			} else {
				value = parmList.substring(pos + 1);
			}
			
			if (name.equalsIgnoreCase("aicc_sid")) {
                strAICCsid = URLDecoder.decode(value);
			} else if (name.equalsIgnoreCase("aicc_url")) {
                // check for http://
                String strUrl = URLDecoder.decode(value);
                String strScheme = strUrl.substring(0, 7);
                
                if (bDebugMsg) {
                    System.out.println("Decoded Url String [" + strUrl + "]");
                }
                if (strScheme.equalsIgnoreCase("http://") ||
                    strScheme.equalsIgnoreCase("https:/")) {
                    strAICCurl = "";
                } else {
                    strAICCurl = "http://";
                }
				
				strAICCurl += URLDecoder.decode(value);
                if (bDebugMsg) {
                    System.out.println("AICC Url [" + strAICCurl + "]");
                }
			}
            
			// Each pass drops the handled pair and its '&'. With no further '&', the loop ends.
			if (ampIdx >= 0) {
				parmList = parmList.substring(ampIdx + 1);
				pos = parmList.indexOf('=');
			} else {
				pos = -1;
			}
		}
    }
    
    /**
     * Posts one AICC command with version, session id and optional aicc_data, then parses the
     * reply line by line. Section headers switch which buffer later lines go to, and lines outside
     * the four named sections are read as core name=value pairs. Failures are shown in modal boxes
     * rather than thrown, and the reply updates both the AICC fields and the variable table.
     */
    protected void sendRequest(String command, String data) {
        boolean bLesson = false;
        boolean bVendor = false;
        boolean bEvaluation = false;
        boolean bObjectives = false;
        int     pos;

        if (bDebugMsg) {
            String strState;

            if (bExited) {
                strState = "Already exited - ignoring";
            } else if (bSuspended) {
                strState = "Suspended - ignoring";
            } else {
                strState = "Sending";
            }
                
            System.out.println(strState + " [" + command + "] to [" + strAICCurl + "]");
            
            if (data != null && data.length() > 0) {
                System.out.println(data);
            }
            System.out.println("***end of data***");
        }
        
        // Dropped commands change neither strAICCcmd nor lastSend.
        if (bExited || bSuspended) // just swallow request
            return;

		// When the URL text is 'unknown', a message is shown and no request is made.
		if (strAICCurl.equalsIgnoreCase("unknown")) {
			String errText = titleMgrAppletBundle.getString("ERRAICC");
            
            System.out.println(errText);
			showMLMB(errText, null);
			return;
		}
        
        // track last command
        strAICCcmd = command;
		
        URL u;
		try {
			u = new URL(strAICCurl);
		} catch (MalformedURLException e) {
            String errText = titleMgrAppletBundle.getString("ERRMU");
			showMB(errText + strAICCurl, null);
			return;
		}

		if (u != null) {
			TrivantisHttp	httpCont = new TrivantisHttp(u);
			Properties 		hdrPrp = new Properties();

			hdrPrp.put("command", command);
			hdrPrp.put("version", strAICCversion);
			hdrPrp.put("session_id", strAICCsid);
			
			if (data != null) {
				hdrPrp.put("aicc_data", data);
			}
			
			InputStream 	istream = null;

			try {	
				istream = httpCont.sendPostMessage(hdrPrp, bDebugMsg);
				BufferedReader recv = new BufferedReader(new InputStreamReader(istream));
				String line = recv.readLine();
				
				while (line != null) {
					if (bDebugMsg) {
						System.out.println("Read [" + line + "]");
					}
                    
                    // look for special lines
                    if (line.equalsIgnoreCase("[CORE]")) {
                        bLesson = false;
                        bVendor = false;
						bEvaluation = false;
						bObjectives = false;
                    } else if (line.equalsIgnoreCase("[CORE_LESSON]")) {
                        // reset the value and set indicator
                        // to store incoming lines there
                        bLesson = true;
                        bVendor = false;
						bEvaluation = false;
						bObjectives = false;
						strCoreLesson = "";
                    } else if (line.equalsIgnoreCase("[CORE_VENDOR]")) {
                        // reset the value and set indicator
                        // to store incoming lines there
                        bLesson = false;
                        bVendor = true;
						bEvaluation = false;
						bObjectives = false;
						strCoreVendor = "";
                    } else if (line.equalsIgnoreCase("[EVALUATION]")) {
                        // reset the value and set indicator
                        // to store incoming lines there
                        bLesson = false;
                        bVendor = false;
						bEvaluation = true;
						bObjectives = false;
						strEvaluation = "";
                    } else if (line.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
                        // reset the value and set indicator
                        // to store incoming lines there
                        bLesson = false;
                        bVendor = false;
						bEvaluation = false;
						bObjectives = true;
						strObjectiveStatus = "";
                    } else if (bLesson) {
                        // we are queuing lesson info
                        if (strCoreLesson.length() > 0) {
                            strCoreLesson = strCoreLesson + "\r\n";
                        }

                        // Each name=value line of [CORE_LESSON] is stored as a persistent
                        // variable, except exitAUReturnURL; saveAICCPersist later sends the same
                        // set back.
                        strCoreLesson = strCoreLesson + line;
                        
                        // add (or replace) variable
                        pos = line.indexOf('=');
                        if (pos >= 0) {
                            String name, value;
                                
                            name   = line.substring(0, pos).trim();
                            if (bDebugMsg) {
                                System.out.println("Token [" + name + "] in CoreLesson");
                            }
                            
                            value = "";
                            if (pos < (line.length() - 1)) {
                                value   = line.substring(pos + 1).trim();
                            }
                            if (bDebugMsg) {
                                System.out.println("Value [" + value + "] in CoreLesson");
                            }
                            if (!name.equalsIgnoreCase("exitAUReturnURL")) {
                                setVariable(name, value, "365");
                            }
                        }
                    } else if (bVendor) {
                        // we are queuing vendor info
                        if (strCoreVendor.length() > 0) {
                            strCoreVendor = strCoreVendor + "\r\n";
                        }

                        strCoreVendor = strCoreVendor + line;
                    } else if (bEvaluation) {
                        // we are queuing evaluation info
                        if (strEvaluation.length() > 0) {
                            strEvaluation = strEvaluation + "\r\n";
                        }

                        strEvaluation = strEvaluation + line;
                        
                        // add (or replace) variable
                        pos = line.indexOf('=');
                        if (pos >= 0) {
                            String name, value;
                                
                            name   = line.substring(0, pos).trim();
                            if (bDebugMsg) {
                                System.out.println("Token [" + name + "] in Evaluation");
                            }
                            
                            value = "";
                            if (pos < (line.length() - 1)) {
                                value   = line.substring(pos + 1).trim();
                            }
                            if (bDebugMsg) {
                                System.out.println("Value [" + value + "] in Evaluation");
                            }
                            // Only COURSE_ID and LESSON_ID are taken from [EVALUATION] into
                            // variables, and the course id also feeds strAICCcourseid.
                            if (name.equalsIgnoreCase("COURSE_ID")) {
                                strAICCcourseid = value;
                                setVariable(name, value, null);
                            } else if (name.equalsIgnoreCase("LESSON_ID")) {
                                setVariable(name, value, null);
                            }
                        }
                    } else if (bObjectives) {
                        // we are queuing objective status info
                        if (strObjectiveStatus.length() > 0) {
                            strObjectiveStatus = strObjectiveStatus + "\r\n";
                        }

                        strObjectiveStatus = strObjectiveStatus + line;
                    } else {
                        // we are queuing core info
                        // add (or replace) variable
                        pos = line.indexOf('=');
                        if (pos >= 0) {
                            String name, value;
                            boolean queue = false; // only queue used variables

                            name   = line.substring(0, pos).trim();
                            value = "";
                            if (pos < (line.length() - 1)) {
                                value   = line.substring(pos + 1).trim();
                            }
                            
                            // ERROR and ERROR_TEXT only update fields. The other recognized names
                            // are also stored as variables under the name exactly as the LMS wrote
                            // it, and unrecognized names are ignored.
                            if (name.equalsIgnoreCase("ERROR")) {
                                strAICCerror = value;
                            } else if (name.equalsIgnoreCase("ERROR_TEXT")) {
                                strAICCerrortext = value;
                            } else if (name.equalsIgnoreCase("STUDENT_ID")) {
                                strAICCstudentid = value;
                                queue = true;
                            } else if (name.equalsIgnoreCase("STUDENT_NAME")) {
                                strAICCstudentname = value;
                                queue = true;
                            } else if (name.equalsIgnoreCase("LESSON_LOCATION")) {
                                // A location is accepted only if it ends in .html; any other value
                                // keeps the previous location.
                                if (value.endsWith(".html")) {
                                    strAICClessonlocation = value;
                                    queue = true;
                                }
                            } else if (name.equalsIgnoreCase("LESSON_STATUS")) {
                                strAICClessonstatus = value;
                                queue = true;
                            } else if (name.equalsIgnoreCase("CREDIT")) {
                                strAICCcredit = value;
                                queue = true;
                            } else if (name.equalsIgnoreCase("SCORE")) {
                                strAICCscore = value;
                                queue = true;
                            } else if (name.equalsIgnoreCase("TIME")) {
                                int     pos2;

                                // track the passed time
                                pos2 = value.indexOf('.');
                                // Fractional seconds are cut before Time.valueOf, so '00:12:30.5'
                                // becomes '00:12:30'. The result becomes both the running total
                                // and the base that later session time is measured from.
                                if (pos2 >= 0) {
                                    strAICCtime = value.substring(0, pos2);
                                } else {
                                    strAICCtime = value;
                                }
                                lAICCtime = (Time.valueOf(strAICCtime)).getTime();
                                
                                // save passed time
                                lPassedtime = lAICCtime;

                                queue = true;
                            }
                            
                            if (queue) {
                                setVariable(name, value, null);
                            }
                        }
                    }
                    
					line = recv.readLine();
				}
				recv.close();
                
                // track time of last send
                Date    now = new Date();
                // lastSend is the reference point for PutParam's heartbeat interval.
                lastSend = now.getTime();

                // set the default lesson location if none set
                if ((strAICClessonlocation.length() == 0) &&
                    (strDefaultLocation.length() > 0)) {
                    strAICClessonlocation = strDefaultLocation;
                    setVariable("LESSON_LOCATION", strDefaultLocation, null);
                }
			} catch (IOException e) {		
				// A failure on a command with data shows one message, and a failure on a command
				// without data shows another.
				if (data != null) {
                    String errText = titleMgrAppletBundle.getString("ERRSRA");
					showMB(errText + e.getMessage(), null);
				} else {
                    String errText = titleMgrAppletBundle.getString("ERRGRA");
					showMB(errText + e.getMessage(), null);
				}
			} catch (SecurityException e) {
                String errText = titleMgrAppletBundle.getString("ERRSEA");
				showMLMB(errText + e.getMessage(), null);
			}
		}
    }
     
	/**
	 * Returns an AICC value from the fields filled by the latest reply, and the first call sends a
	 * GetParam request to load them. Names are matched case-insensitively, and a null or
	 * unrecognized name returns the current ERROR value.
	 */
	public String GetParam(String param) {
		String	value;

        // get landing params if this is the first time we talk to LMS
        if (bFirstGet) {
            sendRequest("GetParam", null);
            bFirstGet = false;
        }
        
		value = strAICCerror;
		if (param != null) {
			if (param.equalsIgnoreCase("ERROR")) {
				value = strAICCerror;
			} else if (param.equalsIgnoreCase("ERROR_TEXT")) {
				value = strAICCerrortext;
			} else if (param.equalsIgnoreCase("STUDENT_ID")) {
				value = strAICCstudentid;
			} else if (param.equalsIgnoreCase("STUDENT_NAME")) {
				value = strAICCstudentname;
			} else if (param.equalsIgnoreCase("LESSON_LOCATION")) {
				value = strAICClessonlocation;
			} else if (param.equalsIgnoreCase("LESSON_STATUS")) {
				value = strAICClessonstatus;
			} else if (param.equalsIgnoreCase("CREDIT")) {
				value = strAICCcredit;
			} else if (param.equalsIgnoreCase("SCORE")) {
				value = strAICCscore;
			} else if (param.equalsIgnoreCase("TIME")) {
				value = strAICCtime;
			} else if (param.equalsIgnoreCase("COURSE_ID")) {
				value = strAICCcourseid;
			} else if (param.equalsIgnoreCase("[CORE_LESSON]")) {
				value = strCoreLesson;
			} else if (param.equalsIgnoreCase("[CORE_VENDOR]")) {
				value = strCoreVendor;
			} else if (param.equalsIgnoreCase("[EVALUATION]")) {
				value = strEvaluation;
			} else if (param.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
				value = strObjectiveStatus;
			}
		}

        if (bDebugMsg) {
            System.out.println("returning [" + value + "] for [" + param + "]");
        }
		return value;
	}

    /**
     * Builds and sends a PutParam command. [CORE_LESSON], [CORE_VENDOR] and [EVALUATION] data is
     * stored and sent as extra section text, while [OBJECTIVE_STATUS] is only stored. [CORE] or
     * any other section is parsed as CRLF-separated name=value pairs into the fields and
     * variables. Time, location, score and status are then added unless the data supplied them,
     * and the request is sent unless the call set a location within the heartbeat interval.
     */
    public void PutParam(String section, String data) {
        String strFirstChar;
        String strCreditChar;
        boolean bStatus = false;
        boolean bLocation = false;
        boolean bTime = false;
        boolean bScore = false;
        boolean bIsLastSendQueued = false;
        StringBuffer strCoreData;
        StringBuffer strExtraData;
        
        // start core data with header
        strCoreData = new StringBuffer("[CORE]");
        strExtraData = new StringBuffer();
        
        if (section.equalsIgnoreCase("[CORE_LESSON]")) {
            strCoreLesson = data;
            strExtraData.append(section + "\r\n" + data);
            // Marks this call as the send of persisted variables, which data already holds, so the
            // persist step below does not append them a second time.
            bIsLastSendQueued = true;
        } else if (section.equalsIgnoreCase("[CORE_VENDOR]")) {
            // just reset the value - no track use
            strCoreVendor = data;
            strExtraData.append(section + "\r\n" + data);
        } else if (section.equalsIgnoreCase("[EVALUATION]")) {
            // just reset the value - no track use
            strEvaluation = data;
            strExtraData.append(section + "\r\n" + data);
        } else if (section.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
            strObjectiveStatus = data;
        } else {
            if (section.equalsIgnoreCase("[CORE]")) {
                strCoreData.append("\r\n" + data);
            } else{
                // anything else goes as extra data
                strExtraData.append(section + "\r\n" + data); // add to extra data list
            }
            
            int pos;
            
            // loop thru each name=value pair
            pos = data.indexOf('=');
            // The name runs from the start of the remaining data to '=', and the value ends at the
            // first CRLF when that comes after the '='. Each pair is then stored through
            // setVariable, recognized or not. Example: 'score=80\r\nlesson_status=passed' gives
            // score=80, then the text after the CRLF gives lesson_status=passed.
            while (pos >= 0) {
                String strName, strValue;

                strName = data.substring(0, pos);

                int i2 = data.indexOf("\r\n");
                if (i2 > pos) {
                    // trim at end of string
                    strValue = data.substring(pos + 1, i2);
                } else {
                    strValue = data.substring(pos + 1);
                }
                
                if (strName.equalsIgnoreCase("STUDENT_ID")) {
                    strAICCstudentid = strValue;
                } else if (strName.equalsIgnoreCase("STUDENT_NAME")) {
                    strAICCstudentname = strValue;
                } else if (strName.equalsIgnoreCase("LESSON_LOCATION")) {
                    // A page location must end in .html, .asp or .jsp. ~~~null~~~ clears both the
                    // location and the default, so sendRequest does not put the default back. Any
                    // LESSON_LOCATION, accepted or not, counts as supplied and marks a pending
                    // location.
                    if (strValue.endsWith(".html") || strValue.endsWith(".asp") ||
                                                      strValue.endsWith(".jsp")) {
                        strAICClessonlocation = strValue;
                    } else if (strValue.equalsIgnoreCase("~~~null~~~")) {
                        strAICClessonlocation = "";
                        strDefaultLocation = "";
                    }
                    bLocation = true;
                    
                    bSendLessonLocation = true;
                } else if (strName.equalsIgnoreCase("LESSON_STATUS")) {
                    strAICClessonstatus = strValue;
                    bStatus = true;
                } else if (strName.equalsIgnoreCase("CREDIT")) {
                    strAICCcredit = strValue;
                } else if (strName.equalsIgnoreCase("SCORE")) {
                    strAICCscore = strValue;
                    bScore = true;
                } else if (strName.equalsIgnoreCase("TIME")) {
                    int     pos2;

                    // store admin provided time
                    pos2 = strValue.indexOf('.');
                    if (pos2 >= 0) {
                        strAICCtime = strValue.substring(0, pos2);
                    } else {
                        strAICCtime = strValue;
                    }
                    // A time from the caller resets the total, and the report time becomes that
                    // total minus the LMS-reported base.
                    lAICCtime = (Time.valueOf(strAICCtime)).getTime();
                    
                    strAICCreporttime = (new Time(lAICCtime - lPassedtime + lZerotime)).toString();
                    bTime = true;
                }
    
                if (i2 >= 0) {
                    data = data.substring(i2 + 2);
                    pos = data.indexOf('=');
                } else {
                    pos = -1;
                }
                
                // now set the name & value in the variable list
                setVariable(strName, strValue, null);
            }
        }
        
        // Without a caller time, the wall-clock time since startTime is added to the total, and
        // the session time is taken from that. Example: with LMS TIME 00:10:00, after 90 s the
        // total is lZerotime plus 690000, and the report is 90000 plus lZerotime, printed as
        // 00:01:30.
        if (!bTime) {
            // introduce a time element
            Date    now = new Date();
            long    lNewTime = now.getTime();
            
            lAICCtime += (lNewTime - startTime);

            strAICCtime = (new Time(lAICCtime)).toString();
            
            startTime = lNewTime;
            
            // calculate session time to report
            strAICCreporttime = (new Time(lAICCtime - lPassedtime + lZerotime)).toString();
            
            strCoreData.append("\r\ntime=" + strAICCreporttime);
        }
        
        if (!bLocation) {
            strCoreData.append("\r\nlesson_location=" + strAICClessonlocation);
        }
        
        if (!bScore) {
            strCoreData.append("\r\nscore=" + strAICCscore);
        }
        
        // When no status is supplied and the current one is empty or starts with 'n', it becomes
        // 'browse' if credit is empty or starts with 'b', and 'incomplete' otherwise. For example,
        // credit 'credit' with status 'not attempted' sends 'incomplete'.
        if (!bStatus) {
            if (strAICClessonstatus.length() > 0) {
                strFirstChar = strAICClessonstatus.substring(0,1);
            } else {
                strFirstChar = "n";
            }
            if (strFirstChar.equalsIgnoreCase("n")) {
                // not set so...
                // check the credit
                if (strAICCcredit.length() > 0) {
                    strCreditChar = strAICCcredit.substring(0,1);
                } else {
                    strCreditChar = "b";
                }
                if (strCreditChar.equalsIgnoreCase("b")) {
                    // no credit, browse mode
                    strAICClessonstatus = "browse";
                } else {
                    // credit, incomplete status
                    strAICClessonstatus = "incomplete";
                }
                
            }

            strCoreData.append("\r\nlesson_status=" + strAICClessonstatus);
        }
        
        // check for heartbeat
        Date    now = new Date();
        long    ctime = now.getTime();
        
        // Sends when this call set no location, or when more than hbTime ms have passed since the
        // last reply was read. A location update inside that interval is held back, and
        // bSendLessonLocation stays true so stop or ExitAU can flush it.
        if ((bLocation == false) || ((lastSend + hbTime) < ctime)) {
            // add both core and extra data
            strCoreData.append("\r\n");
            strCoreData.append(strExtraData);
            
            // When persistent variables changed, a [CORE_LESSON] block of them is appended so they
            // travel with this request.
            if (bIsLastSendQueued == false) {
                saveAICCPersist(strCoreData);
            }

            sendRequest("PutParam", strCoreData.toString());
            bSendLessonLocation = false;
        }
    }

    /**
     * When the dirty flag is set, writes every persistent variable except exitAUReturnURL as
     * name=value CRLF lines and returns true; otherwise it does nothing and returns false. Given a
     * buffer, it appends the lines under a [CORE_LESSON] header to that outgoing core data. Given
     * null, it sends them through their own PutParam. The dirty flag itself is left unchanged
     * here.
     */
    protected boolean saveAICCPersist(StringBuffer sdCore) {
        if (bPersistUpdated) {
            StringBuffer    sdPersist;

            if (sdCore == null) {
                sdPersist = new StringBuffer(1024);
            } else {
                sdPersist = sdCore;
                sdPersist.append("[CORE_LESSON]\r\n");
            }

    		for (int idx = 0; idx < numVariables; idx++) {
                // if persisting var, add to list
                if (arrVariables[idx].bPersist &&
                    !arrVariables[idx].strVarName.equalsIgnoreCase("exitAUReturnURL")) {
                    sdPersist.append(arrVariables[idx].strVarName + "=" + arrVariables[idx].strVarValue + "\r\n");
                }
            }
            
            // when not piggy-backed on a PutParam call,
            // send the persisted variables on their own
            if (sdCore == null) {
                PutParam("[CORE_LESSON]", sdPersist.toString());
            }
            
            return true;
        }
        
        return false;
    }
        
    /**
     * Flushes changed persistent variables, or a held-back location, then sends ExitAU and marks
     * the session closed, so destroy and any later commands send nothing more.
     */
    public void ExitAU() {
        if (!saveAICCPersist(null)) {
            if (bSendLessonLocation) {
                PutParam("[CORE]", "");
            }
        }
        sendRequest("ExitAU", null);
        bExited = true;
    }
    
	/**
	 * Each of these wrappers posts its command with the given data through sendRequest and is
	 * subject to the same exit and suspend checks.
	 */
	public void PutComments(String data) {
		sendRequest("PutComments", data);
	}

	public void PutPath(String data) {
		sendRequest("PutPath", data);
	}

	public void PutInteractions(String data) {
		sendRequest("PutInteractions", data);
	}

	public void PutObjectives(String data) {
		sendRequest("PutObjectives", data);
	}

	public void PutPerformance(String data) {
		sendRequest("PutPerformance", data);
	}

    /**
     * Shows a modal one-line message owned by the enclosing frame. A null title uses the bundle
     * text keyed TMA.
     */
    public void showMB(String msg, String title) {
        if (title == null) {
            title = titleMgrAppletBundle.getString("TMA");
        }
        
        (new MessageBox(frame, title, msg)).doModal();
    }
    
    /**
     * Multi-line form of showMB, with the same owner frame and default title.
     */
    public void showMLMB(String msg, String title) {
        if (title == null) {
            title = titleMgrAppletBundle.getString("TMA");
        }
        
        (new MultiLineMessageBox(frame, title, msg)).doModal();
    }
    
    // get our localized resource bundle
    static ResourceBundle titleMgrAppletBundle = ResourceBundle.getBundle("TitleMgrAppletBundle");
}
