package prirolio;

import java.io.InputStream;

public class Prirolio 
                {
                /**
                 * Runs the command split at whitespace and returns its standard output; standard
                 * error is discarded, and any exception gives null.
                 */
                public static String befehl(String str)
                   {
                   try {
                       Process process = new ProcessBuilder(str.trim().split("\\s+"))
                                         .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                       InputStream in = process.getInputStream();
                       StringBuffer sb = new StringBuffer();
                       int c;
                       // Each byte becomes one char; reading ends when the process closes its
                       // output.
                       while((c=in.read()) != -1)
                          sb.append((char)c);
                       in.close();
                       return sb.toString();
                       }
                   catch(Exception e) { return null; }
                   }
                }
