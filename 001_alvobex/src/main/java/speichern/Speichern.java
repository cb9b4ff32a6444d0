/*
 * Writes the given text to ./avrprg.c in the working directory, replacing earlier content, and
 * returns that text, or null after printing the I/O error message.
 */
package speichern;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Diese Klasse speichert einen String in eine Datei.
 */
public class Speichern {
	public static String speichern(String sourcecode) {
		String speicherort = "./avrprg.c";

		try {
			File f = new File(speicherort);
			FileWriter fw = new FileWriter(f);
			PrintWriter pw = new PrintWriter(fw);

			pw.print(sourcecode);
			// Closing flushes the buffered text through the FileWriter to the file.
			pw.close();
			return sourcecode;
		} catch(IOException e) {
			System.out.println(e.getMessage());
			return null;
		}
	}
}
