/*
 * Opens a window whose editor is filled with AVReditor's sample program, above a row holding a GO
 * button and four labels, one for each stage. Pressing GO clears the labels to neutral, hands the
 * editor text to AVReditor.alles, and colours each label green or red by the matching TEST_ flag.
 * All layout sizes derive from BREITE and HOEHE, and closing the window ends the program.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AVReditorGUI
             {
             /**
              * One instance serves every button press; its TEST_ flags are read right after each
              * run of alles.
              */
             AVReditor avreditor = new AVReditor();

             /**
              * Light red and light green mark failed and passed stages; NEUTRAL is the colour both
              * before a run and for the editor background.
              */
             Color ROT     = new Color(255,220,220);
             Color GRUEN   = new Color(220,255,220);
             Color NEUTRAL = new Color(220,220,255);
             Color NEUTRAL2= new Color(240,240,255);

             /**
              * Window size in pixels; the panel, button, label and scroll pane sizes below are
              * computed from these two values.
              */
             int BREITE = 800;
             int HOEHE = 600; 

             Label kompilieren;
             Label wandeln;
             Label lesen;
             Label flashen;
             JButton go;

             JTextArea textfeld;

             private void setzeGroesse(Component comp, int breite, int hoehe)
                 {
                 // Sets minimum, maximum and preferred size to the same value, because BoxLayout
                 // uses these limits and would otherwise stretch or shrink the component.
                 comp.setBounds(0,0,breite,hoehe);
                 comp.setSize(new Dimension(breite,hoehe));
                 comp.setMinimumSize(new Dimension(breite,hoehe));
                 comp.setMaximumSize(new Dimension(breite,hoehe));
                 comp.setPreferredSize(new Dimension(breite,hoehe));
                 }

             public AVReditorGUI()
 	    {
             //// Aufräumkontrolle ////
             JFrame fenster = new JFrame("AVR Editor");        // Konstruktor mit Name
             fenster.setBounds(10,10,BREITE,HOEHE);
             // Without this listener, closing a JFrame only hides it by default; FensterSchliesser
             // also ends the process.
             fenster.addWindowListener(new FensterSchliesser(fenster));  // Aufräumkontrollerform einsetzen
             ////////////////////////

             ScrollPane panecode = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED );
             panecode.setBackground(Color.WHITE);

             // The editor starts with the sample program, so pressing GO at once runs the same
             // source as AVReditor.main.
             textfeld = new JTextArea(avreditor.beispielquelltext);
             textfeld.setBackground(NEUTRAL);
             textfeld.setFont(new Font("Monospaced", Font.PLAIN, 14));
             textfeld.setEditable(true);

             panecode.add(textfeld);

             fenster.getContentPane().setLayout(new BoxLayout(fenster.getContentPane(),BoxLayout.Y_AXIS));

             JPanel oben = new JPanel();
             JPanel unten= new JPanel();
             // The top row is 30 pixels high, and the lower panel gets the rest of the height, 570
             // with the default sizes.
             setzeGroesse(oben,BREITE,30);
             setzeGroesse(unten,BREITE-10,HOEHE-30);

             oben.setLayout(new BoxLayout(oben,BoxLayout.X_AXIS));

             // Koppelung von Ereignis und Ereignisverantwortlichen (Nanager)
             go = new JButton("GO");
             // Each press is handled by KnopfLauscher, which runs the full chain.
             go.addActionListener(new KnopfLauscher());

             Label loff = new Label("   ");
             kompilieren = new Label("kompilieren");
             wandeln = new Label("wandeln");
             lesen = new Label("lesen");
             flashen = new Label("flashen");

             kompilieren.setFont(new Font("Arial", Font.BOLD, 14));
             wandeln.setFont(new Font("Arial", Font.BOLD, 14));
             lesen.setFont(new Font("Arial", Font.BOLD, 14));
             flashen.setFont(new Font("Arial", Font.BOLD, 14));

             kompilieren.setBackground(NEUTRAL);
             wandeln.setBackground(NEUTRAL);
             lesen.setBackground(NEUTRAL);
             flashen.setBackground(NEUTRAL);

             //////////////////////////////////////////////////////

             setzeGroesse(go,BREITE/6,30);
             // The spacer and each of the other five components get BREITE/6 = 133 pixels, so the
             // six together take 798 of 800.
             setzeGroesse(loff,BREITE/6,30);

             setzeGroesse(kompilieren,BREITE/6,30);
             setzeGroesse(wandeln,BREITE/6,30);
             setzeGroesse(lesen,BREITE/6,30);
             setzeGroesse(flashen,BREITE/6,30);

             //////////////////////////////////////////////////////

             oben.add(go);
             // The order in the row follows the pipeline order in AVReditor.alles.
             oben.add(loff);
             oben.add(kompilieren);
             oben.add(wandeln);
             oben.add(lesen);
             oben.add(flashen);

             //////////////////////////////////////////////////////

             setzeGroesse(panecode,BREITE-20,HOEHE-70);
             // The scroll pane is 780 by 530 by default, leaving a margin inside the lower panel.
             unten.add(panecode);

             //////////////////////////////////////////////////////

             fenster.getContentPane().add(oben);
             fenster.getContentPane().add(unten);

             fenster.setVisible(true); // Fenster erzeugen und zur Laufzeit sichtbar machen

             } // Konstruktor

         // KNOPFLAUSCHER
         private class KnopfLauscher implements ActionListener 
             {
             /**
              * alles runs synchronously inside this handler, so it returns only after every
              * external command has finished.
              */
             public void actionPerformed(ActionEvent ereignis) 
                 { 

                 kompilieren.setBackground(NEUTRAL);
                 wandeln.setBackground(NEUTRAL);
                 lesen.setBackground(NEUTRAL);
                 flashen.setBackground(NEUTRAL);

                 /////////////////////////

                 avreditor.alles(textfeld.getText());

                 // A stage that alles never reached also shows red: if wandeln fails, lesen and
                 // flashen stay false and turn red as well.
                 if(avreditor.TEST_KOMPILIEREN)  

                           kompilieren.setBackground(GRUEN);
                 else      kompilieren.setBackground(ROT);

                 ////////////////////////

                 if(avreditor.TEST_WANDELN)  wandeln.setBackground(GRUEN);
                 else                        wandeln.setBackground(ROT);

                 ////////////////////////

                 if(avreditor.TEST_LESEN)  lesen.setBackground(GRUEN);
                 else                      lesen.setBackground(ROT);

                 ////////////////////////

                 if(avreditor.TEST_FLASHEN)  flashen.setBackground(GRUEN);
                 else                        flashen.setBackground(ROT);
                 }
             }

         /**
          * Only windowClosing acts; the other callbacks are empty because WindowListener requires
          * all seven.
          */
         private class FensterSchliesser implements WindowListener
             {
             private Frame fenster;
 
             public FensterSchliesser(Frame fenster)
                 {
                 this.fenster = fenster;
                 }
 
             public void windowOpened(WindowEvent e)       {                  }
             public void windowClosed(WindowEvent e)       {                  }
             public void windowClosing(WindowEvent e)      
                                {
                                System.out.println("Beim Schliessen koennte der aktuelle Quelltext gespeichert werden.");
                                // Releases the window's resources before System.exit ends the
                                // process with status 0.
                                fenster.dispose(); 
                                System.exit(0);
                                }
             public void windowActivated(WindowEvent e)    {                  }
             public void windowDeactivated(WindowEvent e)  {                  }
             public void windowIconified(WindowEvent e)    {                  }
             public void windowDeiconified(WindowEvent e)  {                  }
             } // Klasse FensterSchliesser
         //  Ende der  Klasse FensterSchliesser bzw. WindowListener 

         public static void main(String[] args) 
             {
             // Building the object does all the work, since the constructor creates and shows the
             // window.
             new AVReditorGUI();
             }
         }
