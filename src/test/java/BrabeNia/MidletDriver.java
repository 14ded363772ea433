package BrabeNia;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in this JVM (one emulator per JVM, so one boot per test class) and
 * works its screens as a user does: commands by label, text fields, choices, and the texts shown.
 */
public class MidletDriver {

    public static final String MAIN_MENU = "BrabeNia 4.0 - Imperial";

    static BrabeNia_2 midlet;

    /** The text of the alert shown at start, before the main menu. */
    static String splash;

    /** Starts the program and waits for the main menu behind the splash. */
    public static BrabeNia_2 boot() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BrabeNia.BrabeNia_2"});
            long end = System.currentTimeMillis() + 20000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof BrabeNia_2)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("MIDlet did not start");
                }
                Thread.sleep(50);
            }
            midlet = (BrabeNia_2) MIDletBridge.getCurrentMIDlet();
            splash = waitForAlert(MAIN_MENU).getString();
        }
        waitForForm(MAIN_MENU);
        return midlet;
    }

    /** The running program's UserInterface. */
    public static UserInterface ui() throws Exception {
        java.lang.reflect.Field f = BrabeNia_2.class.getDeclaredField("ui");
        f.setAccessible(true);
        return (UserInterface) f.get(midlet);
    }

    /** The screen on show; null once the program has ended. */
    public static Displayable current() {
        try {
            return Display.getDisplay(midlet).getCurrent();
        } catch (NullPointerException ended) {
            return null;
        }
    }

    /** Waits until a screen with this title shows (an alert or a form). */
    public static Displayable waitFor(String title) throws Exception {
        return waitFor(title, Displayable.class);
    }

    public static Form waitForForm(String title) throws Exception {
        return (Form) waitFor(title, Form.class);
    }

    public static Alert waitForAlert(String title) throws Exception {
        return (Alert) waitFor(title, Alert.class);
    }

    static Displayable waitFor(String title, Class type) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Displayable d = current();
            if (d != null && type.isInstance(d) && title.equals(d.getTitle())) {
                return d;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no screen '" + title + "', showing '" + (d == null ? null : d.getTitle()) + "'");
            }
            Thread.sleep(20);
        }
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                waitForChange(d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on '" + d.getTitle() + "'");
    }

    /** Closes the alert on show, as its Done key does. */
    public static void dismiss() throws Exception {
        Alert a = (Alert) current();
        ((CommandListener) call(a, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, a);
        waitForChange(a);
    }

    /** Waits a little for the screen to leave d, since Display.setCurrent is asynchronous. */
    static void waitForChange(Displayable d) throws Exception {
        for (int i = 0; i < 100 && current() == d; i++) {
            Thread.sleep(20);
        }
    }

    /** The n-th item (0 first) of this type with this label on the current form. */
    public static Item item(String label, int n, Class type) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            boolean named = label == null ? it.getLabel() == null : label.equals(it.getLabel());
            if (named && type.isInstance(it) && n-- == 0) {
                return it;
            }
        }
        throw new AssertionError("no item '" + label + "' on '" + f.getTitle() + "'");
    }

    public static TextField field(String label, int n) {
        return (TextField) item(label, n, TextField.class);
    }

    public static void set(String label, int n, String value) {
        field(label, n).setString(value);
    }

    public static void set(String label, String value) {
        set(label, 0, value);
    }

    public static ChoiceGroup choice(String label, int n) {
        return (ChoiceGroup) item(label, n, ChoiceGroup.class);
    }

    public static void select(String label, int n, String option) {
        ChoiceGroup c = choice(label, n);
        for (int i = 0; i < c.size(); i++) {
            if (option.equals(c.getString(i))) {
                c.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no option '" + option + "' in '" + label + "'");
    }

    /** The text of the current screen: an alert's message, or every StringItem of a form. */
    public static String text() {
        Displayable d = current();
        if (d instanceof Alert) {
            return ((Alert) d).getString();
        }
        StringBuffer b = new StringBuffer();
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                StringItem s = (StringItem) f.get(i);
                b.append(s.getLabel()).append(s.getText()).append('\n');
            }
        }
        return b.toString();
    }

    /** Fails unless the current screen's text holds this part. */
    public static void assertShows(String part) {
        String shown = text();
        if (shown.indexOf(part) < 0) {
            throw new AssertionError("'" + part + "' not in:\n" + shown);
        }
    }

    static Object call(Object o, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
