/*
 * Drives an external build-and-flash chain for an AVR microcontroller by running the scripts
 * ./kompilieren, ./wandeln, ./lesen, ./sendehfuse, ./sendelfuse and ./flashen through
 * Prirolio.befehl, which returns a command's standard output or null. alles runs the stages
 * strictly in order, storing each stage's result in a TEST_ flag and stopping at the first
 * failure. The read and flash stages pass their output to zerlegen, which splits it at the marker
 * "!&$#" into outtxt and errtxt and takes the current fuse values from outtxt. Fuse commands are
 * sent only when those read values differ from the target values.
 */
import speichern.Speichern;

public class AVReditor
            {
            //////////////////////////////////////////////////////////////////
            // ZUSTAND DER ARBEITSSCHRITTE:
            //////////////////////////////////////////////////////////////////
            public boolean TEST_KOMPILIEREN = false;  // Quelltext kompiliert
            public boolean TEST_WANDELN = false;      // Wandeln erfolgreich
            public boolean TEST_LESEN = false;        // Microcontroller ausgelesen
            public boolean TEST_FLASHEN = false;      // Flashen erfolgreich

            //////////////////////////////////////////////////////////////////
            //////////////////////////////////////////////////////////////////

            public String outtxt;
            /**
             * Text after the marker in the last split output; flashen looks for its success phrase
             * here, and both fields are reset to "" when no marker is found.
             */
            public String errtxt;

            //////////////////////////////////////////////////////////////////
            // FUSE -- Parameter: 
            //////////////////////////////////////////////////////////////////
               public String HFUSE_SOLL = "D9";
               /**
                * Target values that alles compares, as plain strings, against the values read from
                * the chip.
                */
               public String LFUSE_SOLL = "E1";
               /**
                * Start equal to the targets, so no fuse command is sent unless a successful read
                * replaces them; a read whose output has fewer than two lines keeps the previous
                * values.
                */
               public String HFUSE_IST  = "D9";
               public String LFUSE_IST  = "E1";

            //////////////////////////////////////////////////////////////////
               public String beispielquelltext = 
                              "#include <avr/io.h>               \n"+
                              "int main(void)                    \n"+
                              "{                                 \n"+
                              "   DDRD |= 0b00100000;            \n"+
                              "   long pause;                    \n"+
                              "   while(1)                       \n"+
                              "   {                              \n"+
                              "       PORTD |= 0b00100000;       \n"+
                              "       for(pause=0;pause<50000;pause++)   \n"+
                              "           DDRD |= 0b00100000;    \n"+
                              "       PORTD &= 0b11011111;       \n"+
                              "       for(pause=0;pause<50000;pause++)   \n"+
                              "           DDRD |= 0b00100000;    \n"+
                              "   }                              \n"+
                              "}";

            // Erste Zeile der Ausgabe endet mit LFUSE, zweite mit HFUSE
            private void extrahiereFuses()
                {
                // Uses the last space-separated word of the first two lines: for "x y E1\nx y D9",
                // LFUSE_IST becomes "E1" and HFUSE_IST becomes "D9"; with fewer than two lines
                // nothing changes.
                String[] outx = this.outtxt.split("\n");
                if(outx == null)  return;
                if(outx.length < 2)  return;

                String[] lx = outx[0].split(" ");
                String[] hx = outx[1].split(" ");

                if(lx == null || hx == null)  return;
                if(lx.length == 0 || hx.length == 0)  return;

                this.HFUSE_IST = hx[hx.length-1];
                this.LFUSE_IST = lx[lx.length-1];

                System.out.println("HFUSE_IST = "+this.HFUSE_IST); 
                System.out.println("LFUSE_IST = "+this.LFUSE_IST); 
                }

            //////////////////////////////////////////////////////////////////
            // Innerer Gebrauch
            //////////////////////////////////////////////////////////////////

            // Teilt die Ausgabe am Trenner "!&$#" in outtxt und errtxt
            private void zerlegen(  String ausgabe  )
               { 
               // Output of five characters or fewer cannot hold the four-character marker plus the
               // one separator character skipped after it, so both fields are cleared.
               if(ausgabe == null || ausgabe.length() <= 5)
                    {
                    outtxt = "";
                    errtxt = "";
                    return;
                    }
                    
               // The bound keeps i+5 within the string, so the substring call below cannot run
               // past the end.
               for(int i=0;i<ausgabe.length()-4;i++)
                    {
                    if(ausgabe.substring(i,i+4).equals("!&$#"))
                        {
                        this.outtxt = ausgabe.substring(0,i);
                        // Skips the four marker characters and one more: for "AB!&$#\nxyz" the
                        // marker is at i=2, outtxt is "AB" and errtxt is "xyz".
                        this.errtxt = ausgabe.substring(i+5,ausgabe.length());
                        // Runs only once outtxt is set, because extrahiereFuses reads it.
                        extrahiereFuses();
                        return;
                        }
                    }

                // STANDARDFALL, wenn nichts   gefunden wurde:
                outtxt = "";
                // Without a marker, old text is cleared so a later check cannot see output from an
                // earlier command.
                errtxt = "";
                }  // Funktion zerlegen

            //////////////////////////////////////////////////////////////////
            ////  A U T O M A T I S C H E  A U S G A B E  
            ////  der Zustaende der Arbeitsschritte
            //////////////////////////////////////////////////////////////////

            public void zeigeStatus()
                {
                System.out.println("TEST_KOMPILIEREN:  "+this.TEST_KOMPILIEREN);
                System.out.println("TEST_WANDELN:      "+this.TEST_WANDELN);
                System.out.println("TEST_LESEN:        "+this.TEST_LESEN);
                System.out.println("TEST_FLASHEN:      "+this.TEST_FLASHEN);
                }

            //////////////////////////////////////////////////////////////////
            // EINZELNE FUNKTIONEN:
            //            Ablauf:  alles(quelltext);
            //////////////////////////////////////////////////////////////////


            public boolean lesen()
               {
               //
               // false bedeutet, daß ein Fehler aufgetreten ist
               // true  bedeutet, daß alles in Ordnung ist
               //
               String ausgabe = prirolio.Prirolio.befehl("./lesen");
               // Null means the command could not be run or read; Prirolio.befehl turns any
               // exception into null.
               if(ausgabe == null)  return false;

               // The read counts as successful only if standard output contains this phrase, in
               // any letter case; the standard-error stream is already discarded by befehl.
               String kernmerkmal = "avrdude: Device signature = ";
               for(int i=0;i<ausgabe.length()-kernmerkmal.length();i++)
                  {
                  if( ausgabe.substring(i,i+kernmerkmal.length())
                      .equalsIgnoreCase(kernmerkmal) ) 
                        {
                        // Splitting here also fills HFUSE_IST and LFUSE_IST, which alles compares
                        // right after this returns.
                        zerlegen(ausgabe);
                        return true;
                        }
                  }

               return false;
               } // lesen


            public void sendeLFUSE()
               {
               // The command gets no argument and its output is ignored; LFUSE_SOLL appears only
               // in the printed message.
               prirolio.Prirolio.befehl("./sendelfuse");

               System.out.println("LFUSE 0x"+this.LFUSE_SOLL+" gesendet.");
               }

            public void sendeHFUSE()
               {
               prirolio.Prirolio.befehl("./sendehfuse");

               System.out.println("HFUSE 0x"+this.HFUSE_SOLL+" gesendet.");
               }



            public boolean kompilieren(String quelltext)
                {
                // Blank input is rejected before anything is saved or run, so TEST_KOMPILIEREN
                // stays false.
                if(quelltext == null || quelltext.length() == 0 
                    || quelltext.trim().length() == 0)
                    return false;

                Speichern.speichern(quelltext);

                String ausgabe = prirolio.Prirolio.befehl("./kompilieren");

                if(ausgabe == null)  return false;
                // Success means only that the command printed something to standard output; the
                // content is not checked.
                if(ausgabe.length() == 0)  return false;
                return true;
                }

            public boolean wandeln()
                {
                String ausgabe = prirolio.Prirolio.befehl("./wandeln");

                // Same test as kompilieren: any non-empty standard output counts as success.
                if(ausgabe == null)  return false;
                if(ausgabe.length() == 0)  return false;
                return true;
                }

            public boolean flashen()
                {
                // A null result yields empty outtxt and errtxt, which the next check turns into
                // false; this call also updates the IST fuse values from the flash output.
                zerlegen(prirolio.Prirolio.befehl("./flashen"));
                if(this.errtxt == null || this.errtxt.length() == 0)
                  return false;

                // Success requires this phrase after the marker; text before the marker is not
                // searched.
                return  this.errtxt.contains("bytes of flash verified");
                }


            //////////////////////////////////////////////////////////////////
            // ALLES
            // Hauptfunktion, welche sich alles auf der Liste schnappt und 
            // der Reihe nach zur Erledigung uebergibt
            // false bedeutet, daß ein Fehler aufgetreten ist
            // true  bedeutet, daß alles in Ordnung ist
            //////////////////////////////////////////////////////////////////
            public boolean alles(String quelltext)
                {
                // All flags are cleared first, so stages skipped after an early return read as
                // false rather than keeping results from an earlier run.
                TEST_KOMPILIEREN = false;
                TEST_WANDELN = false;
                TEST_LESEN = false;
                TEST_FLASHEN = false;

                TEST_KOMPILIEREN = kompilieren(quelltext);
                if(!TEST_KOMPILIEREN) return false;

                TEST_WANDELN = wandeln();
                if(!TEST_WANDELN) return false;

                TEST_LESEN = lesen();
                if(!TEST_LESEN) return false;

                // Must come after lesen, which sets the IST values these comparisons use.
                if(!this.HFUSE_IST.equals(this.HFUSE_SOLL))  sendeHFUSE();
                if(!this.LFUSE_IST.equals(this.LFUSE_SOLL))  sendeLFUSE();

                TEST_FLASHEN = flashen();
                if(!TEST_FLASHEN) return false;

                return true;
                }



            public static void main(String[] args) 
                {
                // Runs the whole chain once on the built-in sample program and prints the four
                // flags, without a window.
                AVReditor avreditor = new AVReditor();

                avreditor.alles(avreditor.beispielquelltext);

                avreditor.zeigeStatus();
                }
            }
