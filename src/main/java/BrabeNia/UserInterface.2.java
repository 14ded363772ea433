package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Handles every command of the application screens and rebuilds the target form on each one.
 * Calculations are started on their own threads.
 */
public class UserInterface extends Thread implements CommandListener {

  private BrabeNia_2 JD;

  private Display display;

  private SettingsData sd;

  private GasData gd;
  
  private DiveData dd;
  
  private GasMixing calcGasMixing;
  
  private CalculateDiveSeries calcDS;

  private CalculateDiveSeriesVPMB calcDSVPMB;

  private Alert alertScreen;

  /**
   * Display time in milliseconds for the registration result alert.
   */
  private static int AlertTimeSplashRegistration = 1000;
  
  // forms and screens

  private Form startForm;

  private Form diveSerieForm;

  private Form diveAddEditForm;

  private Form mixesForm;

  private Form settingsForm;

  private Form settingsForm2;

  private Form diveDataForm;


  private Form registrationForm;

  private Form infoCalculationForm;
  
  private Form toolsForm;

  private Form mixToolForm;

  private Form toppingToolForm;

  private Form bestmixToolForm;


  private Command exitCommand = new Command(startTextCommandExit, Command.ITEM, 1);

  private Command diveSerieCommand = new Command(startTextCommandDiveSerie, Command.ITEM, 1);
  
  private Command mixesCommand = new Command(startTextCommandMixes, Command.ITEM, 1);

  private Command settingsCommand = new Command(startTextCommandSettings, Command.ITEM, 1);

  private Command settings2Command = new Command(startTextCommandSettings2, Command.ITEM, 1);

  private Command registerCommand = new Command(startTextCommandRegister, Command.ITEM, 1);

  private Command aboutCommand = new Command(startTextCommandAbout, Command.ITEM, 1);

  private Command toolsCommand = new Command(startTextCommandMixTool, Command.ITEM, 1);

  private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
  
