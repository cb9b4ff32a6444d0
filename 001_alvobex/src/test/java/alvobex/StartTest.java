/*
 * Tests the Alvobex component in two ways. The first launches it through Start.main, moves the
 * real pointer in and out with a Robot, and checks redirected console output and screen captures.
 * The second builds an Alvobex directly and uses reflection on private methods and fields to start
 * a sound, change its frequency and let its period pass. It then checks that no synthesizer voice
 * on channel 0 is still active.
 */
package alvobex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;

import org.junit.jupiter.api.Test;

// Braucht eine Anzeige (Xvfb) und, ohne Soundkarte, ALSA_CONFIG_PATH=stubs/asound.conf
public class StartTest {

  /**
   * Collects System.out during the first test; nachAktivierung polls it.
   */
  private ByteArrayOutputStream ausgabe = new ByteArrayOutputStream();

  // Wartet bis zu 10 s, bis die Ausgabe nach "Ton aktiviert" den Text enthaelt
  private boolean nachAktivierung(String text) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      String s = ausgabe.toString();
      int a = s.indexOf("Ton aktiviert");
      // Only text found from the first "Ton aktiviert" onwards counts, so output printed before
      // activation does not end the wait.
      if (a >= 0 && s.indexOf(text, a) > 0)
        return true;
      Thread.sleep(100);
    }
    return false;
  }

  private int[] bild(Robot robot, Rectangle r) {
    BufferedImage b = robot.createScreenCapture(r);
    // Returns the pixels row by row, r.width values per row, so two captures of the same rectangle
    // can be compared with Arrays.equals.
    return b.getRGB(0, 0, r.width, r.height, null, 0, r.width);
  }

  @Test
  public void kugelnBewegenSichUndKlingenSolangeDieMausDrinIst() throws Exception {
    Robot robot = new Robot();
    // Parks the pointer away from where the window appears, so the sound should start only when
    // the pointer is moved in later.
    robot.mouseMove(1200, 1000);
    Start.main(new String[0]);
    Frame fenster = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Alvobex")).findFirst().get();
    PrintStream alt = System.out;
    System.setOut(new PrintStream(ausgabe, true));
    try {
      robot.waitForIdle();
      // Component 0 is the Alvobex added by Start, and its screen origin anchors the 800x600
      // capture area.
      Point p = fenster.getComponent(0).getLocationOnScreen();
      Rectangle r = new Rectangle(p.x, p.y, 800, 600);

      robot.mouseMove(p.x + 400, p.y + 550);
      assertTrue(nachAktivierung("ein = 0 1 2 3 4 5 6 7 "));
      // Posts an empty task to the event queue; if it does not run within 2 s, the event thread is
      // busy.
      CountDownLatch frei = new CountDownLatch(1);
      EventQueue.invokeLater(frei::countDown);
      assertTrue(frei.await(2, TimeUnit.SECONDS), "Ereignis-Thread blockiert");
      // Two captures taken 1 s apart must differ while the pointer is inside the window.
      int[] vorher = bild(robot, r);
      Thread.sleep(1000);
      assertFalse(Arrays.equals(vorher, bild(robot, r)));

      robot.mouseMove(1200, 1000);
      assertTrue(nachAktivierung("Ton deaktiviert"));
    }
    finally {
      // Auch nach einem Fehler: Maus hinaus, damit die Schleife in paint endet
      robot.mouseMove(1200, 1000);
      fenster.dispose();
      System.setOut(alt);
    }
  }

  /**
   * Reflection helpers that reach private members of Alvobex by name.
   */
  private void rufe(Alvobex alvobex, String name) throws Exception {
    Method m = Alvobex.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(alvobex);
  }

  private Field feld(String name) throws Exception {
    Field f = Alvobex.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  // Kugel 0 kommt in den Ring von Kugel 1, waehrend ihr Ton klingt; der Ton muss trotzdem enden
  @Test
  public void tonEndetAuchNachNeuerFrequenz() throws Exception {
    Alvobex alvobex = new Alvobex();
    alvobex.init();
    alvobex.start();
    try {
      rufe(alvobex, "aktiviereTon");
      rufe(alvobex, "interrupt");
      // Moves the first ball to x = 190 while its note sounds; x is a public field of the ball's
      // class.
      Object kugel = ((List<?>) feld("kugeln").get(alvobex)).get(0);
      kugel.getClass().getField("x").setInt(kugel, 190);
      rufe(alvobex, "findePeriodeNeu");
      rufe(alvobex, "neueFrequenz");
      feld("zeit").setLong(alvobex, 15); // Periode 8 + 7
      rufe(alvobex, "interrupt");
      // Gives the synthesizer time to process the note-off before its voice status is read.
      Thread.sleep(400);
      // Any voice still active on channel 0 fails the test and reports its note number.
      for (VoiceStatus v : ((Synthesizer) feld("synth").get(alvobex)).getVoiceStatus())
        assertFalse(v.active && v.channel == 0, "Ton " + v.note + " klingt weiter");
    }
    finally {
      alvobex.destroy();
    }
  }
}
