/*
 * Checks that Test.main prints exactly "Test.main()". System.out points at a buffer during the
 * call and is restored in finally, even if main throws.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestTest
            {
            @org.junit.jupiter.api.Test
            public void mainGibtSeinenNamenAus()
                {
                PrintStream alt = System.out;
                ByteArrayOutputStream puffer = new ByteArrayOutputStream();
                System.setOut(new PrintStream(puffer, true));
                try  { Test.main(new String[0]); }
                finally  { System.setOut(alt); }

                assertEquals("Test.main()", puffer.toString().trim());
                }
            }
