/*
 * Holds the player's progress and settings as static fields and moves them to and from record 1 of
 * the "save" record store. resetProgress first sets every field to its default and then overwrites
 * the fields from that record if it exists, and commitProgress writes them back in the same order.
 * Resources are read from the jar root through openStream, and images are cached by path in the
 * single shared instance. wrapText splits text into lines by measuring them with a TextFont.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// the saved progress and settings, kept in the MIDlet's record store, and the jar's resources
public final class GameData {
  /**
   * The current level; commitProgress raises levelCount to at least this value before saving.
   */
  static int level;
  static int levelCount;
  static int coins;
  static int bonusCount;
  static boolean musicOn;
  static boolean sfxOn;
  static boolean hasSave;
  /**
   * Both the read and the write loops run slotCount times, so the record's length depends on this
   * count.
   */
  static int slotCount = 16;
  static int[] slots = new int[slotCount];
  /**
   * The one instance whose images table backs the static loadImage cache.
   */
  static GameData store = new GameData();
  private Hashtable images = new Hashtable();

  /**
   * With no record every field keeps its default; any exception, such as a record shorter than the
   * layout, is swallowed and leaves the fields read so far.
   */
  static void resetProgress() {
    level = 1;
    levelCount = 1;
    coins = 0;
    bonusCount = 0;
    musicOn = true;
    sfxOn = true;
    hasSave = false;
    for (int i = 0; i < slotCount; i++) {
      slots[i] = 0;
    }
    try {
      RecordStore rs = RecordStore.openRecordStore("save", true);
      if (rs.getNumRecords() > 0) {
        // The layout is four ints, three booleans, then slotCount ints: 4*4 + 3 + 16*4 = 83 bytes
        // with 16 slots.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        level = in.readInt();
        levelCount = in.readInt();
        coins = in.readInt();
        bonusCount = in.readInt();
        musicOn = in.readBoolean();
        sfxOn = in.readBoolean();
        hasSave = in.readBoolean();
        for (int i = 0; i < slotCount; i++) {
          slots[i] = in.readInt();
        }
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * levelCount keeps the highest level saved so far, for example level 6 saved and then level 2
   * leaves levelCount 6 and level 2.
   */
  static void commitProgress() {
    if (levelCount < level) {
      levelCount = level;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(level);
      out.writeInt(levelCount);
      out.writeInt(coins);
      out.writeInt(bonusCount);
      out.writeBoolean(musicOn);
      out.writeBoolean(sfxOn);
      out.writeBoolean(hasSave);
      for (int i = 0; i < slotCount; i++) {
        out.writeInt(slots[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("save", true);
      // The first record added to a store gets id 1, so later saves replace that same record
      // through setRecord(1).
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  static InputStream openStream(String name) {
    // The leading "/" makes the name absolute, resolved from the jar root and not from the class's
    // package.
    return GameData.class.getResourceAsStream("/" + name);
  }

  static Image loadImage(String path) throws IOException {
    // The first call for a path creates the image, and later calls return the same instance until
    // unload removes it.
    Image image = (Image) store.images.get(path);
    if (image == null) {
      image = Image.createImage(path);
      store.images.put(path, image);
    }
    return image;
  }

  void unload(String path) {
    images.remove(path);
  }

  String readText(String name) throws IOException {
    InputStream in = openStream(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int b;
    // Reads one byte at a time until read returns -1, then decodes all the bytes as UTF-8.
    while ((b = in.read()) >= 0) {
      out.write(b);
    }
    in.close();
    return new String(out.toByteArray(), "UTF-8");
  }

  byte[] readBytes(String name, int count) throws IOException {
    return readBytes(name, 0, count);
  }

  byte[] readBytes(String name, int offset, int count) throws IOException {
    DataInputStream in = new DataInputStream(openStream(name));
    byte[] data = new byte[count];
    // Skips the first offset bytes; readFully then needs count more bytes or throws EOFException.
    in.skipBytes(offset);
    in.readFully(data);
    in.close();
    return data;
  }

  // splits a page into lines no wider than width: at spaces, and at '\r' or '\n' when breakLines
  static String[] wrapText(String text, TextFont font, int width, boolean breakLines) {
    // Words collect in the current line while the line fits in width; a line that would overflow
    // is emitted and the word starts a new line.
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    int length = text.length();
    // Runs one step past the end, where c stays a space, so the last word is flushed like any
    // other.
    for (int i = 0; i <= length; i++) {
      char c = ' ';
      if (i < length) {
        c = text.charAt(i);
      }
      boolean newLine = c == '\r' || c == '\n';
      // For "\r\n" the '\r' already ended the word, so the '\n' only moves start past itself and
      // the pair counts as one break.
      if (c == '\n' && i > 0 && text.charAt(i - 1) == '\r') {
        start = i + 1;
        continue;
      }
      // Any other character just extends the current word.
      if (c != ' ' && !newLine && i < length) {
        continue;
      }
      // The word runs from after the last separator to here, and it is empty when two separators
      // are adjacent.
      String word = text.substring(start, i);
      start = i + 1;
      String joined = word;
      if (line.length() > 0) {
        joined = line + ' ' + word;
      }
      // With width equal to the width of "aaa bbb", "aaa" joined with "bbb" fits, but "ccc" does
      // not, so "aaa bbb" is emitted and "ccc" starts the next line.
      if (font.width(joined) <= width) {
        line = joined;
      } else {
        if (line.length() > 0) {
          lines.addElement(line);
        }
        // a word wider than the line is cut where it fills it
        while (word.length() > 1 && font.width(word) > width) {
          // Searches down from length-1 for the longest prefix that fits, but keeps at least one
          // character so the loop always makes progress.
          int cut = word.length() - 1;
          while (cut > 1 && font.width(word.substring(0, cut)) > width) {
            cut--;
          }
          lines.addElement(word.substring(0, cut));
          word = word.substring(cut);
        }
        line = word;
      }
      // With breakLines false, '\r' and '\n' only end a word and act as spaces; the end of the
      // text always emits a non-empty line.
      if ((newLine && breakLines) || (i == length && line.length() > 0)) {
        lines.addElement(line);
        line = "";
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
