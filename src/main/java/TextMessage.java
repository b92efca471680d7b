import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Send text message to mail server using SMTP protocol.
 */
public class TextMessage {

    public final int DEFAULTPORT = 25;

    private int iStep = 0;

    /** Index of reply code in steps. */
    private final int REPLY = 1;
    /**
     * Each row is {command, expected reply prefix}; row 0 sends nothing and only reads the server
     * greeting.
     */
    private String[][] steps;

    /**
     * Build the list of smtp commands we'll want to run when we go to send mail
     */
    public TextMessage(String from, String to, String subject, String message)
        throws UnknownHostException
    {
        from = singleLine(from);
        to = singleLine(to);
        subject = singleLine(subject);
        // Order follows the SMTP session: greeting, HELO, MAIL FROM, RCPT TO, DATA, body ended by
        // a line holding one dot, QUIT.
        steps = new String[][] { { "", "2" },
                                 { "HELO " + InetAddress.getLocalHost().getHostName() + "\r\n",
                                   "2" },
                                 { "MAIL FROM: <" + from + ">\r\n",
                                   "2" },
                                 { "RCPT TO: <" + to + ">\r\n",
                                   "2" },
                                 { "DATA\r\n",
                                   "354" },
                                 { dotStuff(format(from, to, subject, message)) + "\r\n.\r\n",
                                   "2" },
                                 { "QUIT\r\n",
                                   "2" } };
    }

    // Keep header fields on one line so they cannot inject commands or headers
    private static String singleLine(String s) {
        // Null passes through; e.g. "a\r\nb" becomes "a  b".
        return s == null ? null : s.replace('\r', ' ').replace('\n', ' ');
    }

    // Double leading dots so a body line cannot end the DATA section early
    private static String dotStuff(String data) {
        // E.g. "x\n.y" becomes "x\n..y".
        return data.replace("\n.", "\n..");
    }

    protected String format(String from, String to, String subject, String message) {

	StringBuffer sb = new StringBuffer(message.length() + 256);
	sb.append(textMessageBundle.getString("DATE"));
	sb.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
	sb.append(textMessageBundle.getString("FROM"));
	sb.append(from);
	sb.append(textMessageBundle.getString("SUB"));
	sb.append(subject);
	sb.append(textMessageBundle.getString("TO"));
	sb.append(to);
	// The blank line separates the headers from the body.
	sb.append("\r\n\r\n");

	boolean bHTML = false;
	int i;

	for (i=0; i < message.length(); i++) {
	    // Any char above 0xFF switches the whole body to HTML.
	    if ((message.charAt(i) & 0xff00) != 0) {
		bHTML = true;
		break;
	    }
	} 

	if (bHTML) {
	    // HTML, need to transcode Unicode to SGML entities
	    sb.insert(0, "Content-Type: text/html\r\n");
	    for (i=0; i < message.length(); i++) {
		char ch = message.charAt(i);
		if ((ch & 0xff00) != 0) {
		    // E.g. U+20AC becomes "&#8364;".
		    sb.append("&#" + String.valueOf((int)ch) + ";");
		} else {
		    if (ch == '\r' && i+1 < message.length() && message.charAt(i+1) == '\n') {
			// A CRLF pair keeps its line break and gets a <br /> before it.
			sb.append("<br />");
		    }
		    sb.append(ch);
		}
	    }
	}
	else {
	    // Not Unicode, just append the string as-is
	    sb.append(message);
	}

	return sb.toString();

    }

    public void send(String host, boolean bDebug) 
        throws MailException,UnknownHostException,IOException
    {
	send(host, DEFAULTPORT, bDebug);
    }

    public void send(String host, int port, boolean bDebug) 
        throws MailException,UnknownHostException,IOException
    {
        Socket s = new Socket(InetAddress.getByName(host), port);
        try {
            DataOutputStream out =
                new DataOutputStream(s.getOutputStream());
            BufferedReader in =
                new BufferedReader(new InputStreamReader(s.getInputStream()));

            // Run the list of commands, reading multi-line replies up to their last line
            String result;

	    String errorResult = null;

            iStep = 0;
	    while (iStep < steps.length) {
		if (bDebug) {
		    System.out.println("Sending [" + steps[iStep][0] + "]");
		}
		// writeBytes sends only the low byte of each char.
		out.writeBytes(steps[iStep][0]);
		out.flush();
                // A line with a space after its 3-digit code, or exactly 3 chars, ends the reply;
                // "250-" continuation lines do not.
                do {
                    result = in.readLine();
		    if (bDebug) {
			System.out.println("Received [" + result + "]");
		    }
                } while ( (result != null) &&
                          ( (result.length() < 3) || 
                            (result.length() > 3 && result.charAt(3) != ' ') ) );
		// A null line means the server closed the stream.
		if (result == null) {
		    // Connection closed by the server
		    throw new UnknownHostException();
		}
		// Prefix match: "2" accepts any 2xx reply, "354" only that code.
		if (result.startsWith(steps[iStep][REPLY])) {
		    iStep++;
		} else {
		    // Set return error value and move to quit
		    errorResult = result;
		    // On failure jump to QUIT; if QUIT itself fails, the loop ends and errorResult holds
		    // that last reply.
		    iStep = ((iStep < steps.length-1) ? steps.length-1 : steps.length);
		}
	    }

	    if (errorResult != null) {
                // Thrown only after QUIT has been tried, so the session is ended first.
                throw ( new MailException(errorResult) );
	    }
        } finally {
            // Closes the socket on every path, including exceptions.
            s.close();
        }
    }

    // Resource bundle for internationalized and accessible text
    static ResourceBundle textMessageBundle = ResourceBundle.getBundle("TextMessageBundle");

}
