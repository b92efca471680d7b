/*
 * CourseServer: stand-in for the course's web server and for the learning management
 * systems that the Title Manager applet reports to, which no registry serves. On localhost it
 * - serves the files of a folder (the course's pages and its tests' .bin files);
 * - is an AICC LMS over HACP for one learner (settings aicc.student_id, aicc.student_name);
 * - is CourseMill: persistvars.jsp, bookmark.jsp and testresults.jsp;
 * - answers any other form post or query with the fields it received, one name=value a line.
 * It prints each request that it handles and what it answers.
 *
 *   java -cp target/classes CourseServer [port] [folder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class CourseServer implements HttpHandler {
    HttpServer server;
    File folder;

    // the AICC learner
    String strStudentId = System.getProperty("aicc.student_id", "S1");
    String strStudentName = System.getProperty("aicc.student_name", "Learner, Ann");
    String strLessonLocation = "";
    String strLessonStatus = "not attempted";
    String strScore = "";
    String strCoreLesson = "";
    /**
     * The learner's state lives only in these fields, so it is lost when the process ends, unlike
     * an LMS, which keeps it between runs.
     */
    long lTotalSecs = 0;
    long lSessionStartSecs = 0;     // the total time when the session began

    // what the AICC commands and CourseMill's handlers were sent, by command or handler name
    Map<String, String> mapKept = new LinkedHashMap<String, String>();
    // the variables persisted at CourseMill
    Map<String, String> mapVars = new LinkedHashMap<String, String>();

    public static CourseServer start(int port, File folder) throws IOException {
        CourseServer cs = new CourseServer();
        cs.folder = folder;
        cs.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        cs.server.createContext("/", cs);
        cs.server.start();
        return cs;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        File folder = new File((args.length > 1) ? args[1] : ".");
        start(port, folder);
        System.out.println("CourseServer on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    public void handle(HttpExchange ex) throws IOException {
        String strPath = ex.getRequestURI().getPath();
        String strQuery = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        String strBody = bytes.toString("UTF-8");
        Map<String, String> mapFields = parseFields(strQuery);
        mapFields.putAll(parseFields(strBody));
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (strBody.length() > 0 ? "\n" + strBody : ""));

        int code = 200;
        String strAnswer;
        if (mapFields.containsKey("command") && mapFields.containsKey("session_id")) {
            // Only the presence of session_id is checked, never its value, so every session shares
            // the one learner; an AICC LMS uses the session_id to tell learner sessions apart.
            strAnswer = aicc(mapFields.get("command"), mapFields.get("aicc_data"));
        } else if (strPath.endsWith("/persistvars.jsp")) {
            strAnswer = "200\r\n";
            if ("yes".equals(mapFields.get("put"))) {
                mapKept.put("loc", mapFields.get("loc"));
                for (String strLine : mapFields.get("vars").split("\r\n")) {
                    int pos = strLine.indexOf('=');
                    if (pos > 0) {
                        mapVars.put(strLine.substring(0, pos), strLine.substring(pos + 1));
                    }
                }
            } else {
                strAnswer += lines(mapVars);
            }
        } else if (strPath.endsWith("/bookmark.jsp") || strPath.endsWith("/testresults.jsp")) {
            mapKept.put(strPath.substring(strPath.lastIndexOf('/') + 1), mapFields.toString());
            strAnswer = "200\r\n";
        } else if (mapFields.isEmpty() && ex.getRequestMethod().equals("GET")) {
            File file = new File(folder, strPath);
            if (file.isFile()) {
                byte[] arrBytes = Files.readAllBytes(file.toPath());
                System.out.println("-> " + arrBytes.length + " bytes of " + file);
                reply(ex, 200, arrBytes);
                return;
            }
            code = 404;
            strAnswer = "Not found: " + strPath + "\r\n";
        } else {
            // a form handler: answer the fields that it received
            strAnswer = lines(mapFields);
        }
        System.out.println("-> " + code + "\n" + strAnswer);
        reply(ex, code, strAnswer.getBytes("UTF-8"));
    }

    // HACP: the answer to an AICC command
    String aicc(String strCommand, String strData) {
        String strOK = "error=0\r\nerror_text=Successful\r\n";
        if (strCommand.equalsIgnoreCase("GetParam")) {
            lSessionStartSecs = lTotalSecs;
            // Credit is always credit here, whatever the learner or course, whereas an LMS sends
            // the credit mode that the learner's enrollment sets.
            return strOK + "aicc_data=\r\n[Core]\r\nStudent_ID=" + strStudentId
                + "\r\nStudent_Name=" + strStudentName
                + "\r\nLesson_Location=" + strLessonLocation
                + "\r\nCredit=credit\r\nLesson_Status=" + strLessonStatus
                + "\r\nScore=" + strScore
                + "\r\nTime=" + String.format("%02d:%02d:%02d", lTotalSecs / 3600, lTotalSecs / 60 % 60, lTotalSecs % 60)
                + "\r\n[Core_Lesson]\r\n" + strCoreLesson + "\r\n";
        }
        if (strCommand.equalsIgnoreCase("PutParam")) {
            String strSection = "";
            String strLesson = null;
            for (String strLine : strData.split("\r\n")) {
                if (strLine.startsWith("[")) {
                    strSection = strLine.toLowerCase();
                    if (strSection.equals("[core_lesson]")) {
                        strLesson = "";
                    }
                } else if (strSection.equals("[core_lesson]")) {
                    strLesson += (strLesson.length() > 0 ? "\r\n" : "") + strLine;
                } else if (strSection.equals("[core]") && strLine.indexOf('=') > 0) {
                    String strName = strLine.substring(0, strLine.indexOf('=')).trim().toLowerCase();
                    String strValue = strLine.substring(strLine.indexOf('=') + 1).trim();
                    if (strName.equals("lesson_location")) {
                        strLessonLocation = strValue;
                    } else if (strName.equals("lesson_status")) {
                        strLessonStatus = strValue;
                    } else if (strName.equals("score")) {
                        strScore = strValue;
                    } else if (strName.equals("time")) {
                        // the time of the session so far
                        String[] arrParts = strValue.split("[:.]");
                        lTotalSecs = lSessionStartSecs + Long.parseLong(arrParts[0]) * 3600 + Long.parseLong(arrParts[1]) * 60
                            + Long.parseLong(arrParts[2]);
                    }
                }
            }
            if (strLesson != null) {
                strCoreLesson = strLesson;
            }
            return strOK;
        }
        // These commands are only kept as sent: their data is not checked or used, and ExitAU
        // leaves the learner's state and later commands as they were.
        if (strCommand.matches("(?i)ExitAU|PutComments|PutPath|PutInteractions|PutObjectives|PutPerformance")) {
            mapKept.put(strCommand, strData);
            return strOK;
        }
        return "error=1\r\nerror_text=Invalid Command\r\n";
    }

    static Map<String, String> parseFields(String strEncoded) throws IOException {
        Map<String, String> mapFields = new LinkedHashMap<String, String>();
        if (strEncoded != null && strEncoded.length() > 0) {
            for (String strPair : strEncoded.split("&")) {
                int pos = strPair.indexOf('=');
                if (pos > 0) {
                    mapFields.put(java.net.URLDecoder.decode(strPair.substring(0, pos), "UTF-8"),
                                  java.net.URLDecoder.decode(strPair.substring(pos + 1), "UTF-8"));
                }
            }
        }
        return mapFields;
    }

    static String lines(Map<String, String> map) {
        String strLines = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            strLines += entry.getKey() + "=" + entry.getValue() + "\r\n";
        }
        return strLines;
    }

    static void reply(HttpExchange ex, int code, byte[] arrBytes) throws IOException {
        ex.sendResponseHeaders(code, arrBytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(arrBytes);
        out.close();
    }
}