  private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);

  private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);

  private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);

  private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);

  private Command backMixCommand = new Command("Back", Command.ITEM, 1);

  private Command calcToppingCommand = new Command("Calculate", Command.ITEM, 1);
  
  private Command backToppingCommand = new Command("Back", Command.ITEM, 1);

  private Command calcBestmixCommand = new Command("Calculate", Command.ITEM, 1);
  
  private Command backBestmixCommand = new Command("Back", Command.ITEM, 1);
  
  private Command calculateCommand;
  
  private Command calculateCommand2;

  private Command addDiveCommand = new Command(diveSerieTextCommandAddDive, Command.ITEM, 1);

  private Command editLastDiveCommand = new Command(diveSerieTextCommandEditLastDive, Command.ITEM, 1);
  
  private Command deleteLastDiveCommand = new Command(diveSerieTextCommandDeleteLastDive, Command.ITEM, 1);
  
  private Command deleteDiveSerieCommand = new Command(diveSerieTextCommandDeleteSerie, Command.ITEM, 1);
  
  private Command mainMenuCommand = new Command(diveSerieTextCommandOptions, Command.ITEM, 1);
  
  private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK, 1);

  private Command cancelMixCommand = new Command(mixesTextCommandCancel, Command.BACK, 1);

  private Command okSettingsCommand = new Command(settingsTextCommandOK, Command.OK, 1);

  private Command cancelSettingsCommand = new Command(settingsTextCommandCancel, Command.BACK, 1);

  private Command okSettings2Command = new Command(settingsTextCommandOK, Command.OK, 1);

  private Command cancelSettings2Command = new Command(settingsTextCommandCancel, Command.BACK, 1);

  private Command okDiveDataCommand = new Command("OK", Command.OK, 1);
  
  private Command calcPlusXmin;

  private Command calcMinusXmin;

  private Command calcPlusXfeet;

  private Command calcMinusXfeet;
  
  private Command calcCCRBailout = new Command("Bailout Plan", Command.ITEM, 1);
  
  private Command []calcBailout;

  private Command okDiveAddCommand;
  
  private Command cancelDiveAddCommand;
  
  private Command okDiveEditCommand;
  
  private Command cancelDiveEditCommand;
  
  private Command okRegisterCommand;

  private Command cancelRegisterCommand;

  private boolean deepBailOutMixError;

  private boolean OCPPO2Error;

  public boolean bailoutFlag = false;
  
  public int bailoutGasLoss;

  public boolean bailoutCCRFlag = false;
  
  private ChoiceGroup startViewChoice;

  private TextField editNumberLevels;

  private ChoiceGroup OCSCRCCRChoice;

  private ChoiceGroup stopOrRunTimeChoice;

  private TextField editAltitude_of_Dive;

  private TextField editGradient_Factor_Lo;

  private TextField editGradient_Factor_Hi; 

  private TextField editRMV_During_Dive;

  private TextField editRMV_During_Deco;

  private TextField editRate_Initial_Descent;

  private TextField editRate_During_Dive;

  private TextField editRate_During_Deco;

  private TextField editRate_Last_Deco_Stop;

  private TextField editDeco_Stop_Step_Size;

  private TextField editLast_Deco_Stop_Depth;
  
  private TextField editMax_PO2_Dive;
  
  private TextField editMax_PO2_Deco;

  private ChoiceGroup algorithmChoice;
  
  private ChoiceGroup editCriticalVolume;

  private ChoiceGroup editConservativity;
 
  private TextField mixTText;

  /**
   * Each branch matches a command by identity; only the bailout block runs for every command.
   */
  public void commandAction(Command command, Displayable displayable) {
	  // All screen references are dropped and gc is requested before each command. Every branch
	  // below rebuilds the form it shows, so no form is reused between commands.
	  startForm = null;
	  diveSerieForm = null;
	  diveAddEditForm = null;
	  mixesForm = null;
	  settingsForm = null;
	  settingsForm2 = null;
	  diveDataForm = null;
	  registrationForm = null;
	  infoCalculationForm = null;
	  
	  toolsForm = null;
	  mixToolForm = null;
	  toppingToolForm = null;
	  bestmixToolForm = null;
	
	  calcDS = null;
	  calcGasMixing = null;
	  alertScreen = null;
	  System.gc();
	  
	  // reset bailout mode

	  bailoutCCRFlag = false;
	  bailoutFlag = false;

	  
	  // main menu

	  if (command == exitCommand) {
		  // call exit command on the main interface class
		  JD.endMIDlet();    
	  }

	  if (command == diveSerieCommand) {
	  	  // BrabeNia_Type 0 is set from the "OC" choice; any other type uses the CCR forms.
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveSerieForm = buildDiveSerieForm();
		  } else {
	    	  diveSerieForm = buildDiveSerieFormCCR();
	      }
		  display.setCurrent(diveSerieForm);
	  }
	  if (command == mixesCommand) {
		  mixesForm = buildMixesForm();
		  display.setCurrent(mixesForm);
	  }
	  if (command == settingsCommand) {
	      settingsForm = buildSettingsForm();
	      display.setCurrent(settingsForm);
	  }
	  if (command == settings2Command) {
	      settingsForm2 = buildSettingsForm2();
	      display.setCurrent(settingsForm2);
	  }
	  if (command == toolsCommand) {
	      toolsForm = buildToolsForm();
	      display.setCurrent(toolsForm);
	  }
	  if (command == aboutCommand) {
          alertScreen = buildAlert(new StringBuffer().append("BrabeNia").append(" ").append("4.0 - Imperial").toString(),
		  "Please read the manual on www.dive-planner.example/manual.html\n", AlertType.INFO, Alert.FOREVER);
          startForm = buildStartForm();
          // The alert is shown first; the given form replaces it once the alert is dismissed.
          display.setCurrent(alertScreen,startForm);
          alertScreen = null;
	  }
	  if (command == registerCommand) {
          registrationForm = buildRegistrationForm();
          display.setCurrent(registrationForm);
	  }

	  
	  // Tool Stuff
	  
	  if (command == toppingToolCommand) {
	    toppingToolForm = buildToppingToolForm();
	    display.setCurrent(toppingToolForm);
	  }

	  if (command == mixToolCommand) {
	    mixToolForm = buildMixToolForm();
	    display.setCurrent(mixToolForm);
	  }

	  if (command == bestmixToolCommand) {
	    bestmixToolForm = buildBestmixToolForm();
	    display.setCurrent(bestmixToolForm);
	  }

	  if (command == exitToolCommand) {
	    startForm = buildStartForm();
	    display.setCurrent(startForm);
	  }

	  // The Back command of every tool returns to the tools menu.
	  if ((command == backMixCommand) || (command == backToppingCommand) || (command == backBestmixCommand)) {
		toolsForm = buildToolsForm();
	    display.setCurrent(toolsForm);
	  }

	  if (command == calcMixCommand) {

		  boolean inputError = false;

		  if (mixO2EndText.size() != 0) {
			  mixO2End = Long.parseLong(mixO2EndText.getString());
			  if ((mixO2End < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeEndText.size() != 0) {
			  mixHeEnd = Long.parseLong(mixHeEndText.getString());
			  if ((mixHeEnd < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPEndText.size() != 0) {
			  mixPEnd = Long.parseLong(mixPEndText.getString());
			  // The end pressure must be above 0, while the start pressure may be 0.
			  if ((mixPEnd <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixO2StartText.size() != 0) {
			  mixO2Start = Long.parseLong(mixO2StartText.getString());
			  if ((mixO2Start < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeStartText.size() != 0) {
			  mixHeStart = Long.parseLong(mixHeStartText.getString());
			  if ((mixHeStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPStartText.size() != 0) {
			  mixPStart = Long.parseLong(mixPStartText.getString());
			  if ((mixPStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixFillO2First.isSelected(0)==true) {
			  mixO2First = true;
		  } else {
			  mixO2First = false;
		  }

		  if (mixTText.size() != 0) {
			  // Temperature has no range check; any integer is accepted.
			  mixT = Long.parseLong(mixTText.getString());
		  } else {
			  inputError = true;
		  }

		  if (mixVText.size() != 0) {
			  mixV = Long.parseLong(mixVText.getString());
			  if ((mixV <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  // A fill must raise the pressure. For example, 500 to 500 is rejected.
		  if (mixPStart >= mixPEnd) {
		    inputError = true;
		  }

		  // O2 plus He may not pass 100 %, because the rest is nitrogen.
		  if (mixO2Start + mixHeStart > 100) {
			inputError = true;
		  }
		  if (mixO2End + mixHeEnd > 100) {
			inputError = true;
		  }

		  if (inputError == true) {
		    mixToolForm = buildMixToolForm();
		    alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
		    display.setCurrent(alertScreen,mixToolForm);
		  } else {
		    computationError = null;
		    // The mixing calculation runs on its own thread in "mix" mode; the waiting form is
		    // shown meanwhile.
		    calcGasMixing = new GasMixing(JD, this, "mix");
		    calcGasMixing.start();
		    infoCalculationForm = buildInfoCalculationForm();
		    display.setCurrent(infoCalculationForm);
		  }
	  }

	  if (command == calcToppingCommand) {

		  boolean inputError = false;

		  if (mixO2TopText.size() != 0) {
			  mixO2Top = Long.parseLong(mixO2TopText.getString());
			  if ((mixO2Top < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeTopText.size() != 0) {
			  mixHeTop = Long.parseLong(mixHeTopText.getString());
			  if ((mixHeTop < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  // Topping reads the same end, start, temperature and volume fields as the mixing tool,
		  // but checks the top-up gas against its own O2 and He fields.
		  if (mixPEndText.size() != 0) {
			  mixPEnd = Long.parseLong(mixPEndText.getString());
			  if ((mixPEnd <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixO2StartText.size() != 0) {
			  mixO2Start = Long.parseLong(mixO2StartText.getString());
			  if ((mixO2Start < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixHeStartText.size() != 0) {
			  mixHeStart = Long.parseLong(mixHeStartText.getString());
			  if ((mixHeStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }
		  
		  if (mixPStartText.size() != 0) {
			  mixPStart = Long.parseLong(mixPStartText.getString());
			  if ((mixPStart < 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixTText.size() != 0) {
			  mixT = Long.parseLong(mixTText.getString());
		  } else {
			  inputError = true;
		  }

		  if (mixVText.size() != 0) {
			  mixV = Long.parseLong(mixVText.getString());
			  if ((mixV <= 0)) {
			    inputError = true;
			  }
		  } else {
			  inputError = true;
		  }

		  if (mixPStart >= mixPEnd) {
		    inputError = true;
		  }

		  if (mixO2Start + mixHeStart > 100) {
			inputError = true;
		  }
		  
		  if (mixO2Top + mixHeTop > 100) {
			inputError = true;
		  }
		  
          if (inputError == true) {
            toppingToolForm = buildToppingToolForm();
            alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
            display.setCurrent(alertScreen,toppingToolForm);
          } else {
            computationError = null;
            // The same calculation class runs in "top" mode.
            calcGasMixing = new GasMixing(JD, this, "top");
            calcGasMixing.start();
            infoCalculationForm = buildInfoCalculationForm();
            display.setCurrent(infoCalculationForm);
          }
	  }
	  
	  if (command == calcBestmixCommand) {
		  String bestmixText = "Please fill in all the fields!";
		  // All three fields must be non-empty. Otherwise the alert shows the fill-in message and
		  // no calculation runs.
		  if ((bestmixDepth.size() != 0) && (bestmixPPO2.size() != 0) && (bestmixmaxEND.size() != 0)) {
	  	    
			  long bestmixDepth_m = 0;
			  long bestmixPPO2_bar = 0;
			  long bestmixMaxEND_m = 0;

			  bestmixDepth_m = MathFP.toFP(bestmixDepth.getString()); // in feet, we'll convert to meters later
			  bestmixPPO2_bar = MathFP.toFP(bestmixPPO2.getString());
			  bestmixMaxEND_m = MathFP.toFP(bestmixmaxEND.getString()); // in feet, to maxEND
			  
			  boolean o2narcotic = false;
			  if ((bestmixO2narcotic.getString(bestmixO2narcotic.getSelectedIndex())).equals("Yes")) {
				  o2narcotic = true;
			  }
			  bestmixDepth_m = MathFP.div(bestmixDepth_m, MathFP.toFP("3.2808")); 
			  bestmixMaxEND_m = MathFP.div(bestmixMaxEND_m, MathFP.toFP("3.2808"));
			 
			  // atmospheric pressure at dive altitude
		      long atmPress = getBarometricPressure(sd.Altitude_of_Dive);
		      // atmPress goes through the same feet-to-metres division as depth, so both terms of
		      // every sum share one unit.
		      atmPress = MathFP.div(atmPress, MathFP.toFP("3.2808")); // m
		      
		      long optimumO2;
		      long minO2;
			  // Depth and surface pressure are both in metres of water, so (depth + atmPress) / 10
			  // is roughly the absolute pressure in bar. O2% = PPO2 * 1000 / (depth + atmPress).
			  // For example, 1.4 bar at 60 m with atmPress 10 gives 1400 / 70 = 20 %.
			  optimumO2 = MathFP.div(MathFP.mul(MathFP.mul(bestmixPPO2_bar,MathFP.toFP(100)),MathFP.toFP(10)),(bestmixDepth_m+atmPress)); 
			  // Flooring the O2 share keeps the real PPO2 at or below the requested value.
			  optimumO2 = MathFP.floor(optimumO2);
			  if (o2narcotic == true) {
				  // With O2 counted as narcotic, minO2 holds the nitrogen share. It is the total
				  // narcotic share allowed at max END minus the O2 share. For example, END 30 m at
				  // 60 m gives 40 * 100 / 70 = 57.1, minus 20, floored to 37.
				  minO2 = MathFP.floor(MathFP.div(MathFP.mul((bestmixMaxEND_m+atmPress),MathFP.toFP(100)),(bestmixDepth_m+atmPress)) - optimumO2);
			  } else {
				  // Without narcotic O2, minO2 is the nitrogen share that reaches max END, scaled
				  // by air's 79 % nitrogen. For example, END 30 m at 60 m gives 40 * 79 / 70 =
				  // 45.1, floored to 45.
				  minO2 = MathFP.floor(MathFP.div(MathFP.mul((bestmixMaxEND_m+atmPress),MathFP.toFP(79)),(bestmixDepth_m+atmPress)));
			  }
			  
			  long optimumHe;
			  // Helium fills whatever O2 and nitrogen leave. In the 60 m example that is 100 - 20
			  // - 45 = 35 %.
			  if (optimumO2 + minO2 < MathFP.toFP(100)) {
				  optimumHe = MathFP.toFP(100) - optimumO2 - minO2;
			  } else {
				  optimumHe = 0;
				  minO2 = MathFP.toFP(100) - optimumO2;
			  }
			  
			  long final_END_m;
			  if (o2narcotic == true) {
				  // The END is recomputed from the shares actually chosen, so it can be shallower
				  // than the requested max END. In the 60 m non-narcotic case, 45 / 79 * 70 - 10
				  // gives 29.9 m, about 98 ft.
				  final_END_m = MathFP.mul(MathFP.div(minO2+optimumO2,MathFP.toFP(100)), bestmixDepth_m+atmPress) - atmPress;
			  } else {
				  final_END_m = MathFP.mul(MathFP.div(minO2,MathFP.toFP(79)), bestmixDepth_m+atmPress) - atmPress;
			  }
			  // A shallow dive can give a negative END; it is shown as 0.
			  if (final_END_m < 0) final_END_m = 0;
			  long final_END_feet = MathFP.mul(final_END_m, MathFP.toFP("3.2808"));
		      
		      bestmixText = new StringBuffer().append("Best mix for given data at current dive altitude is\n")
		         .append("O2%: ").append(Long.toString(MathFP.toLong(MathFP.round(optimumO2,0)))).append("\n")
		         .append("He%: ").append(Long.toString(MathFP.toLong(MathFP.round(optimumHe,0)))).append("\n")
		         .append("END(ft): ").append(Long.toString(MathFP.toLong(MathFP.round(final_END_feet,0)))).toString();
		  }

		  alertScreen = buildAlert("Best Mix", bestmixText, AlertType.INFO, Alert.FOREVER);
		  bestmixToolForm = buildBestmixToolForm();				
		  display.setCurrent(alertScreen,bestmixToolForm);
		  alertScreen = null;
	  }


	  // Dive Serie Stuff

	  if (command == mainMenuCommand) {
		  // goto main start menu
		  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }
      
      if (command == deleteDiveSerieCommand) {
		  // The series is terminated by the first dive whose [0][0] entry is 9999. Writing it into
		  // dive 0 empties the whole series without touching the later slots.
		  dd.Dive_Profile[0][0][0] = 9999;
		  saveDiveData();

		  if (sd.BrabeNia_Type == 0) {
			  diveSerieForm = buildDiveSerieForm();
		  } else {
			  diveSerieForm = buildDiveSerieFormCCR();
		  }
		  display.setCurrent(diveSerieForm);
      }

	  if (command == addDiveCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveAddEditForm = buildDiveAddEditForm("add");
		  } else {
	    	  diveAddEditForm = buildDiveAddEditFormCCR("add");
	      }
	      display.setCurrent(diveAddEditForm);
	  }

	  if (command == editLastDiveCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	  		  diveAddEditForm = buildDiveAddEditForm("edit");
		  } else {
	    	  diveAddEditForm = buildDiveAddEditFormCCR("edit");
	      }
	      display.setCurrent(diveAddEditForm);
	  }

	  if (command == deleteLastDiveCommand) {
		  int d_index;
		  // d_index ends on the terminator, so it equals the number of dives. With no dives
		  // nothing is removed, but the data is still saved.
		  for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);
	      if (d_index > 0) {
	          dd.Dive_Profile[d_index-1][0][0] = 9999;
	      }
	      saveDiveData();
	  	  if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
	      } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
	      }
	      display.setCurrent(diveSerieForm);
	  }
			
	  // computationError is cleared before the thread starts; the waiting form is shown while it
	  // runs.
	  if (command == calculateCommand) {

		  // Calculate Dive Series and go to output screen

		  computationError = null;
		      
		  if (sd.VPMBalgorithm == true) {
		      calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		      calcDSVPMB.start();
		  } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
		  }
		  infoCalculationForm = buildInfoCalculationForm();
		  display.setCurrent(infoCalculationForm);
	  }

	  // The algorithm flip stays in sd, so later calculations also use the other algorithm until
	  // it is flipped back or changed in settings.
	  if (command == calculateCommand2) { // calculates with the other algorithm
		  sd.VPMBalgorithm = !sd.VPMBalgorithm;
		  
		  // Calculate Dive Series and go to output screen

		  computationError = null;
		      
		  if (sd.VPMBalgorithm == true) {
		      calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		      calcDSVPMB.start();
		  } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
		  }
		  infoCalculationForm = buildInfoCalculationForm();
		  display.setCurrent(infoCalculationForm);
	  }

		// Dive Data Commands 
		
	  if (command == okDiveDataCommand) {
	  	  if (sd.BrabeNia_Type == 0) {
	          diveSerieForm = buildDiveSerieForm();
	  	  } else {
	    	  diveSerieForm = buildDiveSerieFormCCR();
	      }
	      display.setCurrent(diveSerieForm);
	  }
	  
	  if (command == calcPlusXmin) {
	      
	      // Add X min on last level of last dive and calculate

	      // go to last dive
	      int d_index;
	      // Precondition: the series holds at least one dive. With none, d_index is 0 and
	      // d_index-1 indexes -1.
	      for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);
	      
	      // go to last level
	      int p_index;
	      // The levels of a dive end at the first entry whose depth is 999, so p_index-1 is the
	      // last level.
	      for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      // Only the last level of the last dive gets longer. The change stays in dd and is not
	      // saved here.
	      dd.Dive_Profile[d_index-1][p_index-1][1] = dd.Dive_Profile[d_index-1][p_index-1][1] + sd.Change_Time;

	      computationError = null;

		  if (sd.VPMBalgorithm == true) {
		      calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		      calcDSVPMB.start();
		  } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
		  }

		  infoCalculationForm = buildInfoCalculationForm();
	      display.setCurrent(infoCalculationForm);
	  }

	  if (command == calcMinusXmin) {
	  
		  // go to last dive
          int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

          // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

          // Time is reduced only while the last level is above 5; a smaller level leaves the
          // screen unchanged.
          if (dd.Dive_Profile[d_index-1][p_index-1][1] > 5)  {
              dd.Dive_Profile[d_index-1][p_index-1][1] = dd.Dive_Profile[d_index-1][p_index-1][1] - sd.Change_Time;

              computationError = null;

		  	  if (sd.VPMBalgorithm == true) {
		          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		          calcDSVPMB.start();
		      } else {
			      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
			      calcDS.start();
		      }

              infoCalculationForm = buildInfoCalculationForm();
              display.setCurrent(infoCalculationForm);
          }
	  }

	  if (command == calcPlusXfeet) {
	      
	      // Add X feet on last level of last dive and calculate

	      // go to last dive
		  int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

	      // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      dd.Dive_Profile[d_index-1][p_index-1][0] = dd.Dive_Profile[d_index-1][p_index-1][0] + sd.Change_Depth;

          computationError = null;
          
	  	  if (sd.VPMBalgorithm == true) {
	          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
	          calcDSVPMB.start();
	      } else {
		      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		      calcDS.start();
	      }
          
          infoCalculationForm = buildInfoCalculationForm();
		  display.setCurrent(infoCalculationForm);
	  }

	  if (command == calcMinusXfeet) {
	  
		  // go to last dive
          int d_index;
          for (d_index = 0; dd.Dive_Profile[d_index][0][0] != 9999; d_index++);

          // go to last level
          int p_index;
          for (p_index = 0; dd.Dive_Profile[d_index-1][p_index][0] != 999; p_index++);

	      // Depth is reduced only while the last level is deeper than 30. Otherwise no calculation
	      // starts and the current screen stays.
	      if (dd.Dive_Profile[d_index-1][p_index-1][0] > 30)  {
              dd.Dive_Profile[d_index-1][p_index-1][0] = dd.Dive_Profile[d_index-1][p_index-1][0] - sd.Change_Depth;

              computationError = null;
              
		  	  if (sd.VPMBalgorithm == true) {
		          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		          calcDSVPMB.start();
		      } else {
			      calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
			      calcDS.start();
		      }
		      
		      infoCalculationForm = buildInfoCalculationForm();
		      display.setCurrent(infoCalculationForm);
	      }
	  }
	  
	  // bailout commands
	  
	  int diveCount;
	  // This block runs for every command, since the bailout commands are matched inside the loop.
	  // It needs at least one dive to find Deco_Settings.
	  for (diveCount = 0; dd.Dive_Profile[diveCount][0][0] != 9999; diveCount++);
	  if (diveCount > 0) {
		  // walk to the end of the deco settings of the last dive
		  int mixIndex;
		  for (mixIndex = 0; dd.Deco_Settings[diveCount-1][mixIndex][0] != 999; mixIndex++);
		  for (int i = 0; i < JD.MAX_DECO_MIXES; i++) {
			  // Bailout command i takes its gas-loss value from slot i of the last dive's deco
			  // settings.
			  if (command == calcBailout[i]) {
				  computationError = null;
				  if (sd.VPMBalgorithm == true) {
					  calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
					  // The flag and gas loss are set after the calculation object is built but
					  // before start(). The thread is given this object, so both must be in place
					  // when it begins.
					  bailoutFlag = true;
					  bailoutGasLoss = (int)dd.Deco_Settings[diveCount-1][i][1]; 
					  calcDSVPMB.start();
				  } else {
					  calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
					  bailoutFlag = true;
					  bailoutGasLoss = (int)dd.Deco_Settings[diveCount-1][i][1];
					  calcDS.start();
				  }
			      infoCalculationForm = buildInfoCalculationForm();
			      display.setCurrent(infoCalculationForm);
			      break;
			  }
		  }
	  }
	  
	  if (command == calcCCRBailout) {
		   // The flag is set before the thread starts. It is cleared again at the top of the next
		   // command.
		   bailoutCCRFlag = true;
		   computationError = null;
		   if (sd.VPMBalgorithm == true) {
		  	   	  calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
		       	  calcDSVPMB.start();
		      } else {
		       	  calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
		       	  calcDS.start();
		      }
	  	  infoCalculationForm = buildInfoCalculationForm();
	  	  display.setCurrent(infoCalculationForm);
	  }
	  
	  
	  // Mix Stuff
	  
	  if (command == cancelMixCommand) {
	  	  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }

	  if (command == okMixCommand) {

	      boolean bottomMixUsed = false;
	      boolean overMax = false;
	      
	      // Get user entered mix data for O2/Helium/Deco Flag
	      
		  int newMixNumber = 0;
		  int oldMixNumber = 0;
		  // oldMixNumber is the number of mixes stored before this edit; the list ends at the
		  // first O2 value of 9999.
		  for (;gd.Fraction_Oxygen[oldMixNumber] != 9999; oldMixNumber++);  
	      // Form rows are packed into consecutive gd slots through newMixNumber. A blank or
	      // rejected row leaves no gap, and later rows move up.
	      for (int mixFormCount = 0; mixFormCount < JD.MAX_MIXES; mixFormCount++) {

	  	    long O2 = 0;
	  	    long He = 0;
	  	    long N2 = 0;
	  	    
	  	    // A row without O2 is skipped. A row with O2 but no helium is taken as He 0.
	  	    if (mixOxygen[mixFormCount].size() != 0) {
	  	    	O2 = Long.parseLong(mixOxygen[mixFormCount].getString());
	  	    	if (mixHelium[mixFormCount].size() == 0)
	  	    		He = 0;
	  	    	else
	  	    		He = Long.parseLong(mixHelium[mixFormCount].getString());
	  	    }
	    	  else
	    		  continue;
	  	    
		  	  int decoMixFlag = 0;

		  	  // Deco Mix and Bailout Mix map to 1, Bottom Mix and Diluent Mix to 0, and any other
		  	  // label to 2.
		  	  if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Deco Mix")) {
		  		  decoMixFlag = 1;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Bottom Mix")) {
		  	  	decoMixFlag = 0;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Bailout Mix")) {
		  	  	decoMixFlag = 1;
		  	  } else if ((editDecoMixFlag[mixFormCount].getString(editDecoMixFlag[mixFormCount].getSelectedIndex())).equals("Diluent Mix")) {
		  	  	decoMixFlag = 0;
		  	  } else {
		  	  	decoMixFlag = 2;
		  	  }
		  	  
		  	  // Any flag other than 1 counts as a bottom mix, including 2.
		  	  bottomMixUsed = bottomMixUsed || (decoMixFlag != 1);

		  	  // only neccessary if Registration Key is used
		  	  if(!JD.registered) {
		  			// When unregistered, a row over the O2 or He cap is skipped and reported after
		  			// the loop. Rows already written stay in gd in memory even though nothing is
		  			// saved.
		  			if ((O2 > JD.MAX_O2) || (He > JD.MAX_HE) ){
		  	  			overMax = true;
		  	  			continue;
		  			}
		  	  }

              N2 = 100-O2-He;

              // Rows outside O2 5..100, He >= 0 and O2 + He <= 100 are dropped without an alert.
              // N2 is computed first but stored only for accepted rows.
              if ((He >= 0) && (O2 <= 100) && (O2 >=5) && (O2+He) <= 100) {   
            	  // Changing O2 or He at a position that held a mix before clears the dive series.
            	  // New rows appended past the old count do not.
            	  if ((mixFormCount < oldMixNumber)
            			  && ((O2 != gd.Fraction_Oxygen[newMixNumber]) 
	            			  || (He != gd.Fraction_Helium[newMixNumber]))) {
            		  // reset dive data
            		  dd.Dive_Profile[0][0][0] = 9999; // clear dive data
            	  }
            	  gd.Fraction_Oxygen[newMixNumber] = O2;
            	  gd.Fraction_Helium[newMixNumber] = He;
            	  gd.Fraction_Nitrogen[newMixNumber] = N2;
            	  gd.DecoMix_Flag[newMixNumber] = decoMixFlag;
                  String tempMixName = null;
                  // Names: 100 % O2 gives "O2", 21/0 gives "Air", and helium-free mixes give "EAN"
                  // plus O2, e.g. "EAN32". Others give "O2/He", e.g. "18/45".
                  if (O2 == 100) {
                      tempMixName = new String("O2");
                  } else if (O2 == 21 && He == 0) {
                      tempMixName = new String("Air");
                  } else if (He == 0) {
                      tempMixName= new StringBuffer().append("EAN").append(Long.toString(O2)).toString();
                  } else {
                      tempMixName = new StringBuffer().append(Long.toString(O2)).append("/").append(Long.toString(He))
                          .toString();
                  }
                  gd.Mix_Name[newMixNumber] = tempMixName;

                  newMixNumber++;
              }
	      }

	      // The terminator follows the last kept mix. If every row is empty the list becomes
	      // empty, and the bottom-mix check below rejects it.
	      gd.Fraction_Oxygen[newMixNumber] = 9999;

          if (overMax) {
				mixesForm = buildMixesForm();
          alertScreen = buildAlert("ERROR", "Unregistered Version: max. "+Long.toString(JD.MAX_O2)+"% O2 and "+Long.toString(JD.MAX_HE)+"% He!", AlertType.ERROR, Alert.FOREVER);
				display.setCurrent(alertScreen,mixesForm);
          } else if (bottomMixUsed == false) {
		        mixesForm = buildMixesForm();
          alertScreen = buildAlert("ERROR", "Please define at least one bottom or diluent mix!", AlertType.ERROR, Alert.FOREVER);
		        display.setCurrent(alertScreen,mixesForm);
		      }	else {
		        saveGasData();

			// deletes dives from scratchpad when new mixes were entered
			if (dd.Dive_Profile[0][0][0] == 9999)
			    saveDiveData();

			// goto main start menu
			startForm = buildStartForm();
			display.setCurrent(startForm);
	
		  }
	  }	 
 
	  // Settings Stuff
	  
	  if ((command == cancelSettingsCommand) || (command == cancelSettings2Command)) {
	  	startForm = buildStartForm();
	  	display.setCurrent(startForm);                 
	  }

      if (command == okSettingsCommand) {

		  long temp;
		  boolean userSettingsWrong = false;
          boolean conTypChange = false;
          int brabeniaType = 0;
		  
          // put into settings array

     	  sd.startView = startViewChoice.getSelectedIndex();

            // get Number Levels from settings

            if (editNumberLevels.size() != 0) {
                // The number of levels must lie within 1..JD.MAX_LEVELS.
                temp = Integer.parseInt(editNumberLevels.getString());
                if (temp >= 1 && temp <= JD.MAX_LEVELS) {
                    sd.Number_Levels = (int)temp;
                } else {
                    userSettingsWrong = true;
                }
            } else {
                userSettingsWrong = true;
            }
            
          // Only "OC" and "CCR" are matched, and any other label keeps type 0.
          if ((OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex())).equals("OC")) {
      		  brabeniaType = 0;
        	  } else if ((OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex())).equals("CCR")) {
        		  brabeniaType = 1;
        	  }
      	  // no reset if appsettings are equal to choosen

          if ((brabeniaType) != sd.BrabeNia_Type) {
      		  sd.BrabeNia_Type = brabeniaType;
      		  conTypChange = true;
          }
          
	      if ((algorithmChoice.getString(algorithmChoice.getSelectedIndex())).equals("VPM-B")) {
	    	  sd.VPMBalgorithm = true;
	      } else {
	    	  sd.VPMBalgorithm = false;
	      }

          // Stop_Times_Flag is 1 for stop times, 0 for run times and 2 for any other choice.
          if ((stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex())).equals("Stop Times")) {
	     	 	sd.Stop_Times_Flag = 1;
          } else if ((stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex())).equals("Run Times")) {
	     	 	sd.Stop_Times_Flag = 0;
          } else {
	     	 	sd.Stop_Times_Flag = 2;
          }

	       // get Custom Change Time from settings

	       if (editCustomChangeTime.size() != 0) {
	          temp = Long.parseLong(editCustomChangeTime.getString());
	          if (temp > 0) {
		         sd.Change_Time = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
	       // get Custom Change Depth from settings

	       if (editCustomChangeDepth.size() != 0) {
	          temp = Long.parseLong(editCustomChangeDepth.getString());
	          if (temp > 0) {
		         sd.Change_Depth = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	          userSettingsWrong = true;
	       }

          
	       // On error the rebuilt form and alert are shown, but sd already holds every value
	       // accepted above. Only the saving is skipped.
	       if (userSettingsWrong) {
               settingsForm = buildSettingsForm();
               alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
               display.setCurrent(alertScreen,settingsForm);
	       } else {
		  // put diveSerie back to starting point
		  // do only if user switched OC/CCR
               if (conTypChange == true) {
                   dd.Dive_Profile[0][0][0] = 9999; // clear dive data
	       }
               // save all data
	       saveSettingsData();
	       saveDiveData();
	       // goto main start menu
	       startForm = buildStartForm();
	       display.setCurrent(startForm);
	       }
      }

	  if (command == okSettings2Command) {

		  long temp;
		  boolean userSettingsWrong = false;
		  boolean userSettingsChange = false;
		  long tempFP;

		  // put into settings array
		  
		  // get Altitude of Dive from commands

		  if (editAltitude_of_Dive.size() != 0) {
			  temp = Long.parseLong(editAltitude_of_Dive.getString());
			  if (temp >= 0 && temp <= JD.MAX_ALTITUDE) {
				  // Only a real change in altitude clears the dive series. Re-entering the same
				  // altitude keeps it.
				  if (temp != sd.Altitude_of_Dive) userSettingsChange = true;
				  sd.Altitude_of_Dive = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	        userSettingsWrong = true;
	       }
		
		  // get Gradient Factors from commands

	      if (editGradient_Factor_Lo.size() != 0 && editGradient_Factor_Hi.size() != 0) {
	          long tempL = Long.parseLong(editGradient_Factor_Lo.getString());
	          long tempH = Long.parseLong(editGradient_Factor_Hi.getString());
	          
	          // MIN <= Gradient_Lo < Gradient_Hi <= MAX
		   		if (tempL >= JD.MIN_GRADIENTFACTOR && tempL < tempH && tempH <= JD.MAX_GRADIENTFACTOR) {
		   			sd.Gradient_Factor_Lo = tempL;
		   			sd.Gradient_Factor_Hi = tempH;
                  } else {
                	  userSettingsWrong = true;
                  }
               } else {
                  userSettingsWrong = true;
               }
		
		  // get RMV During Dive from commands

	       if (editRMV_During_Dive.size() != 0) {
	          // RMV values are kept in MathFP fixed point, so decimal input such as 0.5 is
	          // accepted.
	          tempFP = MathFP.toFP(editRMV_During_Dive.getString());
	          if (tempFP > 0) {
		         sd.RMV_During_Dive = tempFP;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
		  // get RMV During Deco from commands

	       if (editRMV_During_Deco.size() != 0) {
	          tempFP =  MathFP.toFP(editRMV_During_Deco.getString());
	          if (tempFP > 0) {
		         sd.RMV_During_Deco = tempFP;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Rate Initial Descent from commands

	       if (editRate_Initial_Descent.size() != 0) {
	          temp = Long.parseLong(editRate_Initial_Descent.getString());
	          if (temp > 0) {
		         sd.Rate_Initial_Descent = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
               }
		
		  // get Rate During Dive from commands

	       if (editRate_During_Dive.size() != 0) {
	          temp = Long.parseLong(editRate_During_Dive.getString());
	          if (temp > 0) {
		         sd.Rate_During_Dive = temp;
		         // One entry sets both the dive rate and the descent rate.
		         sd.Rate_Descent = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Rate During Deco from commands

	       if (editRate_During_Deco.size() != 0) {
	          temp = Long.parseLong(editRate_During_Deco.getString());
	          if (temp > 0) {
		         sd.Rate_During_Deco = temp;
		         // One entry sets both the deco rate and the ascent rate.
		         sd.Rate_Ascent = temp;
	          } else {
	        	  userSettingsWrong = true;
	          }
	       } else {
	          userSettingsWrong = true;
	       }
		
				
		  // get Rate Last Deco Stop from commands

	       if (editRate_Last_Deco_Stop.size() != 0) {
	          temp = Long.parseLong(editRate_Last_Deco_Stop.getString());
	          if (temp > 0) {
		         sd.Rate_Last_Deco_Stop = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
		
		  // get Deco Stop Step Size from commands

	       if (editDeco_Stop_Step_Size.size() != 0) {
	          temp = Long.parseLong(editDeco_Stop_Step_Size.getString());
	          if (temp > 0) {
		         sd.Deco_Stop_Step_Size = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
		  // get Last Deco Stop Depth from commands

	       if (editLast_Deco_Stop_Depth.size() != 0) {
	          temp = Long.parseLong(editLast_Deco_Stop_Depth.getString());
	          if (temp > 0) {
		         sd.Last_Deco_Stop_Depth = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
  		 // get Max PO2 Dive from commands

	       if (editMax_PO2_Dive.size() != 0) {
	          temp = MathFP.toFP(editMax_PO2_Dive.getString());
	          // The PPO2 limit is compared in fixed point, so both sides go through MathFP.toFP.
	          if (temp > MathFP.toFP(0) && temp <= MathFP.toFP(JD.MAX_PO2)) {
		         sd.Max_PO2_Dive = temp;
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }
	       
  		 // get Max PO2 Deco from commands

	       if (editMax_PO2_Deco.size() != 0) {
	          temp = MathFP.toFP(editMax_PO2_Deco.getString());
	          if (temp > MathFP.toFP(0) && temp <= MathFP.toFP(JD.MAX_PO2)) {
		         // Only the deco limit gets the 0.005 offset. An entry of 1.6 is stored as 1.605,
		         // while Max_PO2_Dive is stored as entered.
		         sd.Max_PO2_Deco = temp + MathFP.toFP("0.005"); // round correctly
                  } else {
                	  userSettingsWrong = true;
                  }
	       } else {
	          userSettingsWrong = true;
	       }

           if ((editCriticalVolume.getString(editCriticalVolume.getSelectedIndex())).equals("On")) {
	    	  sd.Critical_Volume_Algorithm = true;
	      } else {
	    	  sd.Critical_Volume_Algorithm = false;
	      }

           // The selected index reads Conservativity_Levels directly, so the choice entries must
           // keep the same order as that array.
           sd.Conservativity_Percent = sd.Conservativity_Levels[editConservativity.getSelectedIndex()];
           
	       if (userSettingsWrong) {
               settingsForm2 = buildSettingsForm2();
               alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
               display.setCurrent(alertScreen,settingsForm2);
	       } else {
			  // put diveSerie back to starting point
			  // do only if the dive altitude changed
               if (userSettingsChange == true) {
                   dd.Dive_Profile[0][0][0] = 9999; // clear dive data
	       }
               // save all data
	       saveSettingsData();
	       saveDiveData();
	       // goto main start menu
	       startForm = buildStartForm();
	       display.setCurrent(startForm);
	       }
	  }
	  	  
	  // Dive Add/Edit/Cancel Stuff

	  if (command == cancelDiveAddCommand) {
	      if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          // OCPPO2Error is not reset here, so cancelling still shows the alert left by the last
          // add or update.
          if (OCPPO2Error == true) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
 
	  if (command == okDiveAddCommand) {
	      if (sd.BrabeNia_Type == 0) {
	    	  addUpdateDive("add");
          } else {
              // The bailout-depth error is cleared only before a CCR add. It must be cleared
              // before the call so the check below reflects this entry alone.
              deepBailOutMixError = false;
              addUpdateDiveCCR("add");
          }
          saveDiveData(); // need this here to save inputs if an Errormessage is shown next
          if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }

          if (deepBailOutMixError) {
        	  alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else if (OCPPO2Error) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  if (command == cancelDiveEditCommand) {
	      if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          if (OCPPO2Error == true) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  if (command == okDiveEditCommand) {
	      if (sd.BrabeNia_Type == 0) {
	    	  addUpdateDive("update");
          } else {
              // Cleared before the CCR update for the same reason as on add.
              deepBailOutMixError = false;
              addUpdateDiveCCR("update");
          }
          saveDiveData(); // need this here to save inputs if an Errormessage is shown next
          if (sd.BrabeNia_Type == 0) {
           	  diveSerieForm = buildDiveSerieForm();
          } else {
        	  diveSerieForm = buildDiveSerieFormCCR();
          }
          if (deepBailOutMixError) {
        	  alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else if (OCPPO2Error) {
        	  alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        	  display.setCurrent(alertScreen,diveSerieForm); 
          } else {
              display.setCurrent(diveSerieForm); 
          }
	  }
	  
	  // Registration Stuff
	  
	  if (command == cancelRegisterCommand) {
	  	  startForm = buildStartForm();
		  display.setCurrent(startForm);
	  }

	  if (command == okRegisterCommand) {
          
		  long regKeyEntered = 0; 
		  
          if (registrationKeyEntered.size() != 0) {
              regKeyEntered = Long.parseLong(registrationKeyEntered.getString());
              
              // Only a key equal to JD.registrationKey registers. initialize() then runs again
              // with the registered values.
              if (regKeyEntered == JD.registrationKey) {
                  JD.registerProgram();
                  JD.registered = true;
                  JD.setRegisteredValues();
                  initialize();
              }
          }

          // see if registration worked, tell user !
          startForm = buildStartForm();
          
          // The message follows JD.registered, not this attempt. An already registered program
          // shows the thanks text even after a wrong or empty key.
          if (JD.registered) {
              alertScreen = buildAlert("BrabeNia Registration","Thanks for registering BrabeNia!",AlertType.INFO, AlertTimeSplashRegistration);
          } else {
              alertScreen = buildAlert("BrabeNia Registration", "Wrong registration key!",AlertType.INFO, AlertTimeSplashRegistration); 
          }          
          
          display.setCurrent(alertScreen,startForm);
	  }
 
  }
	
}
