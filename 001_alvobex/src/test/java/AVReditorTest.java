/*
 * Runs AVReditor's steps with avr-gcc, avrdude and the ATmega8 program from stubs listening on a
 * local port. All tests of the class share one chip process, and starteChip is also used by the
 * GUI test. The tests check the step flags after alles, that a failed compile leaves every later
 * flag false, that wrong fuses are reported and then rewritten, and that lesen fails when no chip
 * answers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

// Laeuft in 001_alvobex mit den echten Skripten, avr-gcc, avrdude und dem Stand-in stubs/ATmega8.java
public class AVReditorTest
            {
            /**
             * Shared by all tests; ohneChipScheitertLesen kills it and replaces it with a new
             * process.
             */
            static Process chip;

            // Startet den Stand-in an dem Port aus AVR_PORT und wartet, bis er lauscht
            static Process starteChip() throws Exception
                {
                String port = System.getenv("AVR_PORT").replaceAll(".*:", "");
                // Uses the running JVM's java binary and launches the single source file directly.
                // stderr is merged into stdout so that any first line ends the wait below.
                Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
                                               "../stubs/ATmega8.java", port)
                                .redirectErrorStream(true).start();
                // The chip prints one line after binding its socket, so this returns only once
                // avrdude can connect.
                new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
                return p;
                }

            @BeforeAll
            static void an() throws Exception  { chip = starteChip(); }

            @AfterAll
            static void aus()  { chip.destroy(); }

            @org.junit.jupiter.api.Test
            public void beispielquelltextDurchAlleSchritte()
                {
                AVReditor avreditor = new AVReditor();

                assertTrue(avreditor.alles(avreditor.beispielquelltext));
                assertTrue(avreditor.TEST_KOMPILIEREN);
                assertTrue(avreditor.TEST_WANDELN);
                assertTrue(avreditor.TEST_LESEN);
                assertTrue(avreditor.TEST_FLASHEN);
                }

            @org.junit.jupiter.api.Test
            public void fehlerhafterQuelltextHaeltBeimKompilieren()
                {
                AVReditor avreditor = new AVReditor();

                assertFalse(avreditor.alles("int main(void) { return gibtsnicht; }"));
                assertFalse(avreditor.TEST_KOMPILIEREN);
                assertFalse(avreditor.TEST_WANDELN);
                assertFalse(avreditor.TEST_LESEN);
                assertFalse(avreditor.TEST_FLASHEN);

                // Source that is only whitespace must also fail to compile.
                assertFalse(avreditor.kompilieren(" \n "));
                }

            @org.junit.jupiter.api.Test
            public void falscheFusesWerdenNeuGeschrieben() throws Exception
                {
                // Writes fuses E4/C9 directly with avrdude, which differ from the E1/D9 the chip
                // starts with.
                Process avrdude = new ProcessBuilder("avrdude", "-c", "stk500v1", "-p", "m8",
                                               "-P", System.getenv("AVR_PORT"),
                                               "-U", "lfuse:w:0xE4:m", "-U", "hfuse:w:0xC9:m")
                                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                assertEquals(0, avrdude.waitFor());
                AVReditor avreditor = new AVReditor();

                assertTrue(avreditor.alles(avreditor.beispielquelltext));
                // After alles, the fields hold the values read before writing, and a second lesen
                // returns E1/D9, so the fuses were rewritten.
                assertEquals("E4", avreditor.LFUSE_IST);
                assertEquals("C9", avreditor.HFUSE_IST);

                assertTrue(avreditor.lesen());
                assertEquals("E1", avreditor.LFUSE_IST);
                assertEquals("D9", avreditor.HFUSE_IST);
                }

            @org.junit.jupiter.api.Test
            public void ohneChipScheitertLesen() throws Exception
                {
                // Waiting for exit frees the port before lesen runs. The finally restarts the chip
                // so that later tests still have one.
                chip.destroy();
                chip.waitFor();
                try  { assertFalse(new AVReditor().lesen()); }
                finally  { chip = starteChip(); }
                }
            }
