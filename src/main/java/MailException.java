import java.io.IOException;

/**
 * Thrown when the mail server rejects an SMTP command.
 */
public class MailException extends IOException {
	public MailException(String s) {
		super(s);
	}
}
