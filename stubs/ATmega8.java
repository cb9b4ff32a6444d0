// Stand-in fuer ein ATmega8 hinter einem STK500-v1-Programmer (kein AVR-Board auf diesem Rechner).
// Start: java stubs/ATmega8.java PORT, dann avrdude -c stk500v1 -p m8 -P net:127.0.0.1:PORT
// Der Zustand (Signatur, Fuses, 8 KiB Flash) bleibt im Speicher, solange das Programm laeuft.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ATmega8 {

  private static final int INSYNC = 0x14, OK = 0x10, NOSYNC = 0x15, EOP = 0x20;

  private static byte[] signatur = { 0x1E, (byte) 0x93, 0x07 };
  private static int lfuse = 0xE1, hfuse = 0xD9;
  private static byte[] flash = new byte[8192];
  private static int adresse = 0; // Byte-Adresse im Flash

  public static void main(String[] args) throws IOException {
    Arrays.fill(flash, (byte) 0xFF);
    int port = Integer.parseInt(args[0]);
    ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
    System.out.println("ATmega8 an 127.0.0.1:" + port);
    while (true) {
      try (Socket verbindung = server.accept()) {
        bedienen(new DataInputStream(verbindung.getInputStream()), verbindung.getOutputStream());
      }
      catch (IOException e) {
      }
    }
  }

  private static void bedienen(DataInputStream ein, OutputStream aus) throws IOException {
    while (true) {
      int befehl = ein.read();
      if (befehl < 0)
        return;
      byte[] daten = new byte[0];
      switch (befehl) {
        case 0x30: // GET_SYNC
        case 0x50: // ENTER_PROGMODE
        case 0x51: // LEAVE_PROGMODE
          break;
        case 0x41: // GET_PARAMETER
          daten = new byte[] { (byte) parameter(ein.read()) };
          break;
        case 0x42: // SET_DEVICE
          ein.skipNBytes(20);
          break;
        case 0x45: // SET_DEVICE_EXT, die Laenge zaehlt das abschliessende 0x20 mit
          ein.skipNBytes(ein.read() - 1);
          break;
        case 0x55: // LOAD_ADDRESS, Wortadresse
          adresse = 2 * (ein.read() | ein.read() << 8);
          break;
        case 0x64: { // PROG_PAGE
          int laenge = ein.read() << 8 | ein.read();
          ein.read();
          ein.readFully(flash, adresse, laenge);
          break;
        }
        case 0x74: { // READ_PAGE
          int laenge = ein.read() << 8 | ein.read();
          ein.read();
          daten = Arrays.copyOfRange(flash, adresse, adresse + laenge);
          break;
        }
        case 0x56: { // UNIVERSAL: vier ISP-Bytes
          byte[] isp = new byte[4];
          ein.readFully(isp);
          daten = new byte[] { (byte) isp(isp[0] & 0xFF, isp[1] & 0xFF, isp[2] & 0xFF, isp[3] & 0xFF) };
          break;
        }
        default:
          while (befehl != EOP && befehl >= 0)
            befehl = ein.read();
          aus.write(NOSYNC);
          aus.flush();
          continue;
      }
      if (ein.read() != EOP) {
        aus.write(NOSYNC);
        aus.flush();
        continue;
      }
      aus.write(INSYNC);
      aus.write(daten);
      aus.write(OK);
      aus.flush();
    }
  }

  private static int parameter(int nummer) {
    switch (nummer) {
      case 0x80: return 2;  // Hardware-Version
      case 0x81: return 1;  // Software Major
      case 0x82: return 18; // Software Minor
      default: return 0;
    }
  }

  // ISP-Befehle des m8 aus avrdude.conf
  private static int isp(int a, int b, int c, int d) {
    if (a == 0x30)
      return signatur[c % 3] & 0xFF;
    if (a == 0x50 && b == 0x00)
      return lfuse;
    if (a == 0x58 && b == 0x08)
      return hfuse;
    if (a == 0xAC && b == 0xA0)
      lfuse = d;
    if (a == 0xAC && b == 0xA8)
      hfuse = d;
    if (a == 0xAC && b == 0x80)
      Arrays.fill(flash, (byte) 0xFF);
    return 0;
  }
}
