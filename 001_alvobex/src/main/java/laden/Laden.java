package laden;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Diese Klasse nimmt eine Datei von der Festplatte und speichert den Inhalt
 * in einen String, der dann zurückgegeben wird.
 */
public class Laden {
	/**
	 * Returns the whole file as text in the platform default charset, or null if it is missing or
	 * cannot be read.
	 */
	public static String laden(String speicherort) {
		StringBuffer text = new StringBuffer();
		File f;
		if (!new File(speicherort).exists()) {
			return null;
		}

		try{
			f = new File(speicherort);

			FileReader fr = new FileReader(f);
			BufferedReader bf = new BufferedReader(fr);

			int zeile = bf.read();

			while(zeile != -1){
				text.append((char)zeile);

				zeile = bf.read();
			}

			fr.close();
			return text.toString();
		} catch(IOException e){
			return null;
		}
	}
}
