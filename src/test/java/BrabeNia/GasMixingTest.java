package BrabeNia;

import static BrabeNia.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import org.junit.BeforeClass;
import org.junit.Test;

/** VdW Gas Mixing and VdW Mix Topping, through the program and on the engine. */
public class GasMixingTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Opens a tool of the Mix Tools menu from wherever the last test left the program. */
    private static void openTool(String tool) throws Exception {
        if (current() instanceof Alert) {
            dismiss();
            while (current() instanceof Alert) {
                Thread.sleep(20);
            }
        }
        if (!"Gas Mixing Tools".equals(current().getTitle())) {
            if (!MAIN_MENU.equals(current().getTitle())) {
                press("Back");
            } else {
                press("Mix Tools");
            }
        }
        waitForForm("Gas Mixing Tools");
        press(tool);
        waitForForm(tool);
    }

    private static void fill(String o2, String he, String psi, int n) {
        set("O2(%)", n, o2);
        set("He(%)", n, he);
        set("Pressure(psi)", n, psi);
    }

    /** The engine run directly on the program's UserInterface with a blend's inputs. */
    private static GasMixing run(String mode, long o2s, long hes, long ps, long o2e, long hee, long pe, boolean o2First)
            throws Exception {
        UserInterface ui = ui();
        ui.computationError = null;
        ui.mixO2Start = o2s;
        ui.mixHeStart = hes;
        ui.mixPStart = ps;
        ui.mixO2End = o2e;
        ui.mixHeEnd = hee;
        ui.mixO2Top = o2e;
        ui.mixHeTop = hee;
        ui.mixPEnd = pe;
        ui.mixO2First = o2First;
        ui.mixT = 68;
        ui.mixV = 24;
        GasMixing g = new GasMixing(midlet, ui, mode);
        g.run();
        assertTrue(g.calculationReady);
        return g;
    }

    @Test
    public void mixJobEmptyAndPartlyFilledInBothOrders() throws Exception {
        openTool("VdW Gas Mixing");
        fill("21", "0", "0", 0);
        fill("21", "35", "3000", 1);
        choice("Fill Order", 0).setSelectedIndex(0, false);
        press("Calculate");
        waitForAlert("Gas Mixing");
        assertEquals("Fill He to: 1013psi\nFill O2 to: 1292psi\nFill Air to: 3000psi\n", text());

        openTool("VdW Gas Mixing");
        fill("21", "0", "500", 0);
        select("Fill Order", 0, "O2 First");
        press("Calculate");
        waitForAlert("Gas Mixing");
        assertEquals("Fill O2 to: 735psi\nFill He to: 1864psi\nFill Air to: 3000psi\n", text());
    }

    @Test
    public void toppingJob() throws Exception {
        openTool("VdW Mix Topping");
        fill("21", "35", "1000", 0);
        fill("21", "0", "3000", 1);
        press("Calculate");
        waitForAlert("Mix Topping");
        assertEquals("O2: 21%\nHe: 12%\n", text());
    }

    @Test
    public void impossibleBlendJobGivesError() throws Exception {
        openTool("VdW Gas Mixing");
        fill("21", "35", "2000", 0);
        fill("21", "20", "3000", 1);
        press("Calculate");
        waitForAlert("ERROR");
        assertEquals("Too much He in the old mix!", text());
        dismiss();
        waitForForm("VdW Gas Mixing");
    }

    /**
     * 21/35 at 3000 psi from an empty cylinder: the ideal gas law fills He to 35 % of the absolute
     * end pressure, 0.35 * 3014.7 = 1055 psi. The trimix at 3000 psi is less compressible than He
     * at 1000 psi (Z higher), so it holds fewer moles than ideal and less He is needed.
     */
    @Test
    public void realGasNeedsLessHeThanIdealForTrimix() throws Exception {
        long he = run("mix", 21, 0, 0, 21, 35, 3000, false).PMixData[0];
        assertTrue("He to " + he, he < 1045 && he > 950);
    }

    /** The first gas goes in alone; after both, the same moles give the same pressure. */
    @Test
    public void fillOrderChangesTheFirstFill() throws Exception {
        GasMixing heFirst = run("mix", 21, 0, 500, 21, 35, 3000, false);
        GasMixing o2First = run("mix", 21, 0, 500, 21, 35, 3000, true);
        assertTrue(heFirst.PMixData[0] < heFirst.PMixData[1]);
        assertTrue(o2First.PMixData[1] < o2First.PMixData[0]);
        assertEquals(heFirst.PMixData[1], o2First.PMixData[0]);
        assertEquals(3000, o2First.PMixData[2]);
    }

    /** An old mix denser than the topping gas (O2-rich, or topped with He) still tops up. */
    @Test
    public void toppingADenserOldMixReachesTheEndPressure() throws Exception {
        GasMixing withHe = run("top", 21, 0, 2500, 0, 99, 3000, false);
        assertNull(ui().computationError);
        assertEquals(19, withHe.PTopData[1]);
        assertTrue("He " + withHe.PTopData[0], withHe.PTopData[0] >= 10 && withHe.PTopData[0] <= 11);
        assertEquals(78, run("top", 80, 0, 3000, 21, 0, 3100, false).PTopData[1]);
        assertNull(ui().computationError);
    }

    /** What ui.computationError holds after a run. */
    private static String error(String mode, long o2s, long hes, long ps, long o2e, long hee, long pe) throws Exception {
        run(mode, o2s, hes, ps, o2e, hee, pe, false);
        return ui().computationError;
    }

    @Test
    public void blendsThatCantBeMadeAreRefused() throws Exception {
        assertNull(error("mix", 21, 0, 500, 21, 0, 3000));
        assertEquals("Too much N2 in the old mix!", error("mix", 21, 0, 2000, 21, 35, 3000));
        assertEquals("Too much O2 for this mix!", error("mix", 50, 0, 1000, 21, 35, 3000));
        assertEquals("Too much O2 for this mix!", error("mix", 21, 0, 0, 15, 0, 3000));
        assertEquals("Top-up can't reach this pressure!", error("top", 21, 0, 3000, 21, 0, 2000));
        ui().mixT = -200;
        new GasMixing(midlet, ui(), "mix").run();
        assertEquals("Temperature too low!", ui().computationError);
    }
}
