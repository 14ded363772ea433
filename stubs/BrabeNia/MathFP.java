package BrabeNia;

/**
 * Stand-in for the MathFP fixed-point library, which no package registry serves. Own code, with
 * only the members that BrabeNia calls. A value is a long holding the number times 2^24.
 */
public class MathFP {

    private static final int F = 24;
    private static final long ONE = 1L << F;
    private static final long MASK = ONE - 1;
    private static final long LN2 = 11629080L; // ln 2 * 2^24

    /** Converts a whole number. */
    public static long toFP(long n) {
        return n << F;
    }

    /** Converts decimal text such as "32.808", "-1.4" or "7", rounded to the nearest step. */
    public static long toFP(String s) {
        s = s.trim();
        boolean neg = s.startsWith("-");
        if (neg || s.startsWith("+")) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String frac = dot < 0 ? "" : s.substring(dot + 1);
        long r = whole.length() == 0 ? 0 : Long.parseLong(whole) << F;
        if (frac.length() > 15) {
            frac = frac.substring(0, 15);
        }
        if (frac.length() > 0) {
            long digits = Long.parseLong(frac);
            long scale = 1;
            for (int i = 0; i < frac.length(); i++) {
                scale *= 10;
            }
            r += div(toFP(digits), toFP(scale));
        }
        return neg ? -r : r;
    }

    /** Prints the value with a point and six decimals, rounded: 1.3 gives "1.300000". */
    public static String toString(long x) {
        boolean neg = x < 0;
        long a = neg ? -x : x;
        long micro = (a >> F) * 1000000L + (((a & MASK) * 1000000L + (ONE >> 1)) >> F);
        String frac = Long.toString(1000000L + micro % 1000000L).substring(1);
        return (neg && micro != 0 ? "-" : "") + Long.toString(micro / 1000000L) + "." + frac;
    }

    /** Rounds to the given number of decimals, halves away from zero. */
    public static long round(long x, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        long a = x < 0 ? -x : x;
        long steps = toLong(a * scale);
        long r = div(toFP(steps), toFP(scale));
        return x < 0 ? -r : r;
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long mul(long a, long b) {
        boolean neg = (a < 0) != (b < 0);
        if (a < 0) a = -a;
        if (b < 0) b = -b;
        long ah = a >> F, al = a & MASK, bh = b >> F, bl = b & MASK;
        long r = ((ah * bh) << F) + ah * bl + al * bh + ((al * bl) >> F);
        return neg ? -r : r;
    }

    public static long div(long a, long b) {
        if (b == 0) {
            throw new ArithmeticException("division by zero");
        }
        boolean neg = (a < 0) != (b < 0);
        if (a < 0) a = -a;
        if (b < 0) b = -b;
        long q = a / b, rem = a % b, r = q << F;
        for (int bit = F - 1; bit >= 0; bit--) {
            rem <<= 1;
            if (rem >= b) {
                rem -= b;
                r |= 1L << bit;
            }
        }
        return neg ? -r : r;
    }

    /** Largest whole number not above x. */
    public static long floor(long x) {
        return x & ~MASK;
    }

    /** Nearest whole number as a plain long. */
    public static long toLong(long x) {
        return (x + (ONE >> 1)) >> F;
    }

    /** e to the power x. */
    public static long exp(long x) {
        long k = toLong(div(x, LN2));
        long r = x - k * LN2;
        long term = ONE, sum = ONE;
        for (int n = 1; n < 14 && term != 0; n++) {
            term = div(mul(term, r), toFP(n));
            sum += term;
        }
        if (k >= 0) {
            return k > 38 ? Long.MAX_VALUE : sum << k;
        }
        return k < -63 ? 0 : sum >> -k;
    }

    /** Natural logarithm of a positive x. */
    public static long log(long x) {
        if (x <= 0) {
            throw new ArithmeticException("log of a value not above zero");
        }
        long k = 0;
        while (x >= 2 * ONE) { x >>= 1; k++; }
        while (x < ONE) { x <<= 1; k--; }
        // ln(x) = 2 atanh((x - 1) / (x + 1)) for x in [1, 2)
        long z = div(x - ONE, x + ONE), z2 = mul(z, z), term = z, sum = 0;
        for (int n = 1; n < 40 && term != 0; n += 2) {
            sum += div(term, toFP(n));
            term = mul(term, z2);
        }
        return 2 * sum + k * LN2;
    }

    /** Square root of x, not below zero. */
    public static long sqrt(long x) {
        if (x <= 0) {
            return 0;
        }
        long r = x > ONE ? x >> 1 : ONE;
        for (int i = 0; i < 100; i++) {
            long next = (r + div(x, r)) >> 1;
            if (next == r || next == r + 1 || next == r - 1) {
                return next;
            }
            r = next;
        }
        return r;
    }

    /** x to the power y, x above zero. */
    public static long pow(long x, long y) {
        return exp(mul(y, log(x)));
    }
}
