/*
 * Watches for dialogs on a background thread, so a test can start a watcher and then make the call
 * that opens a box. closeNext checks all windows every 20 ms until one is a showing Dialog. It
 * records the dialog's title, a bar, and the text of its labels and text areas in component order.
 * It then presses OK on the event thread or posts a window-closing event. Its task completes only
 * after the dialog has stopped showing. read walks nested containers depth first.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.FutureTask;

/** Waits for the next dialog to show, reads its title and text, and presses its OK button or closes its window. */
class Dialogs {
    static FutureTask<String> closeNext() {
        return closeNext(false);
    }

    static FutureTask<String> closeNext(boolean bCloseWindow) {
        // Because the task returns only after the dialog has gone, a caller's get() also waits for
        // the dismissal to finish, not just for the box to appear.
        FutureTask<String> task = new FutureTask<String>(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing()) {
                        StringBuilder sb = new StringBuilder(((Dialog) w).getTitle() + "|");
                        Button ok = read(w, sb);
                        if (bCloseWindow) {
                            w.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                        } else {
                            // The action event is sent from the event thread, where AWT listeners
                            // expect to run, not from this polling thread.
                            EventQueue.invokeLater(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK")));
                        }
                        while (w.isShowing()) {
                            Thread.sleep(20);
                        }
                        return sb.toString();
                    }
                }
                Thread.sleep(20);
            }
        });
        new Thread(task).start();
        return task;
    }

    // collects the text of the labels and text areas, and returns the OK button
    static Button read(Container c, StringBuilder sb) {
        Button ok = null;
        for (Component child : c.getComponents()) {
            if (child instanceof Label) {
                sb.append(((Label) child).getText());
            } else if (child instanceof TextArea) {
                sb.append(((TextArea) child).getText());
            } else if (child instanceof Button && ((Button) child).getLabel().equals("OK")) {
                ok = (Button) child;
            } else if (child instanceof Container) {
                Button b = read((Container) child, sb);
                // An OK button found in a later nested container replaces one found earlier; a
                // subtree without one keeps the button already held.
                ok = (b != null) ? b : ok;
            }
        }
        return ok;
    }
}
