/*
 * Puts an 800x600 Alvobex component into a window, calls init and then start on it the way a
 * browser would, and ends the JVM when the window is closed.
 */
package alvobex;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Uebernimmt die Rolle von Browser bzw. Appletviewer
public class Start {

  public static void main(String[] args) {
    Frame fenster = new Frame("Alvobex");
    Alvobex alvobex = new Alvobex();
    alvobex.setPreferredSize(new Dimension(800, 600)); // BREITE, HOEHE
    fenster.add(alvobex);
    alvobex.init();
    alvobex.start();
    fenster.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    // pack sizes the window from the preferred size set above, so it must come after add and
    // before setVisible.
    fenster.pack();
    fenster.setVisible(true);
  }
}
