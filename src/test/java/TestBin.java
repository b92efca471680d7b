/*
 * Builds test files in memory with a DataOutputStream and writes them to disk. Each factory starts
 * a fresh record with its type int and Integer.MAX_VALUE, followed by its ints and strings. add
 * writes a child count, then each child's finished bytes. Tests hold pages and sections, sections
 * hold pages, and pages hold questions.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes test files (name.bin) in the format that WebTest.loadTestFile reads. */
class TestBin {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    TestBin ints(int... arrValues) throws IOException {
        for (int value : arrValues) {
            out.writeInt(value);
        }
        return this;
    }

    TestBin strs(String... arrValues) throws IOException {
        for (String value : arrValues) {
            // Each string is a byte length, two per char, then its UTF-16 chars: "Q1" writes 4 and
            // then four bytes.
            out.writeInt(value.length() * 2);
            out.writeChars(value);
        }
        return this;
    }

    TestBin add(TestBin... arrChildren) throws IOException {
        out.writeInt(arrChildren.length);
        for (TestBin child : arrChildren) {
            // Copies the child's bytes as they stand now; anything written to that child later is
            // not included here.
            out.write(child.bytes.toByteArray());
        }
        return this;
    }

    /** results action, auto grade, show results, submit XML, show score only, time, random pages, passing grade, prompt, flags */
    static TestBin test(String strName, String strResults, int[] arrSettings, String strFail, String strPass) throws IOException {
        // The settings ints are written as given with no count before them, between the results
        // target and the fail and pass pages.
        return new TestBin().ints(0x54455354, Integer.MAX_VALUE).strs(strName, "", strResults)
            .ints(arrSettings).strs(strFail, strPass, "prev.html", "");
    }

    static TestBin page(String strName, TestBin... arrQuestions) throws IOException {
        return new TestBin().ints(WebTestPage.PAGE_TYPE, Integer.MAX_VALUE).strs(strName).add(arrQuestions);
    }

    static TestBin section(int id, int iRandom, TestBin... arrPages) throws IOException {
        // Besides id and the random count, a section writes a third int, 0, before its pages.
        return new TestBin().ints(WebTestPage.TESTSECTION_TYPE, Integer.MAX_VALUE, id, iRandom, 0).add(arrPages);
    }

    static TestBin question(int id, int type, int flags, String strVar, String strCorrect, String strChoices) throws IOException {
        return new TestBin().ints(WebTestPage.QUESTION_TYPE, Integer.MAX_VALUE, id, type, flags)
            .strs("Page " + id, strVar, "Question " + id + "?", strCorrect, strChoices);
    }

    void write(File dir, String strName) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(dir, strName + ".bin"));
        // The file is named strName.bin in dir, replacing any file of that name.
        file.write(bytes.toByteArray());
        file.close();
    }
}
