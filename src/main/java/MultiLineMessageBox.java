import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

/**
 * Modal dialog showing the message in a read-only text area of 4 rows by 50 columns, above an OK
 * button.
 */
class MultiLineMessageBox extends Dialog {
    public MultiLineMessageBox(Frame currentFrame, String sTitle, String sMessage) {
        // Modal dialog
        super(currentFrame, sTitle, true);

        setLayout(new BorderLayout(0,0));
        
        setFont(new Font("Courier", Font.PLAIN, 12));
        this.getFontMetrics(this.getFont());

        Panel p = new Panel();
        
        TextComponent tc;
        
        // Fall back to the two-argument constructor on runtimes
        // that lack the one taking a scrollbar setting.
        try {
            tc = new TextArea(sMessage, 4, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
        } catch ( NoSuchMethodError e ) {
            tc = new TextArea(4, 50);
            tc.setText(sMessage);
        }

	// The message can be scrolled but not edited.
	tc.setEditable(false);

        p.add(tc);
        add("Center",p);
        
        p = new Panel();
        // Try to localize the button label.
        OKbutton = new Button(multiLineMessageBoxBundle.getString("OK"));
        p.add(OKbutton);
        add("South",p);
        
        try {
            this.pack();
        } catch (Exception e) {
            // If packing fails, a fixed 388 by 185 size still gives the dialog a usable size.
            this.setSize(388, 185);
        }
        this.setResizable(false);

        // Both handlers they forward to are empty.
        addMouseListener(new SymMouse(this));
        addContainerListener(new SymContainer(this));

        // With listeners added, closing the window no longer reaches handleEvent
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Same effect as handleEvent, so the wait loop in doModal ends when the window is
                // closed.
                bDone = true;
                dispose();
            }
        });
    }
    
    public void doModal() {

        // Center the window on the default display
        // This is approximate for multiple monitor platforms
        Rectangle r = this.bounds();	      // dialog bounds in screen coordinates
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Half the screen minus half the dialog; e.g. a 1920x1080 screen and a 400x200 dialog put
        // it at (760, 440).
        this.move( (d.width/2) - (r.width/2), (d.height/2) - (r.height/2));

        // give initial keyboard focus to OK button
        OKbutton.requestFocus();

        // Reset before showing, so a reused dialog waits again instead of returning at once.
        bDone = false;
        this.show();
        try {
            // wait here until the user dismisses the dialog
            while( !bDone ) {
                // Polls every half second until bDone is set; an interrupt ends the wait silently.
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
    static ResourceBundle multiLineMessageBoxBundle = ResourceBundle.getBundle("UserNameEntryBundle");

    // Components used by the class

    Button OKbutton;
    TextArea txtArea;

    /**
     * Forwards mouse presses only when the source is the dialog itself, not one of its child
     * components.
     */
    static class SymMouse extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            Object object = event.getSource();
            if (object == owner)
                owner.MultiLineMessageBox_MousePressed(event);
        }

        SymMouse(MultiLineMessageBox adaptee) {
            owner = adaptee;
        }

        private MultiLineMessageBox owner;

    }

    void MultiLineMessageBox_MousePressed(MouseEvent event) {
    }

    /**
     * Forwards additions only when the source is the dialog itself, not a nested panel.
     */
    static class SymContainer extends ContainerAdapter {
        public void componentAdded(ContainerEvent event) {
            Object object = event.getSource();
            if (object == owner)
                owner.MultiLineMessageBox_ComponentAdded(event);
        }

        SymContainer(MultiLineMessageBox adaptee) {
            owner = adaptee;
        }

        private MultiLineMessageBox owner;

    }

    void MultiLineMessageBox_ComponentAdded(ContainerEvent event) {
    }

}
