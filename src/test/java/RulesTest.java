/*
 * Checks the rules the menus rest on without starting the game: how wrapText breaks lines, the
 * byte order of bytesToInt, how the packed logo in "lz" is read, and how the progress is saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

// The rules the menus rest on: text wrapping, the packed logo, the saved progress.
public class RulesTest {
  TextFont font;

  @Before
  public void setUp() throws Exception {
    JobsTest.startEmulator();
    font = TextFont.create();
  }

  @Test
  public void wrapTextBreaksAtSpacesNewLinesAndLongWords() {
    // The width fits "aaa bbb" exactly, so "ccc" moves to the next line, the '\r' and '\n' end
    // lines, and the long word is cut into pieces that fit.
    int width = font.width("aaa bbb");
    String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
    String[] lines = GameData.wrapText("Title\raaa bbb ccc\nd " + word, font, width, true);
    assertEquals("Title", lines[0]);
    assertEquals("aaa bbb", lines[1]);
    assertEquals("ccc", lines[2]);
    assertEquals("d", lines[3]);
    StringBuffer rest = new StringBuffer();
    for (int i = 4; i < lines.length; i++) {
      assertTrue(font.width(lines[i]) <= width);
      rest.append(lines[i]);
    }
    assertTrue(lines.length > 5);
    assertEquals(word, rest.toString());
    // Without breakLines the '\n' acts as a space, and "\r\n" gives one break and not two.
    assertEquals(1, GameData.wrapText("aaa\nbbb", font, 1000, false).length);
    assertEquals(2, GameData.wrapText("aaa\r\nbbb", font, 1000, true).length);
  }

  @Test
  public void bytesToIntReadsUnsignedBigEndian() {
    assertEquals(0x1234, MainCanvas.bytesToInt((byte) 0x12, (byte) 0x34));
    assertEquals(0xFF80, MainCanvas.bytesToInt((byte) 0xFF, (byte) 0x80));
  }

  @Test
  public void packedLogoReadsAsRunMenuReadsIt() throws Exception {
    // The first two header bytes give an offset and the third a length; the image starts three
    // bytes into the data read there.
    byte[] header = GameData.store.readBytes("lz", 3);
    byte[] data = GameData.store.readBytes("lz", 3 + MainCanvas.bytesToInt(header[0], header[1]), header[2] - 3);
    Image logo = Image.createImage(data, 3, data.length - 3);
    assertTrue(logo.getWidth() > 0);
  }

  @Test
  public void progressRoundTripsAndOpensTheSavedLevel() throws Exception {
    try {
      RecordStore.deleteRecordStore("save");
    } catch (Exception ex) {
    }
    // With no record, resetProgress gives defaults whatever level held; saving level 6 and then
    // level 2 leaves levelCount 6.
    GameData.level = 9;
    GameData.resetProgress();
    assertEquals(1, GameData.level);
    assertEquals(1, GameData.levelCount);
    GameData.level = 6;
    GameData.coins = 12;
    GameData.slots[15] = 3;
    GameData.commitProgress();
    GameData.level = 2;
    GameData.commitProgress();
    GameData.resetProgress();
    assertEquals(2, GameData.level);
    assertEquals(6, GameData.levelCount);
    assertEquals(12, GameData.coins);
    assertEquals(3, GameData.slots[15]);
  }
}
