/*
 * Drives AVReditorGUI end to end against the ATmega8 program from stubs, which each test starts
 * through AVReditorTest.starteChip. A test puts source text into the text field and clicks go,
 * then reads the background colours of the four step fields. After each test the chip process is
 * killed and every open frame is disposed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

// Braucht eine Anzeige (Xvfb) und den Stand-in stubs/ATmega8.java
public class AVReditorGUITest
            {
            Process chip;

            @BeforeEach
            void an() throws Exception  { chip = AVReditorTest.starteChip(); }

            @AfterEach
            void aus()
                {
                chip.destroy();
                // Disposing all frames keeps windows from one test from staying open into the
                // next.
                for(Frame f : Frame.getFrames())  f.dispose();
                }

            private void go(AVReditorGUI gui, String quelltext) throws Exception
                {
                // invokeAndWait returns only after the text is set and the click's listeners have
                // run on the event thread, so the colours are read after go has finished.
                SwingUtilities.invokeAndWait(() -> {
                    gui.textfeld.setText(quelltext);
                    gui.go.doClick();
                    });
                }

            @org.junit.jupiter.api.Test
            public void goFaerbtDieSchritte() throws Exception
                {
                AVReditorGUI gui = new AVReditorGUI();

                go(gui, gui.avreditor.beispielquelltext);
                assertEquals(gui.GRUEN, gui.kompilieren.getBackground());
                assertEquals(gui.GRUEN, gui.wandeln.getBackground());
                assertEquals(gui.GRUEN, gui.lesen.getBackground());
                assertEquals(gui.GRUEN, gui.flashen.getBackground());

                // This source names an undeclared variable, so compiling fails. It runs after the
                // green run on the same GUI, so the red assertions also cover replacing the
                // earlier colours.
                go(gui, "int main(void) { return gibtsnicht; }");
                assertEquals(gui.ROT, gui.kompilieren.getBackground());
                assertEquals(gui.ROT, gui.wandeln.getBackground());
                assertEquals(gui.ROT, gui.lesen.getBackground());
                assertEquals(gui.ROT, gui.flashen.getBackground());
                }
            }
