import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS shop with the billing answering paid, set by this test only: the full story opens the map's shop key,
 *  what is bought holds across a save and a restart, and bought gold reaches the save. */
public class ShopPaidTest extends GameHarness {
    /**
     * Runs even when the test fails, so no other test sees the billing paid.
     */
    @After public void unpaid() {
        Connection.paid = false;
    }

    static void paidBuy() {
        // Paid only around the purchase itself, so every other step runs unpaid.
        Connection.paid = true;
        ShopTest.buy();
        Connection.paid = false;
        assertEquals("购买成功！", ShopTest.shop("note"));
        // Closes the success note.
        press('5');
    }

    @Test public void paidUnlocksHoldAcrossSaveAndRestart() throws Exception {
        newGame();
        ShopTest.storyGate();
        paidBuy();
        assertTrue(view.shopMenu.isUnlocked(10));
        press(RSOFT);
        waitFor(() -> shows("山路畅通"), 5000); // the story goes on
        press('5');
        frames(5);
        press(RSOFT); // the map's shop key, open once the full story is bought
        assertEquals(120, view.phase);
        // Two downs put the cursor on the third entry, item 3.
        assertArrayEquals(new byte[] {0, 2, 3, 10}, ShopMenu.itemGroups[(Integer) ShopTest.shop("group")]);
        press(DOWN);
        press(DOWN);
        paidBuy(); // 九键御剑
        press(RSOFT);
        assertEquals(-10, view.phase);
        map().counterValue = view.applyCounter(map().counterValue, 0, 1); // the story's flying-sword flag (script op 63)
        screenshot("shop-map-key-hint.png");
        press('9');
        frames(10);
        assertEquals("flying", 3, map().layer);
        press('9');
        frames(10);
        assertEquals(0, map().layer);
        // Saved before the gold purchase. The 10000 gold after the restart shows the purchase
        // writes it to the save itself.
        view.restartMap(); // the system menu's save
        press(RSOFT);
        paidBuy(); // 金币一万, after the save
        assertEquals(10000, view.gold);
        press(RSOFT);

        restart();
        waitFor(() -> canvas.state == 9, 15000);
        press(RSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        press('5');
        waitFor(() -> canvas.titleSprite != null && canvas.titleSprite.isDone(), 5000);
        press('5'); // continue
        waitFor(() -> canvas.state == 30 && map() != null && map().currentMap == 34, 60000);
        frames(10);
        assertTrue(view.shopMenu.isUnlocked(10));
        assertTrue(view.shopMenu.isUnlocked(3));
        // Item 2 was never bought and must stay locked.
        assertFalse(view.shopMenu.isUnlocked(2));
        assertEquals("the bought gold is in the save", 10000, view.gold);
        press('9');
        frames(10);
        // The flying state is restored from the save.
        assertEquals("still flying after the restart", 3, map().layer);
        press('9');
        frames(10);
        press(RSOFT);
        assertEquals("the shop key still open", 120, view.phase);
        screenshot("shop-map-bought.png");
        press(RSOFT);
        assertEquals(-10, view.phase);
    }
}
