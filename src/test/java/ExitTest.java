import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5 in a JVM of its own, since the MIDlet it destroys cannot start again. */
public class ExitTest {
    GameScreen gs;

    @Test
    public void exitFromTheGameAsksThenDestroysTheMidlet() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Game.unitMenu(26);
        assertEquals(31, gs.screenState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, gs.screenState);
        Game.unitMenu(26);
        Game.press(Game.SOFT_LEFT);
        assertEquals(38, gs.screenState);
        runToEnd();
    }

    /** The loop of run() ends the MIDlet on state 38. */
    private void runToEnd() {
        gs.gameThread = Thread.currentThread();
        gs.nextTick = 0;
        gs.run();
        assertTrue(gs.running);
        assertNull(gs.gameThread);
    }
}
