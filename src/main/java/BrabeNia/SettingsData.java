package BrabeNia;

/**
 * Program and dive settings with their first-run defaults. Values fit the settings form fields.
 * Rates and depths are in feet, RMVs in surface cuFt/min and PO2 limits in ata (MathFP).
 */
public class SettingsData {

    public int startView = 0;
    public int Number_Levels = 3;
    public int BrabeNia_Type = 0;
    public int Stop_Times_Flag = 1;

    public long Altitude_of_Dive = 0;
    public long Rate_Initial_Descent = 60;
    public long Rate_During_Dive = 60;
    public long Rate_Descent = 60;
    public long Rate_During_Deco = 30;
    public long Rate_Ascent = 30;
    public long Rate_Last_Deco_Stop = 10;
    public long Deco_Stop_Step_Size = 10;
    public long Last_Deco_Stop_Depth = 10;
    public long Gradient_Factor_Lo = 30;
    public long Gradient_Factor_Hi = 85;
    public long Change_Time = 5;
    public long Change_Depth = 10;

    public long RMV_During_Dive = MathFP.toFP("0.7");
    public long RMV_During_Deco = MathFP.toFP("0.6");
    public long Max_PO2_Dive = MathFP.toFP("1.4");
    public long Max_PO2_Deco = MathFP.toFP("1.6");

    public boolean VPMBalgorithm = false;
    public boolean Critical_Volume_Algorithm = true;

    /** VPM-B conservatism: percent added to the critical radii, nominal first. */
    public long[] Conservativity_Levels = {0, 5, 13, 18, 25, 31};
    public String[] Conservativity_Names = {"Nominal", "+1", "+2", "+3", "+4", "+5"};
    public long Conservativity_Percent = Conservativity_Levels[0];

    /**
     * Surface pressure at the given altitude as MathFP feet of sea water: 33 at sea level, falling
     * with the standard atmosphere, p = 33 (1 - 6.8756e-6 h)^5.2559.
     */
    public long calcBarometricPressure(long altitudeFeet) {
        long base = MathFP.toFP(1) - MathFP.mul(MathFP.toFP(altitudeFeet), MathFP.toFP("0.0000068756"));
        return MathFP.mul(MathFP.toFP(33), MathFP.pow(base, MathFP.toFP("5.2559")));
    }
}
