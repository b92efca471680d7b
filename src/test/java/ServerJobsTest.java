/*
 * Runs the applet's server-facing jobs against a GreenMail SMTP server and a CourseServer, then
 * checks what reaches each. Test files are written once per class into a temporary folder that
 * each CourseServer serves. A new CourseServer is started for every test on a free port and
 * stopped afterwards, so contexts added within one test are gone for the next. Each test loads a
 * fresh applet at the server's base URL through TitleMgrAppletTest.loadAt and drives it with
 * setVariable, addFormElement, loadTest and processTest. It then reads back mail bodies, the
 * server's recorded maps and fields, or text the applet printed to System.out.
 */
import static org.junit.Assert.*;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The jobs that talk to a server, against GreenMail and CourseServer. */
public class ServerJobsTest {
    /**
     * Class-wide, so the .bin files from writeTests last for every test and form the server's
     * root.
     */
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test fails after 60 seconds, which also bounds the dialog waits and polling loops
     * below.
     */
    @Rule public Timeout timeout = Timeout.seconds(60);
    @Rule public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

    CourseServer server;
    String strBase;

    @BeforeClass
    public static void writeTests() throws Exception {
        // results action, auto grade, show results, submit XML, show score only, time, random pages, passing grade, prompt, flags
        String[][] arrTests = { { "mailed", "Var(Teacher)", "1", "4" }, { "posted", "/cgi/results.jsp", "2", "16" },
                                { "got", "results.jsp", "2", "24" }, { "plain", "", "0", "0" } };
        // Each row gives name, results target, show-results value and flags; "posted" becomes
        // settings {2,1,0,0,0,0,0,50,0,16} written to posted.bin.
        for (String[] arrTest : arrTests) {
            // Auto grade is on and the pass mark is 50 for all four, so answering Q1 True scores
            // 100 and passes, while False scores 0 and fails.
            int[] arrSettings = { Integer.parseInt(arrTest[2]), 1, 0, 0, 0, 0, 0, 50, 0, Integer.parseInt(arrTest[3]) };
            TestBin.test(arrTest[0], arrTest[1], arrSettings, "fail.html", "pass.html").add(
                TestBin.page("p1.html", TestBin.question(1, WebTestPage.TRUEFALSE, 0, "Q1", "True", "True|False"))).write(folder.getRoot(), arrTest[0]);
        }
        // Submit XML is set here, and question Q2 sits in section 5 after a page that belongs to
        // no section.
        TestBin.test("xml", "Var(Teacher)", new int[] { 1, 1, 0, 1, 0, 0, 0, 50, 0, 0 }, "fail.html", "pass.html").add(
            TestBin.page("p1.html", TestBin.question(1, WebTestPage.TRUEFALSE, 0, "Q1", "True", "True|False")),
            TestBin.section(5, 0, TestBin.page("p2.html", TestBin.question(2, WebTestPage.MULTCHOICE, 0, "Q2", "B", "A|B|C")))).write(folder.getRoot(), "xml");
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back to build strBase.
        server = CourseServer.start(0, folder.getRoot());
        strBase = "http://localhost:" + server.server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Stops with no delay; the next test starts a new server on a new port.
        server.server.stop(0);
    }

    TitleMgrApplet load(String... arrExtra) throws Exception {
        return TitleMgrAppletTest.loadAt(strBase, arrExtra);
    }

    TitleMgrApplet loadAICC(String... arrExtra) throws Exception {
        TitleMgrApplet applet = load(arrExtra);     // the page always gives aiccDefLoc with aicc
        // aicc_url is the URL-encoded host:port/aicc of this test's server, and aicc_sid gives the
        // session S1 seen in the interaction rows.
        applet.setAICCParm("aicc_sid=S1&aicc_url=localhost%3A" + server.server.getAddress().getPort() + "/aicc");
        return applet;
    }

    static String mailBody(MimeMessage message) {
        // Appends a CRLF so expected bodies can end every line, the last included, with \r\n.
        return GreenMailUtil.getBody(message) + "\r\n";
    }

