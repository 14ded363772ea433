package BrabeNia;

/**
 * The dive series. Dive_Profile[dive][level] holds depth (ft), time (min), mix index and CCR
 * setpoint (MathFP); a depth of 999 ends the levels, 9999 in [dive][0][0] ends the series.
 * Deco_Settings[dive][n] holds switch depth (ft), mix index and extra stop time (min), and
 * CCR_Deco_Settings[dive][n] from-depth (ft), diluent index and setpoint (MathFP); both end at a
 * depth of 999. Surface_Interval[d] is the minutes before dive d+1.
 */
public class DiveData {

    public long[][][] Dive_Profile;
    public long[][][] Deco_Settings;
    public long[][][] CCR_Deco_Settings;
    public long[] Surface_Interval;

    public DiveData(BrabeNia_2 JD) {
        Dive_Profile = new long[JD.MAX_DIVES + 1][JD.MAX_LEVELS + 1][4];
        Deco_Settings = new long[JD.MAX_DIVES + 1][JD.MAX_DECO_MIXES + 1][3];
        CCR_Deco_Settings = new long[JD.MAX_DIVES + 1][JD.MAX_CCR_DECO_SETTINGS + 1][3];
        Surface_Interval = new long[JD.MAX_DIVES];
        for (int d = 0; d <= JD.MAX_DIVES; d++) {
            Deco_Settings[d][0][0] = 999;
            CCR_Deco_Settings[d][0][0] = 999;
        }
        Dive_Profile[0][0][0] = 9999;
    }
}
