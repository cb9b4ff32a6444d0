/*
 * Runs an applet in which eight coloured balls each drive one MIDI channel: a ball's period sets
 * its pitch and rhythm, its height sets its note velocity and its horizontal position sets its
 * pan. init opens the synthesizer and tunes the channels, and start places the balls. When the
 * mouse enters, a new thread runs paint's loop, which sums the periods of balls whose halos touch
 * and retunes them by pitch bend. The same loop lets interrupt toggle notes and move the balls
 * after more than 50 ms, and lets the pointer push a ball. Leaving the applet ends the loop and
 * silences every channel.
 */
package alvobex;

import java.applet.Applet;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

public class Alvobex extends Applet {

  private Synthesizer synth = null;
  /**
   * Ball i plays on channels[i], so anzkug must not exceed the channel count; aktiviereTon and
   * deaktiviereTon silence every channel, not just those eight.
   */
  private MidiChannel[] channels;
  // Globale Daten
  private int[] miditon; // Gibt den aktuellen Ton als MIDI-Ton an
  private int[] centton; // Gibt die Abweichung vom naechsten Halbton
  // in Cent an
  private int[] pitchton; // Gibt den aktuellen Ton als MIDI-Pitch an
  // -> benutzt Pitch-Bending
  private int[] richtungx;
  private int[] richtungy;
  /**
   * Note velocity taken from the ball's height, used by the next noteOn.
   */
  private int[] tonlautstaerke;
  private int[] tonposition; // 0-127
  /**
   * Whether the ball's note is sounding; interrupt flips it at each multiple of the ball's period.
   */
  private boolean[] tonan;
  /**
   * Own period of each ball, fixed at 8 - i; periode_neu adds the periods of touching balls and
   * drives pitch, rhythm, step size and colour.
   */
  private int[] periode;
  private int[] periode_neu;
  private double halbton_faktor;
  private double eincent_faktor;
  private double pitch_faktor;
  private double frequenz_tiefster_ton;
  private long zeit = 0;
  /**
   * Milliseconds for the paint loop: interrupt runs once more than ZEITDELTA ms have passed since
   * ZEITALT.
   */
  private long ZEIT = 0;
  private long ZEITALT = 0;
  private long ZEITDELTA = 50;
  private Alvobex instanz;
  private Point mauspos = null;
  private int distanzneu, distanzalt;
  /**
   * Pointer position in the previous and the current loop pass; their difference moves a pushed
   * ball.
   */
  private int xalt = 0, yalt = 0, xneu = 0, yneu = 0;
  private int XOFF = 20, YOFF = 20;
  private int RADIUS = 30, KASTEN = 200, BREITE = 800, HOEHE = 600;
  private int anzkug = 8;
  private ArrayList<Kugel> kugeln;

  /* =================================== */
  /* Kollisions-Berechnung */
  /* =================================== */