    static String printed(ThrowingRunnable run) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing in-memory stream and restored in finally even
        // if run throws; the captured text is returned only when it does not.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void submitsAFormToARelativeUrl() throws Exception {
        TitleMgrApplet applet = load();
        applet.setVariable("VarCity", "Oslo", null);
        applet.addFormElement("Name", "Ann");
        // Null means success; with true,false the response lists both the form element and the
        // variable, the latter without its Var prefix, and since their order is not fixed both
        // sides become sets.
        assertNull(applet.submitForm("handler.jsp", true, false));
        assertEquals(new HashSet<String>(Arrays.asList("Name=Ann", "City=Oslo")),
                     new HashSet<String>(Arrays.asList(applet.getSubmitFormResponse().split("\r\n"))));

        // With false,true the response has one Name line holding the new value and no City line;
        // false,false gives an empty response.
        applet.addFormElement("Name", "Bob");
        assertNull(applet.submitForm("/handler.jsp", false, true));
        assertEquals("Name=Bob\r\n", applet.getSubmitFormResponse());
        assertNull(applet.submitForm("/handler.jsp", false, false));
        assertEquals("", applet.getSubmitFormResponse());

        // A failure comes back as a returned message string rather than a thrown exception.
        assertTrue(applet.submitForm("http//x", false, false).startsWith("MalformedURL Exception! "));
    }

    @Test
    public void submitsVariablesToAUrlOrByMail() throws Exception {
        Map<String, String> mapPosted = new HashMap<String, String>();
        // Records the posted fields; a Scanner delimited by \A reads the whole body as a single
        // token.
        server.server.createContext("/vars/", ex -> {
            mapPosted.putAll(CourseServer.parseFields(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next()));
            CourseServer.reply(ex, 200, "ok".getBytes());
        });
        TitleMgrApplet applet = load();
        applet.setVariable("VarScore", "80", null);
        // ~~~null~~~ is sent as an empty value, both in the post and in the mail body below.
        applet.setVariable("Empty", "~~~null~~~", null);
        assertNull(applet.submitVariables("/vars/submit"));
        assertEquals(2, mapPosted.size());
        assertEquals("80", mapPosted.get("Score"));
        assertEquals("", mapPosted.get("Empty"));

        // A mailto: target sends the variables by mail with subject Form Submit, one name=value
        // line each, in the order they were set.
        assertNull(applet.submitVariables("mailto:teacher@school.example"));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Form Submit", message.getSubject());
        assertEquals("Score=80\r\nEmpty=\r\n", mailBody(message));
    }

    @Test
    public void emailsAForm() throws Exception {
        TitleMgrApplet applet = load();
        applet.setUserInfo("Ann", "ann@school.example");
        applet.addFormElement("Name", "Ann");
        applet.setVariable("VarCity", "Oslo", null);
        assertNull(applet.emailForm("teacher@school.example", true, true));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        // The address given to setUserInfo becomes the sender.
        assertEquals("ann@school.example", message.getFrom()[0].toString());
        // With both flags true the body is XML listing the form element before the variable; the
        // tabs and CRLFs are part of the expected text.
        assertEquals("<lectoravariables>\r\n\t<variable>\r\n\t\t<variablename>Name</variablename>\r\n\t\t<variablevalue>Ann</variablevalue>\r\n"
            + "\t</variable>\r\n\t<variable>\r\n\t\t<variablename>City</variablename>\r\n\t\t<variablevalue>Oslo</variablevalue>\r\n"
            + "\t</variable>\r\n</lectoravariables>\r\n", mailBody(message));
    }

    @Test
    public void mailErrorsAndDotLines() throws Exception {
        TitleMgrApplet applet = load();
        // An empty recipient makes emailForm return an error string that carries the 501 reply
        // code.
        assertTrue(applet.emailForm("", false, false).startsWith("Error in mail protocol, cannot send results: 501"));

        // Lines that are only a dot or start with one must pass through SMTP dot-stuffing and
        // arrive unchanged.
        applet.addFormElement("Note", "a\r\n.\r\n.b");
        applet.addFormElement("Next", "z");
        assertNull(applet.emailForm("teacher@school.example", false, false));
        assertEquals("Note=a\r\n.\r\n.b\r\nNext=z\r\n", mailBody(greenMail.getReceivedMessages()[0]));

        TitleMgrApplet greek = load();
        greek.setUserInfo("Ann", null);
        // U+03A9, the capital omega, arrives in the body as the HTML reference &#937; and the line
        // ends with <br />.
        greek.addFormElement("Word", "\u03a9mega");
        assertNull(greek.emailForm("teacher@school.example", false, false));
        assertEquals("Word=&#937;mega<br />\r\n", mailBody(greenMail.getReceivedMessages()[1]));
    }

    @Test
    public void mailsTestResults() throws Exception {
        TitleMgrApplet applet = load();
        applet.setUserInfo("Ann", "ann@school.example");
        applet.setVariable("Teacher", "teacher@school.example", null);
        applet.setVariable("Empty", "~~~null~~~", null);
        applet.setVariable("Q1", "True", null);
        // The results target Var(Teacher) takes the recipient from the Teacher variable set above.
        applet.loadTest("mailed", "");
        assertEquals("pass.html", applet.processTest("mailed"));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Test Results", message.getSubject());
        String strBody = mailBody(message);
        // The body opens with test name, student, score and pass state, then per-question lines,
        // and ends with every variable as name=value.
        assertTrue(strBody, strBody.startsWith("mailed\r\n\r\nStudent: Ann\r\n\r\nScore: 100%\r\nPassed\r\nQuestion 1\r\n"));
        assertTrue(strBody, strBody.endsWith("Teacher=teacher@school.example\r\nEmpty=\r\nQ1=True\r\n"));

        // in the XML results, a section after a page outside any section counts only its own questions
        applet.loadTest("xml", "");
        assertEquals("pass.html", applet.processTest("xml"));
        strBody = mailBody(greenMail.getReceivedMessages()[1]);
        // Section 5 reports 0/0 true-false and 0/1 multiple choice: Q1, on the page before it, is
        // left out, and Q2 was not answered.
        assertTrue(strBody, strBody.contains("<id>5</id>\r\n\t\t<truefalsescore>0/0</truefalsescore>\r\n\t\t<multiplechoicescore>0/1</"));
    }

    @Test
    public void submitsTestResultsByPostOrGet() throws Exception {
        TitleMgrApplet applet = load();
        // An empty email still sends the name as name=Ann; after setUserInfo(null, null) below, no
        // name field is sent.
        applet.setUserInfo("Ann", "");
        applet.setVariable("Q1", "False", null);
        applet.loadTest("posted", "");
        assertEquals("fail.html", applet.processTest("posted"));
        String strResponse = applet.getProcessTestResponse("posted");
        // The response text holds each line break as a literal backslash-r backslash-n, hence the
        // doubled backslashes in these Java strings.
        assertTrue(strResponse, strResponse.contains("name=Ann\\r\\n") && strResponse.contains("Score=0\\r\\n"));

        applet.setUserInfo(null, null);
        applet.loadTest("got", "");
        applet.processTest("got");
        strResponse = applet.getProcessTestResponse("got");
        assertTrue(strResponse, strResponse.contains("Answer1=False\\r\\n") && !strResponse.contains("name="));
    }

    @Test
    public void persistsVariablesAtCourseMill() throws Exception {
        // Seeded server values: Color is read back through getVariable, and the stored lesson
        // location comes back to the server as loc when a variable is saved.
        server.mapVars.put("AICC_Lesson_Location", "p3.html");
        server.mapVars.put("Color", "red");
        TitleMgrApplet applet = load("coursemill=1", "coursemillVersion=2");
        applet.setCoursemillParms("S1", "Ann", "C1", strBase + "cm");
        assertEquals("red", applet.getVariable("Color", "", null));
        // The "365" argument makes Color persistent, so setting it updates the server's value at
        // once.
        applet.setVariable("Color", "blue", "365");
        assertEquals("blue", server.mapVars.get("Color"));
        assertEquals("p3.html", server.mapKept.get("loc"));

        applet.setVariable("Q1", "True", null);
        applet.loadTest("plain", "");
        applet.processTest("plain");
        String strResults = server.mapKept.get("testresults.jsp");
        // Test results go to testresults.jsp carrying the session user and course given to
        // setCoursemillParms.
        assertTrue(strResults, strResults.contains("user=S1") && strResults.contains("course=C1") && strResults.contains("Score=100"));

        // Without coursemillVersion the lesson location is saved through bookmark.jsp as currpage.
        TitleMgrApplet old = load("coursemill=1");
        old.setCoursemillParms("S1", "Ann", "C1", strBase + "cm");
        old.setVariable("AICC_Lesson_Location", "p4.html", "365");
        assertEquals("{currpage=p4.html}", server.mapKept.get("bookmark.jsp"));
    }

    @Test
    public void showsCourseMillErrors() throws Throwable {
        // persistvars.jsp answers 550 and every other page a blank line then 530 Submitted; the
        // 550 leads to an eval line that alerts about a timed-out session and moves the parent
        // page.
        server.server.createContext("/err/", ex -> CourseServer.reply(ex, 200,
            (ex.getRequestURI().getPath().endsWith("persistvars.jsp") ? "550\r\n" : "\r\n530 Submitted\r\n").getBytes()));
        TitleMgrApplet applet = load("coursemill=1", "coursemillVersion=2");
        String strOut = printed(() -> applet.setCoursemillParms("S1", "Ann", "C1", strBase + "err"));
        assertTrue(strOut, strOut.contains("eval: alert('Your session has timed out. Please login again.'); parent.document.location.href="));

        // an empty answer records nothing: the variables stay to be sent again
        server.server.createContext("/empty/", ex -> CourseServer.reply(ex, 200, "\r\n".getBytes()));
        TitleMgrApplet unanswered = load("coursemill=1", "coursemillVersion=2");
        unanswered.setCoursemillParms("S1", "Ann", "C1", strBase + "empty");
        unanswered.setVariable("AICC_Lesson_Location", "p1.html", "365");
        // bPersistUpdated stays true because the blank reply recorded nothing.
        assertTrue(unanswered.bPersistUpdated);

        applet.loadTest("plain", "");
        // The watcher starts before processTest; the 530 reply makes it show an already-submitted
        // message and return the fail page.
        FutureTask<String> dialog = Dialogs.closeNext();
        assertEquals("fail.html", applet.processTest("plain"));
        assertEquals("plain|Unable to record test results: the test has already been submitted.",
                     dialog.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void reportsToAnAiccLms() throws Exception {
        TitleMgrApplet applet = loadAICC("aicc=1", "aiccDefLoc=start.html");
        // GetParam with a key returns that field of the LMS reply; ERROR 0 means the request
        // succeeded.
        assertEquals("Learner, Ann", applet.GetParam("STUDENT_NAME"));
        assertEquals("0", applet.GetParam("ERROR"));
        // The CORE block is sent as given; the second applet below reads the same location and
        // score back from the server.
        applet.PutParam("[CORE]", "lesson_location=page2.html\r\nscore=80");
        applet.PutComments("Nice");
        applet.ExitAU();
        assertEquals("Nice", server.mapKept.get("PutComments"));
        assertTrue(server.mapKept.containsKey("ExitAU"));

        // A fresh applet on the same server shows the values were stored there.
        applet = loadAICC("aicc=1", "aiccDefLoc=start.html");
        assertEquals("page2.html", applet.GetParam("LESSON_LOCATION"));
        assertEquals("80", applet.GetParam("SCORE"));
        applet.PutPath("p");
        applet.PutObjectives("o");
        applet.PutPerformance("f");
        assertEquals("p", server.mapKept.get("PutPath"));
        assertEquals("o", server.mapKept.get("PutObjectives"));
        assertEquals("f", server.mapKept.get("PutPerformance"));
    }

    @Test
    public void aiccStopSavesAndSuspendsAndDestroyExits() throws Exception {
        TitleMgrApplet applet = loadAICC("aicc=1", "aiccDefLoc=start.html");
        applet.GetParam("");
        applet.setVariable("Bookmark", "p7.html", "365");
        // stop() saves the persistent variables as name=value in the core lesson data; after it,
        // PutComments is no longer sent, and destroy() sends ExitAU.
        applet.stop();
        assertEquals("Bookmark=p7.html", server.strCoreLesson);
        applet.PutComments("ignored");
        assertFalse(server.mapKept.containsKey("PutComments"));
        applet.destroy();
        assertTrue(server.mapKept.containsKey("ExitAU"));

        applet = loadAICC("aicc=1", "aiccDefLoc=start.html");
        applet.GetParam("");
        // The next session reads Bookmark back from that saved core lesson data.
        assertEquals("p7.html", applet.getVariable("Bookmark", "", null));
    }

    @Test
    public void putParamTimeStatusAndHeartbeat() throws Exception {
        // HeartbeatMins is in minutes, so 1000 keeps the periodic heartbeat from firing during the
        // test.
        TitleMgrApplet applet = loadAICC("aicc=1", "aiccDefLoc=start.html", "HeartbeatMins=1000");
        applet.GetParam("");
        applet.PutParam("[CORE]", "time=00:10:00");
        // time=00:10:00 adds 600 seconds; with no lesson_status given the server records
        // incomplete.
        assertEquals(600, server.lTotalSecs);
        assertEquals("incomplete", server.strLessonStatus);
        applet.PutParam("[CORE]", "credit=browse\r\nlesson_status=not attempted");
        applet.PutParam("[CORE]", "");
        // After credit=browse with lesson_status not attempted, the following PutParam leaves the
        // status at browse.
        assertEquals("browse", server.strLessonStatus);
        applet.PutParam("[CORE]", "lesson_status=passed");
        assertEquals("passed", server.strLessonStatus);

        applet.PutParam("[CORE]", "lesson_location=a.html");
        // A location sent this soon is not yet forwarded: the server still holds start.html, the
        // aiccDefLoc value.
        assertEquals("start.html", server.strLessonLocation);
        Thread.sleep(1100);
        // Once more than a second has passed the new location goes through, and the total time
        // stays within 3 seconds of 600.
        applet.PutParam("[CORE]", "lesson_location=b.html");
        assertEquals("b.html", server.strLessonLocation);
        assertEquals(600, server.lTotalSecs, 3);
    }

    @Test
    public void sendsInteractionsToTheScormPage() throws Throwable {
        // With scorm and interactions on, processTest prints eval calls for the page's script
        // instead of contacting a server.
        TitleMgrApplet applet = load("scorm=1", "interactions=1");
        applet.loadTest("plain", "p1.html");
        applet.setVariable("Q1", "False", null);
        String strOut = printed(() -> applet.processTest("plain"));
        // Fixes the argument order: id Page_1_1, type true-false, correct True, given False,
        // result wrong; [0-9:]+ matches the two times.
        assertTrue(strOut, strOut.matches("(?s).*eval: \\{ putSCORMInteractions\\( 'Page_1_1',null,'[0-9:]+','true-false','True',null,'False','wrong','[0-9:]+',null\\); \\}.*"));
    }

    @Test
    public void sendsInteractionsToAnAiccLms() throws Exception {
        // Course C1 and session S1 fill the first two columns of each interaction row.
        TitleMgrApplet applet = loadAICC("aicc=1", "aiccDefLoc=start.html", "interactions=1", "aiccCourseID=C1");
        applet.GetParam("");
        applet.loadTest("plain", "p1.html");
        applet.setVariable("Q1", "True", null);
        applet.processTest("plain");
        String strData = server.mapKept.get("PutInteractions");
        // The interactions go out as CSV, a quoted header row then one row per question, rows
        // split by \n.
        assertTrue(strData, strData.startsWith("\"course_id\",\"student_id\",\"lesson_id\",\"date\",\"time\",\"interaction_id\""));
        assertTrue(strData, strData.contains("\n\"C1\",\"S1\",\"\",") && strData.contains(",\"Page_1_1\",\"\",\"true-false\",\"True\",\"True\",\"correct\","));
    }
}
