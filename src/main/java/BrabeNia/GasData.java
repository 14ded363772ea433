package BrabeNia;

/**
 * The gas mixes in percent, with names and use flags (0 bottom/diluent, 1 deco/bailout, 2 both).
 * A Fraction_Oxygen of 9999 ends the list; 9999 in slot 0 means no mixes yet.
 */
public class GasData {

    public long[] Fraction_Oxygen;
    public long[] Fraction_Helium;
    public long[] Fraction_Nitrogen;
    public String[] Mix_Name;
    public int[] DecoMix_Flag;

    public GasData(BrabeNia_2 JD) {
        Fraction_Oxygen = new long[JD.MAX_MIXES + 1];
        Fraction_Helium = new long[JD.MAX_MIXES + 1];
        Fraction_Nitrogen = new long[JD.MAX_MIXES + 1];
        Mix_Name = new String[JD.MAX_MIXES + 1];
        DecoMix_Flag = new int[JD.MAX_MIXES + 1];
        Fraction_Oxygen[0] = 9999;
    }
}