  private boolean kollision(int x1, int y1, int x2, int y2) {
    // x and y are top-left corners of equal-sized discs, so their distance equals the centre
    // distance; it must be below 4 * RADIUS (120 px), where halos of radius 2 * RADIUS meet.
    if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < RADIUS * RADIUS * 16)
      return true;
    return false;
  }

  /* =================================== */
  /* Neue Frequenz */
  /* =================================== */

  private void neueFrequenz() {
    // Frequenz als Vielfaches der Basis, abhaengig von der neuen Periode
    double frequenz = 220;
    double basis = 220;
    for (int i = 0; i < anzkug; i++) {
      // A period p up to 8 gives (9 - p) * 220 Hz, so p = 8 gives 220 and p = 1 gives 1760,
      // matching init.
      if (periode_neu[i] <= 8) {
        frequenz = basis;
        for (int k = (8 - periode_neu[i]); k > 0; k--)
          frequenz += basis;
      }
      else if (periode_neu[i] <= 16) {
        // For p from 9 to 16 the start is 330 Hz plus (16 - p) * 220, so p = 9 gives 1870 Hz.
        frequenz = basis * 3 / 2;
        for (int k = (8 - (periode_neu[i] - 8)); k > 0; k--)
          frequenz += basis;
      }
      else if (periode_neu[i] <= 24) {
        // For p from 17 to 24 the start is 4/3 of 220 plus (24 - p) * 220, so p = 17 gives about
        // 1833 Hz; above 24 no branch applies and the value left from the previous ball is used.
        frequenz = basis * 4 / 3;
        for (int k = (8 - (periode_neu[i] - 8 - 8)); k > 0; k--)
          frequenz += basis;
      }
      miditon[i] = bestimmeMiditon(frequenz);
      centton[i] = bestimmeCent(frequenz);
      pitchton[i] = bestimmePitch(frequenz);
      // Only the pitch bend is sent here; the new miditon takes effect at the ball's next noteOn.
      channels[i].setPitchBend(pitchton[i]);
      // Matters only when the next ball's period exceeds 24, since each branch reassigns frequenz.
      frequenz += basis;
    }
  }

  /* ===========================*/
  /* Suche neue Periode */
  /* =========================== */

  private void findePeriodeNeu() {
    for (int i = 0; i < anzkug; i++) {
      // Each ball starts from its own period and adds the own, not summed, period of every ball in
      // halo contact, so touching balls with periods 8 and 7 both get 15.
      periode_neu[i] = periode[i];
    }
    for (int i = 0; i < anzkug; i++) {
      for (int j = 0; j < anzkug; j++) {
        if (i != j) {
          if (kollision(kugeln.get(i).x, kugeln.get(i).y, kugeln.get(j).x,
            kugeln.get(j).y)) {
            periode_neu[i] = periode_neu[i] + periode[j];
          }
        }
      }
    }
    // Farbe der Kugel abhaengig von der neuen Periode
    for (int i = 0; i < anzkug; i++) {
      // The colour encodes periode_neu - 1 in base 4: lowest digit red, next green, next blue,
      // each 200 minus 50 per digit step; period 8 gives (50, 150, 200).
      kugeln.get(i).farbe = new Color(getRot(periode_neu[i] - 1),
        getGruen(periode_neu[i] - 1), getBlau(periode_neu[i] - 1));
    }
  }

  /* =================================== */
  /* Lautstärke und Position */
  /* =================================== */

  private void setzeLautPos(int index) {
    // Higher means louder: y = 0 gives 67, y = 300 gives 37, y = 600 gives 7.
    tonlautstaerke[index] = (HOEHE - kugeln.get(index).y) * 60 / HOEHE + 7;
    tonposition[index] = kugeln.get(index).x * 127 / BREITE;
    // Controller 10 is MIDI pan; x = 400 gives 63.
    channels[index].controlChange(10, tonposition[index]);
  }

  /* =================================== */
  /* Frequenz to Miditon + Cent + Pitch */
  /* =================================== */

  private int bestimmeMiditon(double frequenz) {
    // Counts semitone steps up from MIDI note 0 until reaching or passing the frequency, then
    // steps back one if the lower semitone is nearer; 220 Hz gives 57 and 440 Hz gives 69.
    int miditon = 0;
    double frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton;
    while (frequenz_tiefster_ton_veraendert < frequenz) {
      miditon++;
      frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
        * halbton_faktor;
    }
    // welcher halbtonwert paßt besser?
    if (frequenz_tiefster_ton_veraendert - frequenz > frequenz
      - frequenz_tiefster_ton_veraendert / halbton_faktor) {
      miditon--;
    }
    return miditon;
  }

  /**
   * Finds the nearest semitone as bestimmeMiditon does, then counts one-cent steps to the
   * frequency: positive when rounding down, zero or negative when rounding up; 660 Hz lies about 2
   * cents above note 76 and gives 2.
   */
  private int bestimmeCent(double frequenz) {
    int halbton = 0;
    double frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton;
    int cent = 0;
    while (frequenz_tiefster_ton_veraendert < frequenz) {
      halbton++;
      frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
        * halbton_faktor;
    }
    // welcher halbtonwert paßt besser?
    // vielleicht sollte eine tolleranzbreite eingebaut werden
    if (frequenz_tiefster_ton_veraendert - frequenz > frequenz
      - frequenz_tiefster_ton_veraendert / halbton_faktor) {
      halbton--;
      frequenz_tiefster_ton_veraendert /= halbton_faktor;
      while (frequenz_tiefster_ton_veraendert < frequenz) {
        frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
          * eincent_faktor;
        cent++;
      }
    }
    else {
      while (frequenz_tiefster_ton_veraendert > frequenz) {
        frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
          / eincent_faktor;
        cent--;
      }
    }
    return cent;
  }

  /**
   * Same search with steps of 1/4096 semitone (49152 = 12 * 4096) counted from the centre value
   * 8192, so the result stays within about 2048 of it; 660 Hz gives roughly 8273.
   */
  private int bestimmePitch(double frequenz) {
    int halbton = 0;
    double frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton;
    int pitch = 8192;
    while (frequenz_tiefster_ton_veraendert < frequenz) {
      halbton++;
      frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
        * halbton_faktor;
    }
    // welcher halbtonwert paßt besser?
    // vielleicht sollte eine tolleranzbreite eingebaut werden
    if (frequenz_tiefster_ton_veraendert - frequenz > frequenz
      - frequenz_tiefster_ton_veraendert / halbton_faktor) {
      halbton--;
      frequenz_tiefster_ton_veraendert /= halbton_faktor;
      while (frequenz_tiefster_ton_veraendert < frequenz) {
        frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
          * pitch_faktor;
        pitch++;
      }
    }
    else {
      while (frequenz_tiefster_ton_veraendert > frequenz) {
        frequenz_tiefster_ton_veraendert = frequenz_tiefster_ton_veraendert
          / pitch_faktor;
        pitch--;
      }
    }
    return pitch;
  }

  /* =================================== */
  /* Interrupt */
  /* =================================== */

  private void interrupt() {
    String s = "";
    for (int i = 0; i < anzkug; i++) {
      // While the period is unchanged a note sounds p ticks and rests p ticks; since aktiviereTon
      // clears tonan, tick 0 switches every note on.
      if (zeit % periode_neu[i] == 0) {
        if (!tonan[i]) {
          s = s + i + " ";
          channels[i].noteOn(miditon[i], tonlautstaerke[i]);
          tonan[i] = true;
        }
        else {
          // Jede Kugel hat ihren Kanal; miditon kann sich seit noteOn geaendert haben
          channels[i].allNotesOff();
          tonan[i] = false;
        }
      }
      // Step from the period: dx = p % 8 - 3 and dy = (p / 4) % 8 - 3, both in -3..4; p = 8 gives
      // dx = -3 and dy = -1, and p % 8 == 3 gives no horizontal motion.
      int dx = (periode_neu[i] % 8) - 3;
      int dy = ((periode_neu[i] / 4) % 8) - 3;
      // richtungsumkehr an der wand
      if (kugeln.get(i).x >= (BREITE - 3 * RADIUS)) {
        // Turns only when moving toward the wall; the limits keep the halo, which reaches RADIUS
        // past the disc box, inside the applet. The turning step becomes |dx| + 1 at the right and
        // bottom walls and |dx| - 1 at the left and top, e.g. dx = 2 at the right moves -3.
        if (richtungx[i] * dx > 0) {
          richtungx[i] = richtungx[i] * (-1);
          dx = dx - richtungx[i];
        }
      }
      if (kugeln.get(i).x <= (0 + 1 * RADIUS)) {
        if (richtungx[i] * dx < 0) {
          richtungx[i] = richtungx[i] * (-1);
          dx = dx - richtungx[i];
        }
      }
      if (kugeln.get(i).y >= (HOEHE - 3 * RADIUS)) {
        if (richtungy[i] * dy > 0) {
          richtungy[i] = richtungy[i] * (-1);
          dy = dy - richtungy[i];
        }
      }
      if (kugeln.get(i).y <= (0 + 1 * RADIUS)) {
        if (richtungy[i] * dy < 0) {
          richtungy[i] = richtungy[i] * (-1);
          dy = dy - richtungy[i];
        }
      }
      kugeln.get(i).x = kugeln.get(i).x + dx * richtungx[i];
      kugeln.get(i).y = kugeln.get(i).y + dy * richtungy[i];
    }
    for (int i = 0; i < anzkug - 1; i++) {
      for (int j = i; j < anzkug; j++) {
        // Balls on exactly the same spot are nudged up to one pixel in opposite directions by (p %
        // 3) - 1; j starts at i, but for i == j both changes hit the same ball and cancel.
        if (kugeln.get(i).x == kugeln.get(j).x && kugeln.get(i).y == kugeln.get(j).y ) {
          kugeln.get(i).x += (periode_neu[i] % 3) - 1;
          // zweite kugel muss sich dann in die andere richtung verschieben
          kugeln.get(j).x -= (periode_neu[i] % 3) - 1;
          kugeln.get(i).y += (periode_neu[j] % 3) - 1;
          kugeln.get(j).y -= (periode_neu[j] % 3) - 1;
        }
      }
    }
    System.out.println("ein = " + s);
    zeit++;
  }

  /* =================================== */
  /* Methoden für den AWT-Thread */
  /* =================================== */

  private void aktiviereTon() {
    // Retunes before the first tick, then silences every channel and clears tonan so each ball's
    // next due tick starts with noteOn.
    findePeriodeNeu();
    neueFrequenz();
    for (int i = 0; i < channels.length; i++)
      channels[i].allNotesOff();
    for (int i = 0; i < tonan.length; i++)
      tonan[i] = false;
    System.out.println("Ton aktiviert");
  }

  private void deaktiviereTon() {
    for (int i = 0; i < channels.length; i++)
      channels[i].allNotesOff();
    for (int i = 0; i < tonan.length; i++)
      tonan[i] = false;
    System.out.println("Ton deaktiviert");
  }

  private int getRot(int value) {
    return 200 - 50 * (value % 4);
  }

  private int getGruen(int value) {
    return 200 - 50 * ((value / 4) % 4);
  }

  private int getBlau(int value) {
    return 200 - 50 * (value / 16 % 4);
  }

  public void init() {
    instanz = this;
    try {
      synth = MidiSystem.getSynthesizer();
      synth.open();
      channels = synth.getChannels();
      for (int i = 0; i < anzkug; i++) {
        // Bank 0, program 11 on each ball's channel.
        channels[i].programChange(0, 11);
      }
    }
    catch (MidiUnavailableException e) {
    }
    miditon = new int[anzkug];
    centton = new int[anzkug];
    pitchton = new int[anzkug];
    richtungx = new int[anzkug];
    richtungy = new int[anzkug];
    tonlautstaerke = new int[anzkug];
    tonposition = new int[anzkug];
    periode = new int[anzkug];
    periode_neu = new int[anzkug];
    tonan = new boolean[anzkug];
    for (int i = 0; i < tonan.length; i++) {
      tonan[i] = false;
      richtungx[i] = 1;
      richtungy[i] = 1;
    }

    halbton_faktor = Math.pow(2, 1.0 / 12); // ein Halbton
    eincent_faktor = Math.pow(2, 1.0 / 1200); // ein Cent
    pitch_faktor = Math.pow(2, 1.0 / 49152); // ein Pitch-Bend-Schritt
    // Frequenz von MIDI-Ton 0
    frequenz_tiefster_ton = 13.75 / Math.pow(halbton_faktor, 9);
    double frequenz = 220;
    double basis = 220;
    // Start tuning matches neueFrequenz for the start periods: ball i gets period 8 - i and (i +
    // 1) * 220 Hz.
    for (int i = 0; i < anzkug; i++) {
      miditon[i] = bestimmeMiditon(frequenz);
      centton[i] = bestimmeCent(frequenz);
      pitchton[i] = bestimmePitch(frequenz);
      channels[i].setPitchBend(pitchton[i]);
      periode[i] = 8 - i;
      periode_neu[i] = 8 - i;
      frequenz += basis;
    }
    addMouseListener(new MausLauscher());
  }

  public void start() {
    setBackground(Color.WHITE);
    // Rebuilt on each start, so balls return to their grid places; setzeLautPos needs them to
    // exist.
    kugeln = new ArrayList<Kugel>();
    for (int i = 0; i < anzkug; i++) {
      kugeln.add(new Kugel(i));
    }
    for (int i = 0; i < anzkug; i++) {
      setzeLautPos(i);
    }
  }

  public void destroy() {
    synth.close();
  }

  private class MausLauscher extends MouseAdapter {
    public void mouseEntered(MouseEvent e) {
      mauspos = instanz.getMousePosition();
      xneu = (int) mauspos.getX();
      yneu = (int) mauspos.getY();
      // Equal old and new positions keep the first pass from moving a ball.
      xalt = xneu;
      yalt = yneu;
      zeit = 0;
      aktiviereTon();
      // update runs on a new thread with a fresh Graphics, and paint then keeps looping there
      // until the pointer leaves.
      new Thread(() -> update(getGraphics())).start();
    }
  }

  /**
   * Draws all balls; off the event thread it then runs the sound and movement loop until
   * getMousePosition returns null, and finally silences the sound.
   */
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    mauspos = getMousePosition();
    if (kugeln != null && kugeln.size() > 0) {
      for (int i = 0; i < kugeln.size(); i++) {
        kugeln.get(i).zeichnen(g2);
      }
    }
    // Die Schleife laeuft im Thread aus mouseEntered, nie auf dem Ereignis-Thread
    if (mauspos != null && EventQueue.isDispatchThread())
      return;
    for (int i = 0; i < kugeln.size(); i++) {
      setzeLautPos(i);
      findePeriodeNeu();
      neueFrequenz();
    }
    while (mauspos != null) {
      // Each pass recomputes velocity, pan, summed periods and pitch, so moving balls retune
      // continuously.
      for (int i = 0; i < kugeln.size(); i++) {
        setzeLautPos(i);
        findePeriodeNeu();
        neueFrequenz();
      }
      ZEIT = System.currentTimeMillis();
      // Ticks are at least 51 ms apart, plus the time of one pass.
      if (ZEIT > ZEITALT + ZEITDELTA) {
        ZEITALT = ZEIT;
        interrupt();
      }
      xalt = xneu;
      yalt = yneu;
      xneu = (int) mauspos.getX();
      yneu = (int) mauspos.getY();
      for (int i = 0; i < kugeln.size(); i++) {
        distanzneu = kugeln.get(i).distanz(xneu, yneu);
        distanzalt = kugeln.get(i).distanz(xalt, yalt);
        // distanz is negative inside the disc; a ball follows the pointer only when both positions
        // lie inside it and the new one is nearer its centre.
        if (distanzneu < 0 && distanzalt < 0)
          if (distanzneu < distanzalt) {
            kugeln.get(i).x = kugeln.get(i).x + xneu - xalt;
            kugeln.get(i).y = kugeln.get(i).y + yneu - yalt;
          }
      }
      if (kugeln != null && kugeln.size() > 0) {
        for (int i = 0; i < kugeln.size(); i++) {
          // Erases each ball at its last drawn place only if it moved, then draws it again.
          kugeln.get(i).loeschen(g2);
          kugeln.get(i).zeichnen(g2);
        }
      }
      mauspos = getMousePosition();
      try {
        Thread.sleep(5);
      }
      catch (Exception ex) {
      }
    }
    deaktiviereTon();
  }

  /**
   * x and y are the top-left corner of the disc's 2 * RADIUS box; x_alt and y_alt hold where it
   * was last drawn.
   */
  private class Kugel {
    public int nr = 0, x, y, x_alt, y_alt;
    private Color farbe = null;

    /**
     * Squared distance from the point to the centre (x + RADIUS, y + RADIUS) minus RADIUS squared:
     * negative inside, zero on the rim.
     */
    public int distanz(int px, int py) {
      return (px - this.x - RADIUS) * (px - this.x - RADIUS)
          + (py - this.y - RADIUS) * (py - this.y - RADIUS)
          - RADIUS * RADIUS;
    }

    public Kugel(int nr) {
      this.nr = nr;
      farbe = new Color(getRot(this.nr), getGruen(this.nr), getBlau(this.nr));
      // Grid of BREITE / KASTEN = 4 columns, disc centred in its 200 px box plus the offset; nr 5
      // lands at (290, 290).
      this.x = KASTEN * (this.nr % (BREITE / KASTEN)) + KASTEN / 2 - RADIUS + XOFF;
      this.y = KASTEN * (this.nr / (BREITE / KASTEN)) + KASTEN / 2 - RADIUS + YOFF;
      x_alt = x;
      y_alt = y;
    }

    public void zeichnen(Graphics2D g) {
      g.setColor(farbe);
      // Recording the position here lets loeschen erase exactly what was drawn.
      x_alt = x;
      y_alt = y;
      // The halo circles the same centre with radius 2 * RADIUS, the size kollision tests against.
      g.fillOval(x, y, RADIUS * 2, RADIUS * 2);
      g.drawOval(x - RADIUS, y - RADIUS, RADIUS * 4, RADIUS * 4); // Halo
    }

    public void loeschen(Graphics2D g) {
      if (x_alt != x || y_alt != y) {
        g.setColor(Color.WHITE);
        g.fillOval(x_alt, y_alt, RADIUS * 2, RADIUS * 2);
        g.drawOval(x_alt - RADIUS, y_alt - RADIUS, RADIUS * 4, RADIUS * 4); // Halo
      }
    }
  }
}
