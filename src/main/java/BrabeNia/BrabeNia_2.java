package BrabeNia;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It reads the registration state, builds the UserInterface and starts its thread,
 * and holds the program's limits.
 */
public class BrabeNia_2 extends MIDlet {

    // Read in a UserInterface field initialiser while its JD is still null, so it is static.
    public static final int MAX_DECO_MIXES = 6;
    public static final int MAX_MIXES = 6;
    public static final int MAX_LEVELS = 5;
    public static final int MAX_CCR_DECO_SETTINGS = 3;
    public static final int MAX_DIVES = 5;
    public static final int MAX_DIVE_DEPTH = 600;
    // every level and every stop (at least 1 ft apart) of the deepest dive
    public static final int MAX_SEGMENTS = MAX_LEVELS + MAX_DIVE_DEPTH;
    public static final long MAX_ALTITUDE = 15000;
    public static final long MIN_GRADIENTFACTOR = 5;
    public static final long MAX_GRADIENTFACTOR = 100;
    public static final long MAX_PO2 = 2;

    // caps of the unregistered version, lifted by setRegisteredValues()
    public long MAX_O2 = 40;
    public long MAX_HE = 0;

    public boolean registered = false;
    public long registrationNumber;
    public long registrationKey;

    private UserInterface ui;

    public BrabeNia_2() {
        loadRegistration();
        if (registered) {
            setRegisteredValues();
        }
    }

    public void startApp() {
        if (ui == null) {
            ui = new UserInterface(Display.getDisplay(this), this);
            ui.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (ui != null) {
            ui.stopIt();
        }
    }

    public void endMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void setRegisteredValues() {
        MAX_O2 = 100;
        MAX_HE = 99;
    }

    /** Keeps the registered state with the registration number in the "Reg32a" record store. */
    public void registerProgram() {
        try {
            RecordStore.deleteRecordStore("Reg32a");
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("Reg32a", true);
            byte[] number = Long.toString(registrationNumber).getBytes();
            rs.addRecord(number, 0, number.length);
            rs.addRecord("1".getBytes(), 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the registration number and state. On the first start a number is drawn and stored
     * unregistered.
     */
    private void loadRegistration() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Reg32a", true);
            if (rs.getNumRecords() == 0) {
                registrationNumber = 1000 + (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff) % 9000;
                byte[] number = Long.toString(registrationNumber).getBytes();
                rs.addRecord(number, 0, number.length);
                rs.addRecord("0".getBytes(), 0, 1);
            } else {
                registrationNumber = Long.parseLong(new String(rs.getRecord(1)));
                registered = new String(rs.getRecord(2)).equals("1");
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        registrationKey = (registrationNumber * 7477 + 3181) % 99991;
    }
}
