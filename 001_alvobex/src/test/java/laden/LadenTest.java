/*
 * Checks Laden.laden on files in a JUnit temporary directory. An existing file's content comes
 * back unchanged, newlines included, and a path to a missing file yields null.
 */
package laden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LadenTest {
	@TempDir
	Path ordner;

	@Test
	public void liefertDenGanzenText() throws Exception {
		Path datei = ordner.resolve("avrprg.c");
		Files.writeString(datei, "int main(void)\n{\n}\n");

		assertEquals("int main(void)\n{\n}\n", Laden.laden(datei.toString()));
	}

	@Test
	public void fehlendeDateiGibtNull() {
		assertNull(Laden.laden(ordner.resolve("fehlt.c").toString()));
	}
}
