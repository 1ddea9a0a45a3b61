/*
 * Opens the more-games screens from the menu and checks the stored progress record, page stepping,
 * the best-seller list and the link handed out on exit. A listener on the emulator's message class
 * saves the text it shows in the static request, which the end of the test polls for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** "More games": the JAD's links, pages, lists, and the link handed to the phone. */
public class PromoTest {
    /**
     * Written by the listener on the emulator's message thread and polled at the end of the test.
     */
    static String request;

    @Test
    public void moreGamesPagesListsAndLink() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request = text;
            }
        });
        // Reuses MenuTest's @Before steps, because a plain instance does not run JUnit's setup
        // method.
        new MenuTest().toMenu();
        MenuTest.choose(1);
        assertEquals(31, GameScreen.state);
        // Seen is stored at once with the other progress: lives, difficulty, unlocked, last level, seen.
        RecordStore store = RecordStore.openRecordStore("r", false);
        // Reads the first record of store "r" and checks only its fields at index 2 and 4.
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(5, record.length);
        assertEquals(1, record[2]);
        assertEquals(1, record[4]);
        Host.frames(1);
        assertEquals(0, GameScreen.promoPage);
        // Page 1's link is "del": the right arrow steps over it, and the left arrow back.
        Host.press(MenuTest.RIGHT);
        assertEquals(2, GameScreen.promoPage);
        Host.press(MenuTest.LEFT);
        assertEquals(0, GameScreen.promoPage);
        Host.press(MenuTest.RIGHT);
        Host.press(MenuTest.RIGHT);
        assertEquals(3, GameScreen.promoPage);
        // Best sellers: entry 2 is "no" and not listed, so three rows, wrapping.
        Host.press(MenuTest.UP);
        // From row 0, UP wraps to row 2: the entry that is not listed leaves three rows.
        assertEquals(2, GameScreen.bestSellerSelection);
        Host.press(MenuTest.DOWN);
        assertEquals(0, GameScreen.bestSellerSelection);
        Host.press(MenuTest.DOWN);
        // Two DOWNs go around the three rows to row 1, for which bestSellerUrl is 5.
        assertEquals(5, GameScreen.bestSellerUrl);
        // Select asks first; no keeps the game, yes hands the link on and closes.
        Host.press(MenuTest.FIRE);
        assertEquals("http://localhost:8080/best/3", GameScreen.pendingUrl);
        Host.press(MenuTest.SOFT_RIGHT);
        assertNull(GameScreen.pendingUrl);
        Host.press(MenuTest.FIRE);
        Host.press(MenuTest.SOFT_LEFT);
        assertTrue(GameScreen.exitRequested);
        // Waits at most 50 sleeps of 20 ms for the listener, since the link is handed on after the
        // exit request.
        for (int i = 0; i < 50 && request == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(request.endsWith("http://localhost:8080/best/3"));
    }
}
