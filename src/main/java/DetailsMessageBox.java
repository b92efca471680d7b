/*
 * Shows a modal AWT dialog with a centered message and two buttons whose labels come from the
 * "UserNameEntryBundle" resource bundle. OK closes the dialog, as does the window's close box.
 * Details leaves this dialog open and opens a LargeMultiLineMessageBox over the same frame, using
 * the saved title and details text. The overridden setVisible centers the dialog on the primary
 * screen before it appears and then gives OK the keyboard focus. Mouse presses on the dialog go
 * through the SymMouse adapter to an empty handler.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

class DetailsMessageBox extends Dialog implements ActionListener {
    public DetailsMessageBox(Frame currentFrame, String sTitle, String sMessage, String sDetails) {
        // Modal dialog
        super(currentFrame, sTitle, true);
        // Kept so the Details button can build its second dialog with the same owner frame and
        // title.
        frame = currentFrame;
        strDetails = sDetails;
        strTitle = sTitle;

        setLayout(new BorderLayout(0,0));
        
        setFont(new Font("TimesRoman", Font.BOLD, 14));
        this.getFontMetrics(this.getFont());

        Panel p = new Panel();
        // With three rows and one label, the label fills only the top cell, so the panel's
        // preferred height is three label heights and leaves blank space below the message.
        p.setLayout(new GridLayout(3, 1));
        Label lbl = new Label(sMessage, Label.CENTER);
        p.add(lbl);
        add("Center",p);
        
        p = new Panel();
        // getString throws MissingResourceException if the bundle has no "OK" or "Details" key,
        // and the constructor fails with it.
        btnOK = new Button(dmBundle.getString("OK"));
        btnOK.addActionListener(this);
        p.add(btnOK);
        btnDetails = new Button(dmBundle.getString("Details"));
        btnDetails.addActionListener(this);
        p.add(btnDetails);
        add("South",p);
        
        // Close the dialog when the window is closed
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                dispose();
            }
        });

        try {
            // Sizes the dialog to its preferred layout size; if packing throws, a fixed 123 by 176
            // size is used so the dialog can still be shown.
            this.pack();
        } catch (Exception e) {
            this.setSize(123, 176);
        }
        this.setResizable(false);

        addMouseListener(new SymMouse(this));
    }
    
    public void setVisible(boolean show) {

        // Center the window on the default display
        // This is approximate for multiple monitor platforms
        Rectangle r = this.getBounds();       // dialog bounds in screen coordinates
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1920x1080 screen and a 300x120 dialog give a location of (810, 480); this
        // uses the packed size, so it must run after pack.
        this.setLocation( (d.width/2) - (r.width/2), (d.height/2) - (r.height/2));

        // Positioning happens before the call so the dialog never appears at its old location;
        // hiding the dialog also runs this code.
        super.setVisible(show);

        // Give the OK button the keyboard focus
        btnOK.requestFocus();
    }
    
    /** 
     * Implements ActionListener for user activity
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Sources are compared by identity, so only these two button objects trigger an action.
        if (source == btnOK) {
            dispose();
            return;
        }
        
        if (source == btnDetails) {
            // The details dialog is modal too, so this call returns only once it is closed; this
            // dialog stays open behind it.
            LargeMultiLineMessageBox dlg = new LargeMultiLineMessageBox(frame, strTitle, strDetails);
            dlg.setVisible(true);
            return;
        }
        
    }
    
    static class SymMouse extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            Object object = event.getSource();
            // Only presses whose source is the owning dialog are passed on; presses on child
            // components are not.
            if (object == owner)
                owner.DetailsMessageBox_MousePressed(event);
        }

        SymMouse(DetailsMessageBox adaptee) {
            owner = adaptee;
        }

        private DetailsMessageBox owner;

    }

    void DetailsMessageBox_MousePressed(MouseEvent event) {
    }

    // Resource bundle for internationalized and accessible text
    static ResourceBundle dmBundle = ResourceBundle.getBundle("UserNameEntryBundle");

    // Components used by the class

    Button btnOK;
    Button btnDetails;
    String strDetails;
    String strTitle;
    Frame frame;

}
