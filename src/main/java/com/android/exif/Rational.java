/*
 * Stores a fraction as two longs that are fixed at construction, and offers a copy constructor,
 * conversion to double and a text form such as 3/4.
 */
package com.android.exif;

public class Rational {
    private final long mNumerator;
    private final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public Rational(Rational r) {
        mNumerator = r.mNumerator;
        mDenominator = r.mDenominator;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    public double toDouble() {
        // Casting the numerator first forces floating-point division, so 1/4 gives 0.25, and a
        // zero denominator gives infinity or NaN instead of throwing.
        return (double) mNumerator / mDenominator;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof Rational) {
            Rational data = (Rational) obj;
            // Fields are compared as stored, without reducing, so 1/2 and 2/4 are unequal.
            return (mNumerator == data.mNumerator &&
                mDenominator == data.mDenominator);
        }
        return false;
    }
    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
