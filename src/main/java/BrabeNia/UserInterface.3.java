package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings, gas list and dive log are persisted as RMS record stores holding one decimal string
 * per record. The public mix* fields hold the last mixing inputs, and a negative value means none
 * yet, so buildMixToolForm shows a default instead.
 */
public class UserInterface extends Thread implements CommandListener {
  private SettingsData sd;
  private GasData gd;
  private DiveData dd;
  private BrabeNia_2 JD;

  private Command exitCommand = new Command(startTextCommandExit, Command.ITEM, 1);
  private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
  private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);
  private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);
  private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);
  private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);
  private Command backMixCommand = new Command("Back", Command.ITEM, 1);

  private TextField mixO2EndText;
  private TextField mixHeEndText;
  private TextField mixPEndText;
  private TextField mixO2StartText;
  private TextField mixHeStartText;
  private TextField mixPStartText;
  private TextField mixTText;
  private TextField mixVText;
  private ChoiceGroup mixFillO2First;

  /**
   * Mixing inputs in whole units: O2 and He in percent, pressures in psi, temperature in degrees
   * Fahrenheit, volume in liters. A negative value means not yet entered.
   */
  public long mixO2End;
  public long mixHeEnd;
  public long mixPEnd;
  public long mixO2Start;
  public long mixHeStart;
  public long mixPStart;
  public long mixT;
  public long mixV;
  public boolean mixO2First;

  private RecordStore settingsStore;
  private RecordStore gasdataStore;
  private RecordStore divedataStore; 

  /**
   * Reads record IDs 1 to 22 in exactly the order saveSettingsData adds them, so the two methods
   * must change together. A missing store leaves sd untouched. A bad record stops reading there,
   * so fields before it are updated and fields after it keep their old values.
   */
  private void loadSettingsData() {
    // All three handles are cleared so the close at the end only touches a store opened here. If
    // opening fails, that close is called on null and the exception is swallowed.
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      settingsStore  = RecordStore.openRecordStore("Set32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    
    if (done) {
    try {
      /* step 2: get items of data */
       /* start view */
      String itemString = new String(settingsStore.getRecord(1));
      sd.startView = Integer.parseInt(itemString);
       /* number of levels */
      itemString = new String(settingsStore.getRecord(2));
      sd.Number_Levels = Integer.parseInt(itemString);
       /* brabenia trimix type */
      itemString = new String(settingsStore.getRecord(3));
      sd.BrabeNia_Type = Integer.parseInt(itemString);
       /* is deco stop to be shown? */
      itemString = new String(settingsStore.getRecord(4));
      sd.Stop_Times_Flag = Integer.parseInt(itemString);
       /* altitude of dive */
      itemString = new String(settingsStore.getRecord(5));
      sd.Altitude_of_Dive = Long.parseLong(itemString);
       /* RMV during dive */
      itemString = new String(settingsStore.getRecord(6));
      sd.RMV_During_Dive = MathFP.toFP(itemString);
       /* RMV during deco stop */
      itemString = new String(settingsStore.getRecord(7));
      sd.RMV_During_Deco = MathFP.toFP(itemString);
       /* rate of descent to max depth of square dive (feet/min) */
      itemString = new String(settingsStore.getRecord(8));
      sd.Rate_Initial_Descent = Long.parseLong(itemString);
       /* rate of descent during square dive (feet/min) */
      itemString = new String(settingsStore.getRecord(9));
      sd.Rate_During_Dive = Long.parseLong(itemString);
      // Rate_Descent and Rate_Ascent are not stored themselves. They are always reset from the
      // stored dive and deco rates on load.
      sd.Rate_Descent = sd.Rate_During_Dive;
       /* rate of ascent during decompression stops (feet/min) */
      itemString = new String(settingsStore.getRecord(10));
      sd.Rate_During_Deco = Long.parseLong(itemString);
      sd.Rate_Ascent = sd.Rate_During_Deco;
       /* rate of ascent from last deco stop (feet/min) */
      itemString = new String(settingsStore.getRecord(11));
      sd.Rate_Last_Deco_Stop = Long.parseLong(itemString);
       /* user defined step size between stops (feet) */
      itemString = new String(settingsStore.getRecord(12));
      sd.Deco_Stop_Step_Size = Long.parseLong(itemString); 
       /* depth of last stop */
      itemString = new String(settingsStore.getRecord(13));
      sd.Last_Deco_Stop_Depth = Long.parseLong(itemString);
       /* max po2 during dive */
      itemString = new String(settingsStore.getRecord(14));
      sd.Max_PO2_Dive = MathFP.toFP(itemString);
       /* max po2 during deco */
      itemString = new String(settingsStore.getRecord(15));
      sd.Max_PO2_Deco = MathFP.toFP(itemString);
       /* Buhlmann Gradient Factor1 */
      itemString = new String(settingsStore.getRecord(16));
      sd.Gradient_Factor_Lo = Long.parseLong(itemString);
       /* Buhlmann Gradient Factor2 */
      itemString = new String(settingsStore.getRecord(17));
      sd.Gradient_Factor_Hi = Long.parseLong(itemString);
       /* VPMB algorithm used ? */
      itemString = new String(settingsStore.getRecord(18));
      // Any text other than "1", including "0", reads as false.
      if (itemString.equals("1")) {
        sd.VPMBalgorithm = true;
      }
      else {
        sd.VPMBalgorithm = false;
      }
       /* is Critial Volume Algorithm to be used? */
      itemString = new String(settingsStore.getRecord(19));
      if (itemString.equals("1")) {
        sd.Critical_Volume_Algorithm = true;
      }
      else {
        sd.Critical_Volume_Algorithm = false;
      }
       /* Generic Conservativity Percentage */
      itemString = new String(settingsStore.getRecord(20));
      sd.Conservativity_Percent = Long.parseLong(itemString);
       /* Change Time */
      itemString = new String(settingsStore.getRecord(21));
      sd.Change_Time = Long.parseLong(itemString);
       /* Change Depth Size */
      itemString = new String(settingsStore.getRecord(22));
      sd.Change_Depth = Long.parseLong(itemString);
    }
    catch (Exception e) {
    }
    }
    try {
      settingsStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadSettingsData */

  /**
   * The old store is deleted first, so the new store's record IDs start again at 1. This keeps the
   * fixed IDs used by loadSettingsData valid. Appending to the old store would shift every ID.
   */
  private void saveSettingsData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      RecordStore.deleteRecordStore("Set32a");
    }
    catch (Exception e) {
    }

    /* step 2: open new data file */
    try {
      settingsStore = RecordStore.openRecordStore("Set32a", true);
    }
    catch (Exception e) {
    }

    /* step 3: store items of data */
    try {
       /* start view */        
      String itemString = Integer.toString(sd.startView);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* number of levels */
      itemString = Integer.toString(sd.Number_Levels);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* brabenia trimix type */
      itemString = Integer.toString(sd.BrabeNia_Type);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* is deco stop to be shown? */
      itemString = Integer.toString(sd.Stop_Times_Flag);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* altitude of dive */
      itemString = Long.toString(sd.Altitude_of_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* RMV during dive */
      itemString = MathFP.toString(sd.RMV_During_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* RMV during deco stop */
      itemString = MathFP.toString(sd.RMV_During_Deco);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of descent to max depth of square dive (feet/min) */
      itemString = Long.toString(sd.Rate_Initial_Descent);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of descent during square dive (feet/min) */
      itemString = Long.toString(sd.Rate_During_Dive);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of ascent during decompression stops (feet/min) */
      itemString = Long.toString(sd.Rate_During_Deco);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* rate of ascent from last deco stop (feet/min) */
      itemString = Long.toString(sd.Rate_Last_Deco_Stop);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* user defined step size between stops (feet) */
      itemString = Long.toString(sd.Deco_Stop_Step_Size);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* depth of last stop */
      itemString = Long.toString(sd.Last_Deco_Stop_Depth);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* max po2 during dive */
      itemString = MathFP.toString(sd.Max_PO2_Dive);
      // Keeps only the first four characters of the fixed-point text. A string shorter than four
      // characters throws here, which ends the save and leaves records 14 to 22 unwritten.
      itemString = itemString.substring(0, 4);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* max po2 (deco) */
      itemString = MathFP.toString(sd.Max_PO2_Deco);
      itemString = itemString.substring(0, 4);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Buhlmann Gradient Factor1 */
      itemString = Long.toString(sd.Gradient_Factor_Lo);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Buhlmann Gradient Factor2 */
      itemString = Long.toString(sd.Gradient_Factor_Hi);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* VPMB algorithm used ?  */
      if (sd.VPMBalgorithm) {
        itemString = "1";
      }
      else {
        itemString = "0";
      }
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* is Critial Volume Algorithm to be used? */
      if (sd.Critical_Volume_Algorithm) {
        itemString = "1";
      }
      else {
        itemString = "0";
      }
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Generic Conservativity Percentage */
      itemString = Long.toString(sd.Conservativity_Percent);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Change Time */
      itemString = Long.toString(sd.Change_Time);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
       /* Change Depth Size */
      itemString = Long.toString(sd.Change_Depth);
      settingsStore.addRecord(itemString.getBytes(), 0, itemString.length());
    }
    catch (Exception e) {
    }
    try {
      settingsStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* saveSettingsData */
  
  /**
   * Each gas takes five consecutive records: O2, He, N2, deco flag and name. For example, two
   * gases use IDs 1 to 10 and leave the 9999 marker at index 2. An empty store puts the marker at
   * index 0.
   */
  private void loadGasData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      gasdataStore  = RecordStore.openRecordStore("Gas32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    if (done) {
      try {
        /* step 2: get items of data */
        int i = 1;
        int c = 0;
        while (i <= gasdataStore.getNumRecords()) {
           /* O2% */
          String itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Oxygen[c] = Long.parseLong(itemString);
          i++;
           /* He% */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Helium[c] = Long.parseLong(itemString);
          i++;
           /* N2% */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Fraction_Nitrogen[c] = Long.parseLong(itemString);
          i++;
           /* Deco Gas Mix Flag */
          itemString = new String(gasdataStore.getRecord(i));
          gd.DecoMix_Flag[c] = Integer.parseInt(itemString);
          i++;
           /* Gas Mix Name */
          itemString = new String(gasdataStore.getRecord(i));
          gd.Mix_Name[c] = itemString;
          i++;
          c++;
        }
        // Gas arrays have no separate length, and saveGasData and other readers stop at this 9999
        // marker. The arrays need one slot beyond the last gas. The marker is written only if
        // every record was read without an exception.
        gd.Fraction_Oxygen[c] = 9999;             // special entry for end of list detection 
      }
      catch (Exception e) {
      }
    }
    try {
      gasdataStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadGasData */

  /**
   * Writes gases up to the 9999 marker in the five-record order loadGasData expects. Deleting
   * first makes the IDs restart at 1, so the grouping of five lines up again on load.
   */
  private void saveGasData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      RecordStore.deleteRecordStore("Gas32a");
    }
    catch (RecordStoreException e) {
    }

    /* step 2: open new data file */
    try {
      gasdataStore = RecordStore.openRecordStore("Gas32a", true);
    }
    catch (RecordStoreException e) {
    }

    /* step 3: store items of data */
    try {
      int c = 0;
      while (gd.Fraction_Oxygen[c] != 9999) {
         /* O2% */        
        String itemString = Long.toString(gd.Fraction_Oxygen[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* He% */
        itemString = Long.toString(gd.Fraction_Helium[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* N2% */
        itemString = Long.toString(gd.Fraction_Nitrogen[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* Deco Gas Mix Flag */
        itemString = Integer.toString(gd.DecoMix_Flag[c]);
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
         /* Gas Mix Name */
        itemString = gd.Mix_Name[c];
        gasdataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        c++;
      }
    }
    catch (RecordStoreException e) {
    }
    try {
      gasdataStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
    }
  } /* saveGasData */
  
  /**
   * Layout, in record order: the dive count N, then for each dive its point count and four records
   * per point, then for each dive its deco-settings count and three records per entry, the same
   * again for CCR settings, and finally N-1 surface intervals. For example, one dive with two
   * points gives "1","2", eight point records, then two counts and their entries, and no interval.
   */
  private void loadDiveData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    boolean done = true;
    /* step 1: open the data file */
    try {
      divedataStore = RecordStore.openRecordStore("Dive32a", false);
    }
    catch (Exception e) {
      done = false;
    }
    if (done) {
      try {
        /* step 2: get items of data */
        int i = 1;
        String itemString = new String(divedataStore.getRecord(i));
        int divelogs = Integer.parseInt(itemString);
        i++;
        int j;
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* Depth */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][0] = Long.parseLong(itemString);
            i++;
             /* Time */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][1] = Long.parseLong(itemString);
            i++;
             /* temperature */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][2] = Long.parseLong(itemString);
            i++;
             /* Tx */
            itemString = new String(divedataStore.getRecord(i));
            dd.Dive_Profile[d][j][3] = Long.parseLong(itemString);
            i++;
          }
          // A depth of 999 ends one dive's profile. This needs one row beyond the last point.
          dd.Dive_Profile[d][c][0] = 999;
        }
        // A depth of 9999 in the first point row ends the list of dives. saveDiveData counts dives
        // by scanning for this value, so Dive_Profile needs room for N+1 dives.
        dd.Dive_Profile[divelogs][0][0] = 9999;
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* tx */
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][0] = Long.parseLong(itemString);
            i++;
             /* depth and time */
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][1] = Long.parseLong(itemString);
            i++;
            itemString = new String(divedataStore.getRecord(i));
            dd.Deco_Settings[d][j][2] = Long.parseLong(itemString);
            i++;
          }
          // After the loop j equals c, so the 999 end marker goes just past the last entry, the
          // same way line 409 uses c.
          dd.Deco_Settings[d][j][0] = 999;
        }
        for (int d = 0; d < divelogs; d++) {
          itemString = new String(divedataStore.getRecord(i));
          int c = Integer.parseInt(itemString);
          i++;
          for (j = 0; j < c; j++) {
             /* tx */
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][0] = Long.parseLong(itemString);
            i++;
             /* depth and time */
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][1] = Long.parseLong(itemString);
            i++;
            itemString = new String(divedataStore.getRecord(i));
            dd.CCR_Deco_Settings[d][j][2] = Long.parseLong(itemString);
            i++;
          }
          dd.CCR_Deco_Settings[d][j][0] = 999;
        }
        // Only N-1 intervals exist, one between each pair of consecutive dives. Zero or one dive
        // stores none.
        for (int d = 0; d < divelogs - 1; d++) {
          itemString = new String(divedataStore.getRecord(i));
          dd.Surface_Interval[d] = Long.parseLong(itemString);
          i++;
        }
      }
      catch (Exception e) {
      }
    }
    try {
      divedataStore.closeRecordStore();
    }
    catch (Exception e) {
    }
  } /* loadDiveData */

  /**
   * Must write in the same order loadDiveData reads. Counts are derived from the 9999 and 999
   * markers rather than stored lengths, so every profile and settings row must end with 999, and
   * the dive list must end with 9999, before saving.
   */
  private void saveDiveData() {
    settingsStore = null;
    gasdataStore = null;
    divedataStore = null;
    /* step 1: delete old data file */
    try {
      RecordStore.deleteRecordStore("Dive32a");
    }
    catch (RecordStoreException e) {
    }

    /* step 2: open new data file */
    try {
      divedataStore = RecordStore.openRecordStore("Dive32a", true);
    }
    catch (RecordStoreException e) {
    }

    /* step 3: store items of data */
    try {
      int divelogs = 0;
      // Stops at the first dive whose first depth is 9999. The array must contain that marker or
      // the scan runs past its end.
      while (dd.Dive_Profile[divelogs][0][0] != 9999) {
        divelogs++;
      }
      String itemString = Integer.toString(divelogs);
      divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
      int j;
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.Dive_Profile[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* Depth */        
          itemString = Long.toString(dd.Dive_Profile[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Time */          
          itemString = Long.toString(dd.Dive_Profile[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* temperature */          
          itemString = Long.toString(dd.Dive_Profile[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* Tx */          
          itemString = Long.toString(dd.Dive_Profile[d][j][3]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.Deco_Settings[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* tx */                  
          itemString = Long.toString(dd.Deco_Settings[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* depth and time */                   
          itemString = Long.toString(dd.Deco_Settings[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
          itemString = Long.toString(dd.Deco_Settings[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      for (int d = 0; d < divelogs; d++) {
        int c = 0;
        while (dd.CCR_Deco_Settings[d][c][0] != 999) {
          c++;
        }
        itemString = Integer.toString(c);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        for (j = 0; j < c; j++) {
           /* tx */                  
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][0]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
           /* depth and time */                   
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][1]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
          itemString = Long.toString(dd.CCR_Deco_Settings[d][j][2]);
          divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
        }
      }
      for (int d = 0; d < divelogs - 1; d++) {          
        itemString = Long.toString(dd.Surface_Interval[d]);
        divedataStore.addRecord(itemString.getBytes(), 0, itemString.length());
      }
    }
    catch (RecordStoreException e) {
    }
    try {
      divedataStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
    }
  } /* saveDiveData */

  /**
   * The timeout is in milliseconds. Alert.FOREVER keeps the alert up until the user dismisses it.
   */
  private Alert buildAlert(String myText, String myTitle, AlertType alertType, int interval) {
    Alert thisAlert = new Alert(myText, myTitle, null, alertType);
    thisAlert.setTimeout(interval);
    return thisAlert;
  }
  
  /**
   * Every command on this form is routed to this object's commandAction.
   */
  public Form buildToolsForm() {
    GCeditFields();
    Form thisForm = new Form("Gas Mixing Tools");
    thisForm.append(new StringItem("", "Van der Waals gas mixing and topping tools. Best mix calculation."));
    
    thisForm.addCommand(exitToolCommand);
    thisForm.addCommand(bestmixToolCommand);
    thisForm.addCommand(mixToolCommand);
    thisForm.addCommand(toppingToolCommand);
    thisForm.addCommand(exitCommand);
    thisForm.setCommandListener(this);

    return thisForm;
  }

  /**
   * Each field shows the last entered value, or a default when the value is negative: 21% O2, 0%
   * He, 0 psi, 68 F and 24 liters. The TextField max sizes limit the input to 0 to 99 percent,
   * 4-digit pressures, 3-digit temperatures and 2-digit volumes. A stored value with more digits
   * than its field allows makes the TextField constructor throw.
   */
  public Form buildMixToolForm() {
    Form thisForm = new Form("VdW Gas Mixing");
    thisForm.append(new StringItem("Old Mix", null));
    if (mixO2Start < 0) {
      mixO2StartText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
    }
    else {
      mixO2StartText = new TextField("O2(%)", Long.toString(mixO2Start), 2, TextField.NUMERIC);
    }
    if (mixHeStart < 0) {
      mixHeStartText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
    }
    else {
      mixHeStartText = new TextField("He(%)", Long.toString(mixHeStart), 2, TextField.NUMERIC);
    }
    if (mixPStart < 0) {
      mixPStartText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
    }
    else {
      mixPStartText = new TextField("Pressure(psi)", Long.toString(mixPStart), 4, TextField.NUMERIC);
    }
    thisForm.append(mixO2StartText);
    thisForm.append(mixHeStartText);
    thisForm.append(mixPStartText);
    thisForm.append(new StringItem(" ", null));
    thisForm.append(new StringItem("Desired Mix", null));
    /* Text Fields for the end mix percentages and pressure */
    if (mixO2End < 0) {
      mixO2EndText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
    }
    else {
      mixO2EndText = new TextField("O2(%)", Long.toString(mixO2End), 2, TextField.NUMERIC);
    }
    if (mixHeEnd < 0) {
      mixHeEndText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
    }
    else {
      mixHeEndText = new TextField("He(%)", Long.toString(mixHeEnd), 2, TextField.NUMERIC);
    }
    if (mixPEnd < 0) {
      mixPEndText = new TextField("Pressure(psi)", "0", 4, TextField.NUMERIC);
    }
    else {
      mixPEndText = new TextField("Pressure(psi)", Long.toString(mixPEnd), 4, TextField.NUMERIC);
    }
    thisForm.append(mixO2EndText);
    thisForm.append(mixHeEndText);
    thisForm.append(mixPEndText);
    thisForm.append(new StringItem(" ", null));
    thisForm.append(new StringItem("Other Data", null));
    /* Fill by O2 first? */
    mixFillO2First = new ChoiceGroup("Fill Order", ChoiceGroup.MULTIPLE);
    mixFillO2First.append("O2 First", null);
    if (mixO2First) {
      mixFillO2First.setSelectedIndex(0, true);
    }
    else {
      mixFillO2First.setSelectedIndex(0, false);
    }
    thisForm.append(mixFillO2First);
    /* Current Temperature in Degrees Fahrenheit & cylinder volume in liter*/
    if (mixT < 0) {
      mixTText = new TextField("Temp("+'\u00B0'+"F)", "68", 3, TextField.NUMERIC);
    }
    else {
      mixTText = new TextField("Temp("+'\u00B0'+"F)", Long.toString(mixT), 3, TextField.NUMERIC);
    }
    if (mixV < 0) {
      mixVText = new TextField("Volume(Liter)", "24", 2, TextField.NUMERIC);
    }
    else {
      mixVText = new TextField("Volume(Liter)", Long.toString(mixV), 2, TextField.NUMERIC);
    }
    thisForm.append(mixTText);
    thisForm.append(mixVText);
    /* commands to start the calculation and to go back */
    thisForm.addCommand(calcMixCommand);
    thisForm.addCommand(backMixCommand);
    thisForm.setCommandListener(this);
    return thisForm;
  }

}
