import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

/**
 * A MultiLineMessageBox whose text area is large enough for a whole
 * test's results; shown with setVisible(true).
 */
class LargeMultiLineMessageBox extends MultiLineMessageBox {
    public LargeMultiLineMessageBox(Frame currentFrame, String sTitle, String sMessage) {
        super(currentFrame, sTitle, sMessage);

        // Enlarge the read-only text area of the message box
        TextArea ta = (TextArea) ((Panel) getComponent(0)).getComponent(0);
        ta.setRows(20);
        ta.setColumns(80);
        this.pack();
    }
}
