/*
 * Runs an applet in which eight discs, laid out on a four-by-two grid, each play a tone on their
 * own MIDI channel, and the mouse pushes them around. init opens the synthesizer and sets each
 * disc's starting pitch and period, and start builds the discs and sets their volume and pan. When
 * the pointer enters, the listener resets the tick counter, silences all channels and starts a
 * thread that runs paint's loop. That loop calls interrupt about every 50 ms to switch notes on
 * and off, and it moves discs with the pointer. When discs touch, their periods, pitches and
 * colours are recomputed, and when the pointer leaves, every note is switched off.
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


public class Alvobex extends Applet{
       
  private Synthesizer synth = null;
  /**
   * Channel i belongs to disc i, and only the first anzkug channels are given notes.
   */
  private MidiChannel[] channels;
  
  private int[] miditon;
  private int[] centton;
  private int[] pitchton;
  private int[] tonlautstaerke;
  private int[] tonposition;

  private boolean[] tonan;
  /**
   * Base period of each disc in ticks, set to 8-i in init; periode_neu holds the period after
   * adding the base periods of all touching discs, and it is always at least 1.
   */
  private int[] periode;
  private int[] periode_neu;
  
  private double halbton_faktor;
  private double eincent_faktor;
  private double pitch_faktor;
  private double frequenz_tiefster_ton;
  
  private long zeit = 0;
  private long ZEIT = 0;
  private long ZEITALT = 0;
  /**
   * Length of one sound tick in milliseconds, measured against ZEITALT in paint's loop.
   */
  private long ZEITDELTA = 50;
       
  private Alvobex instanz;

  private Point mauspos = null;
  private int  distanzneu,
               distanzalt;
  private int  xalt=0,
               yalt=0,
               xneu=0,
               yneu=0;

  private int  XOFF     = 20,
               YOFF     = 20,
               RADIUS   = 30,
               KASTEN   = 200,
               BREITE   = 800,
               HOEHE    = 600; 
  
  private int  anzkug = 8;
  private ArrayList<Alvobex.Kugel> kugeln;
  
  
  /**
   * Compares top-left corners, which have the same offset from each centre as one another. The
   * test is true when the centres are closer than 4*RADIUS (120 px), which is exactly when the two
   * drawn rings of radius 2*RADIUS overlap.
   */
  private boolean kollision (int x1, int y1, int x2, int y2) {
    if ((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2) < 16*RADIUS*RADIUS)
      return true;
    else
      return false;
        }
  
  /**
   * Maps each effective period to a frequency in three bands, each a base value plus 220 Hz per
   * step below the band's top. For example, period 8 gives 220 Hz, 1 gives 1760 Hz, 15 gives
   * 330+220 = 550 Hz and 20 gives 293.33+4*220 = 1173.33 Hz.
   */
  private void neueFrequenz()
  {
    int i;
    int k;
    double freq   = 220;
    double grundfreq = 220;
    
    for (i=0; i<anzkug; i++)
    {
      if (periode_neu[i]<=8)
      {
        freq=grundfreq;
        for (k=8-periode_neu[i]; k>0; k--)
          freq+=grundfreq;
      }
      else
      {
        if (periode_neu[i]<=16)
        {
          freq=grundfreq*3/2;
          for (k=8-(periode_neu[i]-8); k>0; k--)
          freq+=grundfreq;
        }
        else
        {
          // A period above 24 matches no branch, so freq keeps the value left from the previous
          // disc plus the 220 added at the end of the loop.
          if (periode_neu[i]<=24)
          {
            freq=grundfreq*4/3;
            for (k=8-(periode_neu[i]-16); k>0; k--)
            freq+=grundfreq;
          }
        }
      }
      miditon[i] = bestimmeMiditon(freq);
      centton[i] = bestimmeCent(freq);
      pitchton[i] = bestimmePitch(freq);
      channels[i].setPitchBend(pitchton[i]);
      freq += grundfreq;
      } 
  }
    

  /**
   * Sums start from a copy of the base periods and add only base periods, so the result does not
   * depend on loop order. For example, discs with periods 8 and 7 that touch both get 15.
   */
  private void findePeriodeNeu()
  {
    int i, j;

    for (i=0; i<anzkug; i++)
      periode_neu[i] = periode[i];
  
    for (i=0; i<anzkug; i++)
    {
      for (j=0; j<anzkug; j++)
      {
        if (i!=j && kollision (kugeln.get(i).x, kugeln.get(i).y, kugeln.get(j).x, kugeln.get(j).y))
          periode_neu[i] += periode[j];
      }
    }
	 
    // Each colour channel takes one base-4 digit of period-1. For example, 15-1 = 14 gives red
    // 100, green 50 and blue 200.
    for (i=0; i<anzkug; i++)
      kugeln.get(i).farbe = new Color(getRot(periode_neu[i]-1), getGruen(periode_neu[i]-1), getBlau(periode_neu[i]-1));
  }
  

  private void setzeLautPos(int i)
  {  
    // Volume runs from 67 at the top edge to 7 at y = 600, using integer division. For example, y
    // = 290 gives 310*60/600+7 = 38.
    tonlautstaerke[i] = (HOEHE-kugeln.get(i).y) * (127-67) / HOEHE + 7;
    tonposition[i] = kugeln.get(i).x * 127 / BREITE;

    // Controller 10 is MIDI pan; x = 290 gives 290*127/800 = 46.
    channels[i].controlChange(10, tonposition[i]);  
  }


  /**
   * Climbs semitone by semitone from MIDI note 0 until it reaches or passes the frequency, then
   * steps back one note if the lower neighbour is closer. For example, 440 Hz rounds to 69.
   */
  private int bestimmeMiditon(double frequenz)
  {
    double frequenz_lokal=frequenz_tiefster_ton;
    int miditon=0;
    while(frequenz_lokal < frequenz)
    {
    	miditon++;
    	frequenz_lokal *= halbton_faktor;
    }
    
    double obere_freq = frequenz_lokal;
    double untere_freq = frequenz_lokal/halbton_faktor;
    if((obere_freq-frequenz) > (frequenz-untere_freq))
    {
      miditon--;
    }   
        
    return miditon;
   }


  /**
   * Measures the offset in cents from the nearest semitone. It counts up from the lower semitone
   * when that one is nearer, giving a positive result, or down from the upper one, giving a
   * negative result.
   */
  private int bestimmeCent(double frequenz)
  {
    double frequenz_lokal = frequenz_tiefster_ton;
    int anzhalbtoene=0;
    int cent=0;
    while(frequenz_lokal < frequenz)
    {
    	anzhalbtoene++;
    	frequenz_lokal *= halbton_faktor;
    }
    
    double obere_freq = frequenz_lokal;
    double untere_freq = frequenz_lokal/halbton_faktor;
   
    if((obere_freq-frequenz) > (frequenz-untere_freq))
    {
      anzhalbtoene--;
      frequenz_lokal /= halbton_faktor;
      while(frequenz_lokal < frequenz)
      {
      	cent++;
      	frequenz_lokal *= eincent_faktor;
      }
    }
    else
    {
      while(frequenz_lokal > frequenz)
      {
      	frequenz_lokal /= eincent_faktor;
      	cent--;
      }
    }  
    
    return cent;
  }


  /**
   * Uses the same nearest-semitone search as bestimmeCent, but counts steps of pitch_faktor around
   * the bend centre 8192. An exact semitone frequency therefore yields about 8192, meaning no
   * bend.
   */
  private int bestimmePitch(double frequenz)
  {
    double frequenz_lokal = frequenz_tiefster_ton;
    int anzhalbtoene=0;
    int pitchvorlauf=8192;
    while(frequenz_lokal < frequenz)
    {
    	anzhalbtoene++;
    	frequenz_lokal *= halbton_faktor;
    }
    
    double obere_freq = frequenz_lokal;
    double untere_freq = frequenz_lokal/halbton_faktor;
   
    if((obere_freq-frequenz) > (frequenz-untere_freq))
    {
      anzhalbtoene--;
      frequenz_lokal /= halbton_faktor;
      while(frequenz_lokal < frequenz)
      {
      	pitchvorlauf++;
      	frequenz_lokal *= pitch_faktor;
      }
    }
    else
    {
      while(frequenz_lokal > frequenz)
      {
      	frequenz_lokal /= pitch_faktor;
      	pitchvorlauf--;
      }
    }  
    
    return pitchvorlauf;
  }
    

  /**
   * Each disc toggles whenever the tick count is a multiple of its period, so its note lasts p
   * ticks and repeats every 2p ticks. Because zeit starts at 0, every disc starts a note on the
   * first tick.
   */
  private void interrupt()
  {
    int i;
    String s = "";
      
    for( i=0; i<anzkug; i++ ){
      if( (zeit%periode_neu[i])==0 ){
        if(!tonan[i]){
          s =  s + (i + " ");
          channels[i].noteOn(miditon[i], tonlautstaerke[i]);
          tonan[i] = true;
        }
        else{
          // Jede Kugel hat ihren Kanal; miditon kann sich seit noteOn geaendert haben
          channels[i].allNotesOff();
          tonan[i] = false;
        }
      }
    }
      
    System.out.println("ein = " + s);
    zeit++;
  }
    

  /**
   * Recomputes periods and pitches for the current layout and then silences every channel, not
   * just the disc channels, so all tonan flags truly match silence.
   */
  private void aktiviereTon()
  {
    int i;

    findePeriodeNeu();
    neueFrequenz();
    
    for( i=0; i<channels.length; i++ )
      channels[i].allNotesOff(); 
 	
    for( i=0; i<tonan.length; i++ )
      tonan[i] = false;
    
    System.out.println("Ton aktiviert");
  }
  
  
  private void deaktiviereTon()
  {
    int i;
   
    for( i=0; i<channels.length; i++ )
      channels[i].allNotesOff();
   
    for( i=0; i<tonan.length; i++ )
      tonan[i] = false;
    
    System.out.println("Ton deaktiviert");
  }

  /**
   * Maps the lowest base-4 digit of index to 200, 150, 100 or 50; getGruen and getBlau use the
   * next two digits.
   */
  private int getRot(int index)
  {
    int modulo = index % 4;
    return 200-50*modulo;	
  }
  
  
  private int getGruen(int i)
  {
    int modulo = (i/4) % 4;
    return 200-50*modulo;
  }
  
  
  private int getBlau(int i)
  {
    int modulo = (i/16) % 4;
    return 200-50*modulo;
  }
  
  
  public void init() {
    instanz = this;
                
    try {
      synth = MidiSystem.getSynthesizer();
      synth.open();
      channels = synth.getChannels();
                    
      // The two-argument form selects program 11 in bank 0 on each disc's channel.
      for (int i=0; i<anzkug; i++)
        channels[i].programChange(0,11);
    } catch (MidiUnavailableException e){}
    miditon = new int[anzkug];
    centton = new int[anzkug];
    pitchton = new int[anzkug];
    tonlautstaerke = new int[anzkug];
    tonposition = new int[anzkug];  
    periode      = new int[anzkug];
    periode_neu = new int[anzkug];
    tonan = new boolean[anzkug];

    for( int i=0; i<tonan.length; i++ )
      tonan[i] = false;
       
    halbton_faktor = Math.pow(2,1./12);
    eincent_faktor = Math.pow(2,1./(100*12));
    // one pitch-bend step: 4096 steps per semitone
    pitch_faktor   = Math.pow(2,1./(4096*12));
    
    // 13.75 Hz lies nine semitones above MIDI note 0, so this yields the frequency of note 0,
    // about 8.18 Hz, which the search methods count up from.
    frequenz_tiefster_ton = 13.75 / Math.pow(halbton_faktor, 9.);

    int i;
    double freq   = 220;
    double grundfreq = 220;
    
    
    for (i=0; i<anzkug; i++)
    {
      miditon[i] = bestimmeMiditon(freq);
      centton[i] = bestimmeCent(freq);
      pitchton[i] = bestimmePitch(freq);
      channels[i].setPitchBend(pitchton[i]);
      // Disc i gets frequency 220*(i+1) and period 8-i, which matches what neueFrequenz computes
      // for periods up to 8.
      periode[i] = 8-i;
      periode_neu[i] = 8-i;
      freq+= grundfreq;
    }
    addMouseListener(new MausLauscher());
  }
    
  
  public void start()
  {
    int i;
      
    this.setBackground(Color.WHITE);

    kugeln = new ArrayList<Alvobex.Kugel>();
    for (i=0; i<anzkug; i++)
      kugeln.add(new Kugel(i));
       
    for (i=0; i<anzkug; i++)	
      setzeLautPos(i);
       
 
  }


  public void destroy()
  {
    synth.close();
  }


  public void paint(Graphics p_graphics) {
    int i;
    Graphics2D g = (Graphics2D) p_graphics;
      
    mauspos = getMousePosition();
     
    if (kugeln!=null && kugeln.size()>0) {
      for (i=0; i<kugeln.size(); i++)
        kugeln.get(i).zeichnen(g);
    }   
      
  // This loop is the sound clock. It runs inside paint until the mouse leaves the applet and calls
  // interrupt once more than ZEITDELTA ms have passed, in the thread that mouseEntered starts,
  // never on the event thread.
  if (mauspos != null && EventQueue.isDispatchThread())
    return;
  // getMousePosition returns null once the pointer is outside the applet, which ends the loop.
  while (mauspos != null)
  {
    ZEIT = System.currentTimeMillis();
    if (ZEIT > ZEITALT+ZEITDELTA)
    {    
      ZEITALT = ZEIT;
      interrupt();
    }
       
    xalt = xneu;
    yalt = yneu;

    xneu = (int)mauspos.getX();
    yneu = (int)mauspos.getY();
  
    if (xneu!=xalt || yneu!=yalt)
    {
      for (i=0; i<kugeln.size(); i++)
      {
        distanzneu = kugeln.get(i).distanz (xneu, yneu);
        distanzalt = kugeln.get(i).distanz (xalt, yalt);
      
        // Both mouse positions must lie inside the filled disc, and the move must bring the
        // pointer nearer the centre. The disc then shifts by the mouse's movement, so moving
        // inward pushes it along.
        if (distanzneu<0 && distanzalt<0 && distanzneu<distanzalt)
        {

          kugeln.get(i).x+=xneu-xalt;
          kugeln.get(i).y+=yneu-yalt;
          setzeLautPos(i);
          findePeriodeNeu();
          neueFrequenz();
        }
      }
         
      if (kugeln!=null && kugeln.size()>0)
      { 
        for (i=0; i<kugeln.size(); i++)
        {
          kugeln.get(i).loeschen(g);
          kugeln.get(i).zeichnen(g);
        }
      }
    }
      
    mauspos = getMousePosition();
    
    try {
      Thread.sleep(5);
    } catch(Exception e){}
  }
     
  deaktiviereTon();
    
  }
    
  private class Kugel
  {
    public int nr;
    public int x;
    public int y;
    public int x_alt, y_alt;
       
    private Color farbe;
       
    /**
     * Squared distance from the point to the disc's centre (x+RADIUS, y+RADIUS), minus RADIUS
     * squared, so the result is negative inside the disc. For example, the centre itself gives
     * -900.
     */
    public int distanz (int p_mauspos_x, int p_mauspos_y) {
      return (p_mauspos_x-x-RADIUS)*(p_mauspos_x-x-RADIUS) + (p_mauspos_y-y-RADIUS)*(p_mauspos_y-y-RADIUS) - RADIUS*RADIUS;
    }

    public Kugel(int p_nr) {
      this.nr = p_nr;
      this.farbe = new Color(getRot(this.nr), getGruen(this.nr), getBlau(this.nr));
      // Four boxes fit per row (800/200), so disc 5 sits in column 1, row 1, with its top-left
      // corner at 200+100-30+20 = 290 on both axes.
      this.x = KASTEN * (this.nr % (BREITE/KASTEN)) + KASTEN/2 - RADIUS + XOFF;
      this.y = KASTEN * (this.nr / (BREITE/KASTEN)) + KASTEN/2 - RADIUS + YOFF;
      this.x_alt = this.x;
      this.y_alt = this.y;
    }
       
    public void zeichnen(Graphics2D p_graphics) {
      p_graphics.setColor(this.farbe);

      // Records the drawn position so that loeschen can paint over it in white after the disc
      // moves.
      this.x_alt = this.x;
      this.y_alt = this.y;

      p_graphics.fillOval(this.x, this.y, 2*RADIUS, 2*RADIUS);
      // Ring of radius 2*RADIUS around the same centre; it shows the reach of kollision.
      p_graphics.drawOval(this.x-RADIUS, this.y-RADIUS, 4*RADIUS, 4*RADIUS);
    }
       
    public void loeschen(Graphics2D p_graphics) {
      if (this.x_alt != this.x || this.y_alt != this.y) {
        p_graphics.setColor(Color.WHITE);

        p_graphics.fillOval(this.x_alt, this.y_alt, 2*RADIUS, 2*RADIUS);
        p_graphics.drawOval(this.x_alt-RADIUS, this.y_alt-RADIUS, 4*RADIUS, 4*RADIUS);
      }
    }
  }
  
  private class MausLauscher extends MouseAdapter
  {
    public void mouseEntered (MouseEvent e)
    {
      mauspos = instanz.getMousePosition();
      // Old and new positions start equal, so the first pass of paint's loop moves nothing.
      xalt = xneu = (int)mauspos.getX();
      yalt = yneu = (int)mauspos.getY();
      zeit = 0;
      aktiviereTon();
      // update clears the applet and calls paint on this new thread, where the sound loop is
      // allowed to run.
      new Thread(() -> update(getGraphics())).start();
    }
  }
}
