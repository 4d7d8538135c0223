/*
 * Fixed-point arithmetic on longs scaled by ONE (1,000,000 stands for 1). Products and quotients
 * are split into parts so that large values, such as a whole clock of milliseconds, do not
 * overflow.
 */
public final class FixedMath {
    public static final long ONE = 1000000L;

    public static final long multiply (long a, long b)
    {
        long aWhole = a / ONE, aPart = a % ONE;
        long bWhole = b / ONE, bPart = b % ONE;
        return aWhole * bWhole * ONE + aWhole * bPart + aPart * bWhole + aPart * bPart / ONE;
    }

    public static final long divide (long a, long b)
    {
        return a / b * ONE + a % b * ONE / b;
    }

    public static final int toInt (long a)
    {
        return (int) (a / ONE);
    }
}
