/*
 * Tests four separate parts of the persistence package. XmlGameReader must refuse a player logic
 * class that is no PlayLogic without constructing it. VersionedSerialiserStream must round-trip an
 * enum constant. MonitoredByteArrayInputStream must report progress on empty data.
 * AbstractGamePersistenceManager.persistGame must turn a failing output stream into an
 * IOException. Each test builds its input in memory. The static counter of NotAPlayLogic and the
 * static serialiser registration outlive a single test.
 */
package net.dalrovia.game.millebornes.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.YesNoLater;

import org.junit.Test;
import org.xml.sax.SAXException;

/** Reading and writing games: the save format, the XML game reader and the persistence manager. */
public class PersistenceTest {

    /** A class that counts its instances, named where a game file expects a PlayLogic. */
    public static class NotAPlayLogic {
        /**
         * Never reset, so the refusal test only holds while no other code constructs this class
         * first.
         */
        static int s_made;

        public NotAPlayLogic() {
            s_made++;
        }
    }

    @Test
    public void aLogicThatIsNoPlayLogicIsRefusedUnmade() throws Exception {
        // The logic attribute gives this class's binary name, so the reader can load it, but the
        // class implements no PlayLogic.
        String xml = "<game><player number='0' logic='" + NotAPlayLogic.class.getName() + "'/></game>";
        try {
            XmlGameReader.createGameFromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            fail("a logic that is no PlayLogic was taken");
        } catch (SAXException e) {
            // The refusal must come as a SAXException, and the counter still at 0 shows no
            // instance was made.
            assertEquals(0, NotAPlayLogic.s_made);
        }
    }

    /** An enum class without a SERIALISER_VERSION field is written as version 0 and read back. */
    @Test
    public void anUnversionedEnumReadsBack() throws Exception {
        // Registers the enum under the short name "yn" before writing; the registration is a
        // static call and stays in place for the rest of the run.
        AbstractSerialiserStream.registerSerialisable(YesNoLater.class, "yn");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        VersionedSerialiserStream out = new VersionedSerialiserStream(bytes);
        out.write(YesNoLater.NO);
        out.close();
        // assertSame, because reading back must yield the constant itself and not an equal copy.
        assertSame(YesNoLater.NO, new VersionedSerialiserStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    @Test
    public void emptyDataReadsToItsEnd() throws Exception {
        // Starts at -1, so the assert shows the listener was really called; the one-element array
        // lets the anonymous listener write to it.
        final int[] progress = { -1 };
        InputStream empty = new MonitoredByteArrayInputStream(new GamePersistenceManager.Listener() {
            public void progress(int percent) {
                progress[0] = percent;
            }
        }, new byte[0]);
        // The first read of empty data returns -1 for end of stream, and that read must still
        // report 100 percent.
        assertEquals(-1, empty.read(new byte[8], 0, 8));
        assertEquals(100, progress[0]);
    }

    @Test
    public void aFailedWriteIsNoSave() {
        AbstractGamePersistenceManager manager = new AbstractGamePersistenceManager() {
            protected OutputStream getOutputStream(Object location) {
                // Each single-byte write throws; OutputStream's array writes go through
                // write(int), so they throw too.
                return new OutputStream() {
                    public void write(int b) throws IOException {
                        throw new IOException("disk full");
                    }
                };
            }

            protected InputStream getInputStream(Object location) {
                return null;
            }

            // The location returned here is the name that the expected error message has to
            // contain.
            protected Object choosePersistenceLocation(boolean read) {
                return "saved.game";
            }

            public Object getLocationFromName(String locationName) {
                return locationName;
            }
        };
        try {
            manager.persistGame(Game.getNewGame());
            fail("a failed write was reported as saved");
        } catch (IOException e) {
            assertEquals("Unable to write game to saved.game", e.getMessage());
        }
    }
}
