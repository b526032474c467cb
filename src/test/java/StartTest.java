import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;

/** First start: the logo, the question "是否开始音乐?" (yes), the loading bar, the title menu. */
public class StartTest extends GameHarness {
    @Test public void logoMusicQuestionLoadingTitle() {
        waitFor(() -> canvas.state == 0 && canvas.animFrame > 0, 5000);
        screenshot("start-logo.png");
        waitFor(() -> canvas.state == 9, 10000);
        assertTrue(shows("是否开始音乐?"));
        screenshot("start-music.png");
        Set<Integer> seen = ConcurrentHashMap.newKeySet(); // loading (state 10) may be brief: sample every state until the title
        Thread sampler = new Thread(() -> { for (long end = System.currentTimeMillis() + 30000; canvas.state != 60 && System.currentTimeMillis() < end; ) seen.add(canvas.state); });
        sampler.start();
        press(LSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        assertTrue("loading bar shown", seen.contains(10));
        assertEquals(8, view.menuLabels.length);
        assertEquals("More Games", view.menuLabels[6]); // the JAD's GameCenterName
        screenshot("start-title.png");
    }
}
