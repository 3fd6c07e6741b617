/*
 * With the given JAD property replaced by 0, the extras list shows extrasIds instead of
 * communityExtrasIds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CommunityOffTest
{
    @Test
    public void extrasHaveNoCommunityEntryWhenTheJadSaysNo() throws Exception
    {
        Game.start("Midlet-Cascada-REFER", "0");
        Game.toMainMenu();
        Game.choose(34);
        Game.waitFor(4, 40);
        assertArrayEquals(CrankCanvas.extrasIds, CrankCanvas.listItems);
    }
}
