import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ResourceBundle;

/**
 * Modal dialog showing one centered line of text above an OK button whose label is the "OK" key of
 * UserNameEntryBundle.
 */
class MessageBox extends Dialog {
    public MessageBox(Frame currentFrame, String sTitle, String sMessage) {
        // Modal dialog
        super(currentFrame, sTitle, true);

        setLayout(new BorderLayout(0,0));
        
        setFont(new Font("TimesRoman", Font.BOLD, 14));
        this.getFontMetrics(this.getFont());

        Panel p = new Panel();
        p.setLayout(new GridLayout(3, 1));
        Label lbl = new Label(sMessage, Label.CENTER);
        p.add(lbl);
        add("Center",p);
        
        p = new Panel();
        // Try to localize the button label.
        OKbutton = new Button(messageBoxBundle.getString("OK"));
        p.add(OKbutton);
        add("South",p);
        
        try {
            this.pack();
        } catch (Exception e) {
            // If packing fails, a fixed 123 by 176 size still gives the dialog a usable size.
            this.setSize(123, 176);
        }
        this.setResizable(false);
    }
    
    public void doModal() {

        // Center the window on the default display
        // This is approximate for multiple monitor platforms
        Rectangle r = this.bounds();	      // dialog bounds in screen coordinates
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Half the screen minus half the dialog; e.g. a 1920x1080 screen and a 200x100 dialog put
        // it at (860, 490).
        this.move( (d.width/2) - (r.width/2), (d.height/2) - (r.height/2));

        // give initial keyboard focus to OK button
        OKbutton.requestFocus();

        // Reset before showing, so a reused dialog waits again instead of returning at once.
        bDone = false;
        this.show();
        try {
            // wait here until the user dismisses the dialog
            while( !bDone ) {
                // Polls every half second until handleEvent sets bDone; an interrupt ends the wait
                // silently.
                Thread.sleep(500);
            }
        }
        catch( InterruptedException e ) { 
        }
    }
    
    // This should return True if the event is used
    public boolean handleEvent(Event event) {
        // The OK button or closing the window dismisses the dialog.
        if (event.id == Event.ACTION_EVENT || event.id == Event.WINDOW_DESTROY) {
            bDone = true;
            this.dispose();
            return true;
        }
        else
            return super.handleEvent(event);
    }
  
    // Flag to signal that the dialog has been dismissed.
    boolean     bDone = false;

    // Resource bundle for internationalized and accessible text
    static ResourceBundle messageBoxBundle = ResourceBundle.getBundle("UserNameEntryBundle");

    // Components used by the class

    Button OKbutton;
    Label label;

}
