/*
 * Exercises the applet's local jobs: variables, form elements, message boxes, loading tests, page
 * navigation, timing, scoring and processing results. Five test files are written once into a
 * temporary folder, which load uses as every applet's document base. loadAt, also used by
 * ServerJobsTest, puts limits of 20 variables, 5 form elements and 4 tests ahead of the caller's
 * parameters. A caller's value for the same name, such as maxNumberVars=3, takes effect over these
 * limits. Dialogs.closeNext is started before any call that opens a box, and its text is read with
 * a 20 second limit.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The jobs that need no server, through TitleMgrApplet as AppletHost loads it. */
public class TitleMgrAppletTest {
    /**
     * Class-wide, so the .bin files stay for every test.
     */
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);

    // results action, auto grade, show results, submit XML, show score only, time, random pages, passing grade, prompt, flags
    static final int[] GRADED = { 0, 1, 0, 0, 0, 2, 0, 60, 0, 0 };

    @BeforeClass
    public static void writeTests() throws Exception {
        File dir = folder.getRoot();
        // quiz has six pages: p1, section 5 with p2 and p3, p4, p5, and #quiz2 leading into quiz2;
        // time 2 gives a two-minute limit and the pass mark is 60.
        TestBin.test("Quiz", "", GRADED, "fail.html", "pass.html").add(
            TestBin.page("p1.html", TestBin.question(1, WebTestPage.TRUEFALSE, 0, "Q1", "True", "True|False")),
            TestBin.section(5, 0,
                TestBin.page("p2.html", TestBin.question(2, WebTestPage.MULTCHOICE, 0, "Q2", "B", "A|B|C")),
                TestBin.page("p3.html", TestBin.question(3, WebTestPage.FILLBLANK, 0, "Q3", "Paris|paris city", ""))),
            TestBin.page("p4.html", TestBin.question(4, WebTestPage.MATCHING, 0, "Q4", "1-2,2-1", "a|b")),
            TestBin.page("p5.html", TestBin.question(5, WebTestPage.DRAGDROP, WebTestPage.QUESTION_GRADE_INDIVIDUALLY, "Q5", "1-1,2-2", "a|b")),
            TestBin.page("#quiz2")).write(dir, "quiz");
        // Show results is on here, so processing quiz2 opens a results dialog.
        TestBin.test("Quiz 2", "", new int[] { 0, 1, 1, 0, 0, 0, 0, 50, 0, 0 }, "fail2.html", "pass2.html").add(
            TestBin.page("q2a.html", TestBin.question(6, WebTestPage.TRUEFALSE, 0, "Q6", "False", "True|False"))).write(dir, "quiz2");
        // Random pages 2 makes each run use two distinct pages drawn from the four.
        TestBin.test("Random", "", new int[] { 0, 0, 0, 0, 0, 0, 2, 0, 0, 0 }, "", "").add(
            TestBin.page("r1.html"), TestBin.page("r2.html"), TestBin.page("r3.html"), TestBin.page("r4.html")).write(dir, "rand");
        // Section 7 with random 1 uses one of its three pages, followed by end.html.
        TestBin.test("Sections", "", new int[10], "", "").add(
            TestBin.section(7, 1, TestBin.page("s1.html"), TestBin.page("s2.html"), TestBin.page("s3.html")),
            TestBin.page("end.html")).write(dir, "sect");
        // An essay and a short answer, which give no automatic score; processing goes to
        // done.html.
        TestBin.test("Essay", "", GRADED, "", "done.html").add(
            TestBin.page("e1.html", TestBin.question(9, WebTestPage.ESSAY, 0, "Q9", "", "")),
            TestBin.page("e2.html", TestBin.question(10, WebTestPage.SHORTANSWER, 0, "Q10", "", ""))).write(dir, "essay");
    }

    static TitleMgrApplet load(String... arrExtra) throws Exception {
        return loadAt(folder.getRoot().toURI().toString(), arrExtra);
    }

    static TitleMgrApplet loadAt(String strBase, String... arrExtra) throws Exception {
        // Defaults come first, so a caller's own value for the same name comes later in arrAll and
        // takes effect.
        String[] arrParams = { "maxNumberVars=20", "maxNumberFormElements=5", "maxNumberTests=4" };
        String[] arrAll = new String[arrParams.length + arrExtra.length];
        System.arraycopy(arrParams, 0, arrAll, 0, arrParams.length);
        System.arraycopy(arrExtra, 0, arrAll, arrParams.length, arrExtra.length);
        return AppletHost.load(strBase, arrAll);
    }

    /**
     * The title the applet gives its own message boxes, as the expected dialog texts show.
     */
    static final String TMA = TitleMgrApplet.titleMgrAppletBundle.getString("TMA");

    static String closedDialog(FutureTask<String> dialog) throws Exception {
        return dialog.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void loadsWithParamsAndReadsBackAVariable() throws Exception {
        TitleMgrApplet applet = load("maxNumberVars=3");
        applet.setVariable("Question_1", "True", null);
        assertEquals("True", applet.getVariable("Question_1", "", null));
        // The later maxNumberVars=3 takes effect over the default 20.
        assertEquals(3, applet.maxNumVariables);
        // With no width or height, debug messages stay off; the sized applet below turns them on.
        assertFalse(applet.bDebugMsg);
    }

    @Test
    public void initReadsTheParams() throws Exception {
        TitleMgrApplet scorm = load("scorm=yes", "threads=1", "interactions=1", "interactionsText=1");
        assertTrue(scorm.bSCORM && scorm.bUseThreads && scorm.bInteractions && scorm.bInteractionsText);
        assertEquals(1, scorm.scormVersion);
        assertEquals(2004, load("scorm=2004").scormVersion);
        // interactions without scorm leaves bInteractions false.
        assertFalse(load("interactions=1").bInteractions);

        TitleMgrApplet aicc = load("aicc=1", "aiccCourseID=C7", "aiccAuID=AU3", "HeartbeatMins=2", "normalize=1", "aiccDefLoc=start.html");
        assertEquals("C7", aicc.getVariable("COURSE_ID", "", null));
        assertEquals("AU3", aicc.getVariable("LESSON_ID", "", null));
        // Minutes become milliseconds: 2 gives 120000, and 0 gives 5 minutes.
        assertEquals(120000, aicc.hbTime);
        assertTrue(aicc.bAICC && aicc.bNormalize);
        assertEquals(5 * 60000, load("aicc=1", "HeartbeatMins=0").hbTime);
    }

    @Test
    public void aSizedAppletDebugsAndPaintsAWhiteFramedBox() throws Exception {
        TitleMgrApplet applet = load("width=200", "height=100");
        assertTrue(applet.bDebugMsg);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        applet.paint(image.getGraphics());
        // The corner pixel is the black frame, the centre the white fill.
        assertEquals(0x000000, image.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(50, 50) & 0xffffff);
        applet.stop();
        applet.destroy();
    }

    @Test
    public void variablesAreAddedUpdatedAndLimited() throws Exception {
        TitleMgrApplet applet = load("maxNumberVars=2");
        assertEquals("dflt", applet.getVariable("A", "dflt", null));
        // Names match ignoring case: a finds A at index 0, and -1 means not found.
        assertEquals(0, applet.findVariable("a"));
        applet.setVariable("A", "2", null);
        assertEquals("2", applet.getVariable("A", "dflt", null));
        applet.setVariable("B", "x", "365");
        // B, the second name added, is at index 1 and is persistent through the "365" argument.
        assertTrue(applet.arrVariables[1].bPersist);
        assertEquals(-1, applet.findVariable("C"));

        FutureTask<String> dialog = Dialogs.closeNext();
        // With both slots used, a third name shows an error box and is not stored.
        applet.setVariable("C", "3", null);
        assertEquals(TMA + "|Exceeded Maximum Number of Supported Variables", closedDialog(dialog));
        assertEquals(-1, applet.findVariable("C"));
    }

    @Test
    public void formElementsAreUpdatedAndLimited() throws Exception {
        TitleMgrApplet applet = load("maxNumberFormElements=1");
        applet.addFormElement("Name", "Ann");
        // Form element names also match ignoring case, so Bob replaces Ann.
        applet.addFormElement("name", "Bob");
        assertEquals(1, applet.numFormElements);
        assertEquals("Bob", applet.arrFormElements[0].strFormEleValue);

        FutureTask<String> dialog = Dialogs.closeNext();
        applet.addFormElement("Age", "9");
        assertEquals(TMA + "|Exceeded Maximum Number of Supported Form Elements", closedDialog(dialog));
        assertEquals(1, applet.numFormElements);
    }

    @Test
    public void messageBoxesShowTheirText() throws Exception {
        TitleMgrApplet applet = load();
        FutureTask<String> dialog = Dialogs.closeNext();
        applet.showMB("Hello", "Greeting");
        assertEquals("Greeting|Hello", closedDialog(dialog));

        // This box is closed through its window, and the null title becomes TMA.
        dialog = Dialogs.closeNext(true);
        applet.showMLMB("line 1\r\nline 2", null);
        // The text area may report breaks as \n or \r\n, so both are turned into \r\n before
        // comparing.
        assertEquals(TMA + "|line 1\r\nline 2", closedDialog(dialog).replace("\n", "\r\n").replace("\r\r", "\r"));
    }

    @Test
    public void loadsATestFromTheDocumentBase() throws Exception {
        TitleMgrApplet applet = load();
        assertTrue(applet.loadTest("quiz", "p1.html"));
        // Section pages count one by one, and #quiz2 counts as a page.
        assertEquals(6, applet.arrTests[0].iNumPages);
        assertEquals("p1.html", applet.getNextTestPage("quiz", ""));

        // A missing file still returns true but leaves the test unloaded, so navigation returns
        // null.
        assertTrue(applet.loadTest("missing", ""));
        assertFalse(applet.arrTests[1].bLoaded);
        assertNull(applet.getNextTestPage("missing", ""));

        // a test file on the classpath comes before the document base
        TestBin.test("On classpath", "", GRADED, "", "").add(TestBin.page("cp.html"))
            .write(new File(TitleMgrAppletTest.class.getResource("/").toURI()), "onpath");
        // The same name exists in both places, and the classpath copy wins.
        TestBin.test("In document base", "", GRADED, "", "").add(TestBin.page("doc.html")).write(folder.getRoot(), "onpath");
        applet.loadTest("onpath", "");
        assertEquals("cp.html", applet.getNextTestPage("onpath", ""));
    }

    @Test
    public void picksDistinctRandomPagesAndRandomSections() throws Exception {
        TitleMgrApplet applet = load();
        applet.loadTest("rand", "");
        for (int i = 0; i < 10; i++) {
            WebTest test = applet.arrTests[0];
            assertEquals(2, test.iNumPages);
            // Each reset draws two pages again, and they never repeat within one draw.
            assertNotEquals(test.arrTestPages[0].strPageName, test.arrTestPages[1].strPageName);
            applet.ResetTest("rand");
        }
        HashSet<String> setSeen = new HashSet<String>();
        for (int i = 0; i < 40; i++) {
            setSeen.add(applet.getNextTestPage("rand", ""));
            applet.ResetTest("rand");
        }
        // Over 40 resets the first page takes more than two values.
        assertTrue(setSeen.size() > 2);

        applet.loadTest("sect", "");
        String strFirst = applet.getNextTestPage("sect", "");
        assertTrue(strFirst.matches("s[123]\\.html"));
        // After the section's chosen page the test moves straight to end.html.
        assertEquals("end.html", applet.getNextTestPage("sect", strFirst));
        // The chosen page is the first and only one used from section 7.
        assertEquals("1", applet.getRandomSectPageNumber("sect", 7, strFirst));
    }

    @Test
    public void movesThroughTests() throws Exception {
        TitleMgrApplet applet = load();
        applet.loadTest("quiz", "p1.html");
        applet.loadTest("quiz2", "");
        assertEquals("p2.html", applet.getNextTestPage("quiz", "p1.html"));
        // From the last page, #quiz2 leads into the first page of quiz2.
        assertEquals("q2a.html", applet.getNextTestPage("quiz", "p5.html"));
        assertNull(applet.getNextTestPage("quiz2", "q2a.html"));
        // Before p1 comes prev.html, the third string after the settings.
        assertEquals("prev.html", applet.getPrevTestPage("quiz", "p1.html"));
        assertEquals("p3.html", applet.getPrevTestPage("quiz", "p4.html"));
        // A name without .html still matches; an unknown page gives null.
        assertEquals("p3.html", applet.getRandomPage("quiz", "p3"));
        assertNull(applet.getRandomPage("quiz", "page10.html"));
        // Numbers start at 1: p4 is fourth in the test, p3 second in section 5.
        assertEquals("4", applet.getRandomPageNumber("quiz", "p4.html"));
        assertEquals("2", applet.getRandomSectPageNumber("quiz", 5, "p3.html"));
        // Cancelling returns the fail page; an unknown test gives null.
        assertEquals("fail.html", applet.cancelTest("quiz"));
        assertNull(applet.cancelTest("nosuch"));
    }

    @Test
    public void timesATest() throws Exception {
        TitleMgrApplet applet = load();
        applet.loadTest("quiz", "");
        // Shown as hours:minutes, a space, then seconds: the two-minute limit gives 0:02 00, and
        // about 1.1 s later 0:01 58 or 0:01 59.
        assertEquals("0:02 00", applet.getRemainingTime("quiz"));
        applet.startTestTimer("quiz");
        Thread.sleep(1100);
        applet.stopTestTimer("quiz");
        String strLeft = applet.getRemainingTime("quiz");
        assertTrue(strLeft, strLeft.matches("0:01 5[0-9]"));
        Thread.sleep(1100);
        // While stopped, the remaining time does not move.
        assertEquals(strLeft, applet.getRemainingTime("quiz"));
        assertNull(applet.getRemainingTime("nosuch"));
    }

    @Test
    public void scoresEveryQuestionType() throws Exception {
        TitleMgrApplet applet = load();
        applet.loadTest("quiz", "");
        // Scores below zero: -3 for Q1 before any answer, -2 for Q6, which quiz does not hold, and
        // -1 for an unknown test.
        assertEquals("-3", applet.GetQuestionScore("quiz", "Q1"));
        applet.setVariable("Q1", "true", null);
        applet.setVariable("Q2", "B", null);
        applet.setVariable("Q3", "PARIS CITY", null);
        applet.setVariable("Q4", "1-2,2-1", null);
        applet.setVariable("Q5", "1-1,2-1", null);
        applet.setVariable("Q6", "", null);
        // Q5 is graded per pair, so it counts as two items with one right; five of six right gives
        // 5 × 100 / 6 = 83. True/false ignores case, and fill-in matches any | alternative
        // ignoring case.
        assertEquals("83", applet.GetTestScore("quiz"));
        // Section 5 holds Q2 and Q3, both answered right.
        assertEquals("100", applet.GetTestSectionScore("quiz", 5));
        assertEquals("1", applet.GetQuestionScore("quiz", "Q3"));
        assertEquals("1", applet.GetQuestionScore("quiz", "Q5"));
        applet.setVariable("Q4", "1-1,2-2", null);
        // Matching needs the exact pairs, so swapping them scores 0.
        assertEquals("0", applet.GetQuestionScore("quiz", "Q4"));
        assertEquals("-2", applet.GetQuestionScore("quiz", "Q6"));
        assertEquals("-1", applet.GetQuestionScore("nosuch", "Q1"));

        applet.loadTest("essay", "");
        applet.setVariable("Q9", "A long answer", null);
        applet.setVariable("Q10", "Short", null);
        // -1 when no question can be scored automatically; the short answer scores 0.
        assertEquals("-1", applet.GetTestScore("essay"));
        assertEquals("0", applet.GetQuestionScore("essay", "Q10"));
    }

    @Test
    public void processesATestToItsPassOrFailPage() throws Exception {
        TitleMgrApplet applet = load();
        applet.loadTest("quiz", "");
        // No answers fails; Q1–Q4 right with Q5's two pairs unanswered gives 4 of 6, about 67,
        // above the pass mark of 60.
        assertEquals("fail.html", applet.processTest("quiz"));
        applet.setVariable("Q1", "True", null);
        applet.setVariable("Q2", "B", null);
        applet.setVariable("Q3", "Paris", null);
        applet.setVariable("Q4", "1-2,2-1", null);
        assertEquals("pass.html", applet.processTest("quiz"));

        applet.loadTest("essay", "");
        // The essay test has no fail page and ends at done.html.
        assertEquals("done.html", applet.processTest("essay"));
    }

    @Test
    public void showsTheResultsInADialog() throws Exception {
        TitleMgrApplet applet = load();
        applet.setUserInfo("Ann", "");
        applet.loadTest("quiz2", "");
        applet.setVariable("Q6", "True", null);
        FutureTask<String> dialog = Dialogs.closeNext();
        assertEquals("fail2.html", applet.processTest("quiz2"));
        // The dialog's title, a bar, then the results text; CRs are dropped so lines compare by
        // \n.
        String strText = closedDialog(dialog).replace("\r", "");
        assertTrue(strText, strText.startsWith("Quiz 2|Quiz 2\n\nStudent: Ann\n\nScore: 0%\nFailed\nQuestion 1\nQuestion 6?\n"));
        assertTrue(strText, strText.contains("Your answer: True\nCorrect answer: False\n"));
    }

    @Test
    public void processesATestInAThread() throws Exception {
        // With threads=1 processTest returns null at once; getProcessTestResult stays null until
        // done and is polled here up to 100 times, 50 ms apart.
        TitleMgrApplet applet = load("threads=1");
        applet.loadTest("quiz", "");
        applet.setVariable("Q1", "True", null);
        assertNull(applet.processTest("quiz"));
        String strPage = null;
        for (int i = 0; i < 100 && strPage == null; i++) {
            Thread.sleep(50);
            strPage = applet.getProcessTestResult("quiz");
        }
        // Only Q1 right is 1 of 6 items, about 17, below 60.
        assertEquals("fail.html", strPage);
    }

    @Test
    public void decodesUrlEscapes() {
        // The unimported URLDecoder is this package's class: + becomes a space and %2F a slash.
        assertEquals("a b/c", URLDecoder.decode("a+b%2Fc"));
        // A lone %E9, not a complete UTF-8 sequence, still yields one character.
        assertEquals(1, URLDecoder.decode("%E9").length());
        // The UTF-8 pair %C3%A9 decodes to é.
        assertEquals("caf\u00e9", URLDecoder.decode("caf%C3%A9"));
    }
}
