package prirolio;

import java.io.InputStream;

public class Prirolio 
                {
                /**
                 * Runs the command split at whitespace and returns its standard output; any
                 * exception gives null.
                 */
                public static String befehl(String str)
                   {
                   try {
                       Process process = Runtime.getRuntime().exec(str);
                       InputStream in = process.getInputStream();
                       StringBuffer sb = new StringBuffer();
                       int c;
                       // Each byte becomes one char; reading ends when the process closes its
                       // output, and standard error is never read.
                       while((c=in.read()) != -1)
                          sb.append((char)c);
                       in.close();
                       return sb.toString();
                       }
                   catch(Exception e) { return null; }
                   }
                }
