package unnamed;

/**
 * A base 10 floating-point number.
 * Arbitrary sized by a long mantissa and a short exponent.
 * All operations that can cause an overflow fail and return
 * NaN, which stands for "Not a Number".
 * <p/>
 * Compile-time constants for standard digits and symbols are
 * provided. All these symbols have an associated decimal value
 * rounded to eighteen digits after the decimal point.
 * <p/>
 * In the functions for conversion to character strings with different
 * formatting, a number of symbols can be set with setter methods.
 *
 */

public class Decimal {

    // =====================================================================
    // Constants.
    // =====================================================================

    /** Result of divide-by-zero and invalid operations. */
    private static final Decimal NAN            = new Decimal(Long.MAX_VALUE, Short.MAX_VALUE);

    //---------------------------------------------------------------------
    private static final Decimal SQRT3          = new Decimal(1732050807568877294L, (short)-18);

    //---------------------------------------------------------------------
    /** The number Pi. */
    public static final Decimal PI              = new Decimal(3141592653589793238L, (short)-18);

    //---------------------------------------------------------------------
    /** The number Zero(0). */
    public static final Decimal ZERO            = new Decimal();

    /** The number One(1). */
    public static final Decimal ONE             = new Decimal(1);

    //---------------------------------------------------------------------
    /** The base of the natural logarithm (e). */
    public static final Decimal E               = new Decimal(271828182845904512L, (short)-17);

    //---------------------------------------------------------------------
    /**	Natural logarithm of 10. */
    private static final Decimal LN10           = new Decimal(2302585092994045684L, (short)-18);

    //---------------------------------------------------------------------
    /** Used internally by the trigonometric functions. */
    private static final Decimal HALF_PI        = PI.divideLong(2);

    /** Used internally by the trigonometric functions. */
    private static final Decimal PI_OVER_SIX    = HALF_PI.divideLong(3);

    /** Used internally by the trigonometric functions. */
    private static final Decimal PI_OVER_TWELVE = PI_OVER_SIX.divideLong(2);

    /** Used internally by the trigonometric functions. */
    private static final Decimal TWO_PI         = PI.multiplyLong(2);

    /** Used internally by the trigonometric functions. */
    private static final Decimal FOUR_PI        = PI.multiplyLong(4);

    //---------------------------------------------------------------------
    /** Currency symbol for ToCurrencyString. */
    private static String currencySymbol = "$";

    //---------------------------------------------------------------------
    /** Character for decimal point. */
    private static char decimalSeparator = '.';

    //---------------------------------------------------------------------
    /** Character for separating groups of three digits. */
    private static char groupSeparator = '\0'; // \0 meaning None.

    // =====================================================================
    // Variables.
    // =====================================================================
    /** The mantissa holds the actual digits. */
    private long      mantissa;

    /** The exponent shows where the radix point is located. */
    private short     exponent;

    // =====================================================================
    // Initialization.
    // =====================================================================

    /** Constructor that sets the Decimal to zero. */
    public Decimal () {
        this.exponent = 0;
        this.mantissa = 0;
    }

    //---------------*-----------------------------------------------------
    /** Constructor that uses a single long value (e.g. 100 == 100.000...). */
    public Decimal (long value) {
        this.mantissa = value;
        this.exponent = 0;
    }

    //---------------*-----------------------------------------------------
    /**
     * Constructor that uses one long to hold the digits (98157 == 0.98157 )
     * and a short to hold the exponent (3 == 98157000.0).
     */
    public Decimal (long mantissa, short exponent) {
        this.mantissa = mantissa;
        // A zero mantissa always gets exponent 0, whatever exponent is passed, so every zero has
        // the same representation.
        if (this.mantissa == 0)
            this.exponent = 0;
        else
            this.exponent = exponent;
    }

    //---------------*-----------------------------------------------------
    /** Constructor that makes a copy from another Decimal. */
    public Decimal (Decimal original) {
        this.mantissa = original.mantissa;
        // The copy applies the same zero rule as the two-argument constructor.
        if (this.mantissa == 0)
            this.exponent = 0;
        else
            this.exponent = original.exponent;
    }

    //=====================================================================
    // Properties.
    //=====================================================================

    /** @return the mantissa (digits). */
    public long getMantissa () { return this.mantissa; }

    //---------------------------------------------------------------------
    /** @return the exponent (scale). */
    public short getExponent () { return this.exponent; }

    //---------------------------------------------------------------------
    /** Get the integer part of this value, truncated toward zero.
     * Overflow is severely possible.  Underflow (loss
     * of precision) is now possible.
     */
    public long toLongValue ()
    {
        // Scales by one digit per step; integer division truncates toward zero, so (12345, -2)
        // gives 123 and (-12345, -2) gives -123.
        long result = this.exponent;
        long i = this.mantissa;
        while (result != 0) {
            if (result < 0) { i /= 10; ++result; }
            else            { i *= 10; --result; }
        }
        return i;
    }

    //---------------------------------------------------------------------
    public boolean isNaN () {
        // NaN is recognised only by this exact mantissa and exponent pair; any result that happens
        // to hold the same pair also reads as NaN.
        return (mantissa == NAN.mantissa && exponent == NAN.exponent);
    }

    //---------------------------------------------------------------------
    public boolean equals(Object arg)
    {
        if (arg == this) return true;
        if (!(arg instanceof Decimal)) return false;
        // Equality goes through approxEquals, so (5, 0) and (50, -1) are equal and all zeros are
        // equal whatever their exponent.
        return approxEquals((Decimal)arg);
    }

    //---------------------------------------------------------------------
    public int hashCode() {
        // Equal values share their normalized form, and every zero hashes to 0.
        Decimal value = new Decimal(this);
        value.normalize();
        return value.mantissa == 0 ? 0 : (int)(value.mantissa ^ (value.mantissa >>> 32)) ^ value.exponent;
    }


    // =====================================================================
    // Properties for Currency and value separation characters.
    // =====================================================================

    /** Monetary unit symbol. */
    public static String getCurrencySymbol () { return currencySymbol; }

    //---------------------------------------------------------------------
    /**
     * Set the monetary unit (for example "$" or "Dfl.").
     * Default is "$".
     */
    public static void setCurrencySymbol (String currencySymbol) {
        // The symbol and separators are static, so a change applies to every Decimal and to every
        // thread formatting at that time.
        Decimal.currencySymbol = currencySymbol;
    }

    //---------------------------------------------------------------------
    /** Decimal point. */
    public static char getDecimalSeparator () { return decimalSeparator; }

    //---------------------------------------------------------------------
    /**
     * Set the character to use for the decimal point (for example "." or ",").
     * Default is ".".
     */
    public static void setDecimalSeparator (char decimalSeparator) {
        Decimal.decimalSeparator = decimalSeparator;
    }

    //---------------------------------------------------------------------
    /** Group separator (for example "," for 1,234,567.80). */
    public static char getGroupSeparator () { return groupSeparator; }

    //---------------------------------------------------------------------
    /**
     * Set the character to use for the group separator
     * (for example "," for 1,234,567.80).
     * Default is None.
     */
    public static void setGroupSeparator (char groupSeparator) {
        Decimal.groupSeparator = groupSeparator;
    }

    // =====================================================================
    // Conversions.
    // =====================================================================

    /** Returns a standard string representation of the Decimal number. */
    public String toString () {
        // Always uses '.' and no grouping, regardless of the setters; fractionDigits -1 skips
        // rounding and addZeros false adds no padding.
        return formatDecimal (null, 0, -1, false, '.', '\0');
    }

    //---------------------------------------------------------------------
    /**
     * Returns a string representation with a given number of digits after the
     * decimal point (for example "1234.50"), optionally with a group
     * separator (for example "1,234.50").
     * @param fractionDigits  the number of digits after the decimal point.
     * @param groupDigits     toggles use of group separators.
     */
    public String formatFixed (int fractionDigits,
            boolean groupDigits) {
        // Without grouping, the configured decimal separator is ignored too and '.' is used.
        return groupDigits
                ? formatDecimal(null, 0, fractionDigits, true,
                    Decimal.decimalSeparator, Decimal.groupSeparator)
                    : formatDecimal(null, 0, fractionDigits, true,
                            '.', '\0');
    }

    //---------------------------------------------------------------------
    /**
     * Returns a string representation with a given number of
     * digits after the decimal point (for example "1,234.5").
     * @param groupDigits      toggles use of group separators.
     * @param significantDigits  the number of digits after the decimal point.
     * @param addZeros         toggles adding of trailing zeros.
     */
    public String formatGrouped (int significantDigits,
            boolean addZeros,
            boolean groupDigits) {
        // Unlike formatFixed, the configured decimal separator is used whether or not grouping is
        // on.
        return formatDecimal (null, 0, significantDigits,
                addZeros, Decimal.decimalSeparator,
                groupDigits ? Decimal.groupSeparator : '\0');
    }

    //---------------------------------------------------------------------
    /**
     * Returns a string representation with the currency symbol
     * (for example "$1,234.50").
     * @param fractionDigits  the number of digits after the decimal point.
     * @param groupDigits     toggles use of group separators.
     */
    public String formatCurrency (int fractionDigits,
            boolean groupDigits) {
        // addZeros is true, so 5 with two fraction digits prints as "$5.00".
        return groupDigits
                ? formatDecimal(Decimal.currencySymbol, 0, fractionDigits, true,
                        Decimal.decimalSeparator, Decimal.groupSeparator)
                        : formatDecimal(Decimal.currencySymbol, 0, fractionDigits, true,
                                '.', '\0');
    }

    //---------------------------------------------------------------------
    /**
     * Multiplies the number with 100, and returns a string representation
     * with two digits after the decimal point (for example "56.78%").
     * @param groupDigits  toggles use of group separators.
     */
    public String formatPercent (boolean groupDigits) {
        // exponentAdjust 2 moves the decimal point two places instead of multiplying, so (5678,
        // -4) prints as "56.78%".
        return new StringBuffer()
                .append(groupDigits
                        ? formatDecimal(null, 2, 2, false,
                                decimalSeparator, groupSeparator)
                                : formatDecimal (null, 2, 2, false, '.', '\0'))
                                .append("%")
                                .toString();
    }

    //---------------------------------------------------------------------
    /**
     * Returns a string representation of the number, with a given number
     * of digits after the decimal point, and a number of zeros added to
     * the end, as needed. A negative value for fractionDigits results in
     * not performing the rounding. This can result in loss of precision.
     * <p/>
     * Extra characters that may be added are a
     * Currency symbol and group separators.
     */
    public String formatDecimal (String  currencySymbol, int exponentAdjust,
            int fractionDigits, boolean addZeros,
            char decimalSeparator, char groupSeparator) {
        int i;
        // Handle NaN values.
        if (this.isNaN()) return "NaN";

        // Normalize, get a local copy, and adjust to use an extra exponent.
        normalize();
        // normalize() has rewritten this object's own fields, though not its value; from here on
        // only locals are changed.
        long number = mantissa;
        // Held as int so adding exponentAdjust cannot wrap the short.
        int exponent = this.exponent + exponentAdjust;

        // Determine the sign.
        boolean negative = number < 0;
        // The digits come from the magnitude; the sign is written separately as a leading '-'.
        if (negative) number = -number;

        // Convert number to a string.
        String digits = Long.toString(number);

        // We are done with modifications, so take the length.
        int digits_length = digits.length();

        // Allocate buffer of right size.
        int  length = digits_length + 5;
        // The capacity is only an initial size; StringBuffer grows when separators or zeros make
        // the text longer.
        StringBuffer buffer = new StringBuffer(length); // +5 because - and . and $$$ can be added

        // prefixLength counts the characters before the first digit (currency symbol and '-'). The
        // rounding carry stops there, and a carried-out '1' is inserted at this index, after the
        // prefix.
        int prefixLength   = 0;			 // To prevent rounding up past $.
        // decimalIndex ends as the buffer index of the decimal separator, or -1 when none is
        // written.
        int decimalIndex   = 0;

        if (currencySymbol != null) {
            buffer.append(currencySymbol);
            prefixLength = currencySymbol.length();
            decimalIndex += prefixLength;
        }
        if (negative) {						// Leading - makes $ higher.
            buffer.append('-');
            ++prefixLength; ++decimalIndex;
        }

        // Handle all digits except trailing zeros.
        if (exponent < 0) {
            // Example: digits "12345" with exponent -2 give startFraction 2, endInteger 3 and
            // "123.45".
            int startFraction = -exponent;
            if (startFraction < digits_length) {
                int endInteger = digits_length - startFraction;
                decimalIndex += endInteger;
                // Append integer part, maybe with group separators.
                if (groupSeparator != '\0' && endInteger > 3) {
                    // First handle possible first group of 1, 2 or 3 digits.
                    // Pick up 0 more chars if fully divisible by 3.
                    int extra = endInteger % 3;
                    // With endInteger 7, extra is 1: "1," then the loop writes "234," and the last
                    // group "567", giving "1,234,567". Each separator shifts decimalIndex by one.
                    if (extra != 0) {
                        buffer.append(digits.substring(0, extra));
                        buffer.append(groupSeparator);
                        ++decimalIndex;
                    }
                    // Append all further groups of 3 digits.
                    for (i = extra; (i+3) < endInteger; i += 3) {
                        // The strict < leaves the final group, even a full one of three, to the
                        // statement after the loop, so no separator follows the last integer
                        // digit.
                        buffer.append(digits.substring(i, i+3));
                        buffer.append(groupSeparator);
                        ++decimalIndex;
                    }
                    // Append last group with less than 3 digits.
                    if (i < endInteger)
                        buffer.append(digits.substring(i, endInteger));
                } else
                    buffer.append(digits.substring(0, endInteger));
                buffer.append(decimalSeparator);
                buffer.append(digits.substring(endInteger));
            } else { // no integer part
                // Example: digits "5" with exponent -3 give "0.", two zeros, then "5", i.e.
                // "0.005". The increment makes decimalIndex point at the separator, past the
                // leading '0'.
                ++decimalIndex; // For leading 0
                buffer.append('0');
                buffer.append(decimalSeparator);
                for (i = -exponent - digits_length; i > 0; --i)
                    buffer.append('0');
                buffer.append(digits);
            }
        } else { // no fraction part
            if (groupSeparator != '\0') {
                // endInteger counts the integer digits including the trailing zeros the exponent
                // adds.
                int endInteger = digits_length + exponent;
                if (endInteger > 3) {
                    // First handle possible first group of 1 or 2 digits. A single digit before a
                    // group of 2 takes one of the trailing zeros: 10000 gives "10,000".
                    i = endInteger % 3;
                    if (i > digits_length) {
                        digits += '0';
                        ++digits_length;
                        --exponent;
                    }
                    if (i != 0) {
                        buffer.append(digits.substring(0, i));
                        buffer.append(groupSeparator);
                    }
                    for ( ; (i+3) < digits_length; i += 3) {
                        buffer.append(digits.substring(i, i+3));
                        buffer.append(groupSeparator);
                    }
                    // Append last group with less than 3 digits.
                    if (i < digits_length)
                        buffer.append(digits.substring(i, digits_length));
                    // Append trailing zeros, still preserving separators.
                    int digitsInGroup = digits_length - i;
                    // digitsInGroup counts the digits already in the current last group, so
                    // separators continue every third digit into the zeros: digits "12345" with
                    // exponent 2 give "1,234,500".
                    for (i = 0; i < exponent; ++i, ++digitsInGroup) {
                        if (i != 0 && digitsInGroup % 3 == 0)
                            buffer.append(groupSeparator);
                        buffer.append('0');
                    }
                } else {
                    // Simple when < 4 digits.
                    buffer.append(digits);
                    // Append trailing zeros.
                    for (i = 0; i < exponent; ++i)
                        buffer.append('0');
                }
            } else {
                // Simple when no separators.
                buffer.append(digits);
                // Append trailing zeros.
                for (i = 0; i < exponent; ++i)
                    buffer.append('0');
            }
            // No decimal point in the buffer.
            decimalIndex = -1;
        }

        // Round the fraction part.
        if (fractionDigits >= 0) {
            // Determine the difference in fraction digits
            // between what we have and what we want.
            int oldLength = buffer.length();
            // Characters after the separator; with no separator there are no fraction digits.
            int oldFractionDigits;
            if (decimalIndex >= 0)
                oldFractionDigits = oldLength - decimalIndex - 1;
            else
                oldFractionDigits = 0;
            // Padding happens only with addZeros. Otherwise a shorter fraction is left as it is,
            // so formatGrouped(2, false, false) on 1.5 prints "1.5".
            if (fractionDigits > oldFractionDigits) {
                // Fill up with trailing zeros.
                if (addZeros) {
                    // A number without a separator gets one before the zeros.
                    if (oldFractionDigits == 0)
                        buffer.append(decimalSeparator);
                    for (i = fractionDigits - oldFractionDigits; i>0; --i)
                        buffer.append('0');
                }
            } else if (fractionDigits < oldFractionDigits) {
                // Do rounding.
                boolean roundup = buffer.charAt(decimalIndex + fractionDigits + 1) >= '5';
                // Only the first dropped digit decides. Rounding is half up on the magnitude,
                // since the sign is a separate '-': "-1.25" to one digit becomes "-1.3".
                if (roundup)
                    for (i = decimalIndex + fractionDigits; i >= prefixLength && roundup; --i) {
                        char c = buffer.charAt(i);
                        // A '\0' group separator never matches a digit, so this only skips
                        // separators actually written.
                        if (c == decimalSeparator || c == groupSeparator)
                            continue;	// Skip separators.
                        if (c == '9')
                            c = '0';
                        else {
                            c++;
                            roundup = false;
                        }
                        buffer.setCharAt(i, c);
                    }
                // A carry out of the leftmost digit: "9.96" to one digit turns into "0.06", then
                // '1' goes in after the prefix, and the cut gives "10.0".
                if (roundup) { // e.g.9999.995
                    ++oldLength; ++decimalIndex;
                    buffer.insert(prefixLength, '1');
                }
                // Cut off excessive digits.
                if (fractionDigits == 0)
                    // Delete trailing '.'
                    buffer.setLength(decimalIndex);
                else
                    buffer.setLength (decimalIndex + fractionDigits + 1);
            }
        }

        String result = buffer.toString();
        buffer = null;
        return result;
    }

    // =====================================================================
    // Exact Arithmetic operations.
    // =====================================================================

    /** Calculates this + summand. */
    public Decimal add (Decimal summand) {
        long expA, mantA;
        long expB, mantB;

        // Zero check.
        if (summand.approxEquals(Decimal.ZERO))
            return new Decimal(this);

        // Get out exponents.
        expA = this.exponent;
        // Exponents are widened to long so the alignment loop cannot wrap them; the result is
        // narrowed back to short when built.
        expB = summand.exponent;

        // Get values to modify.
        mantA = this.mantissa;
        mantB = summand.mantissa;

        // We want the exponents to be equal.
        // We first try to multiply the smaller one, because
        // that results in the least loss of precision.
        // If that's not possible, we can divide the bigger one.
        while (expA != expB) {
            // Alignment prefers multiplying the mantissa with the larger exponent, which loses
            // nothing. Only when that mantissa is within a factor 10 of Long.MAX_VALUE is the
            // other one divided, dropping its last digit. Example: (5, 0) + (25, -1) becomes 50 +
            // 25 at exponent -1, i.e. 7.5.
            if (expA > expB) {
                // The bound guarantees the multiplication by 10 cannot overflow.
                if ( Math.abs(mantA) < (Long.MAX_VALUE / 10) ) {
                    mantA *= 10;  	// Move A's least significant digit to more signif.pos.
                    --expA;			// Make the exponent lower for the next loop iteration.
                } else {
                    // A much smaller summand can be divided all the way to 0 here and then drops
                    // out of the sum.
                    mantB /= 10;	// Move B's most- (or second-) significant digit to less signif.pos.
                    ++expB;			// Make the exponent higher.
                }
            } else if (expA < expB) {
                if (Math.abs(mantB) < (Long.MAX_VALUE / 10)) {
                    mantB *= 10;
                    --expB;
                } else {
                    mantA /= 10;
                    ++expA;
                }
            }

        }

        // The exponents are now equal, so we can add the two values.

        // However, there may be overflow against Long.MAX_VALUE.
        // In that case, scale all values down by one and try again.

        // - Normally, the factor difference between the exponents will be low by
        //   the time we add two Decimals that use their complete range of digits.
        // - It is OK to scale down the mantissas by one digit, if the exponent
        //   will increase to match. This falls to adding summands with a factor
        //   close to 10 difference.
        if ((mantA > 0 && mantB > Long.MAX_VALUE-mantA) ||
                (mantA < 0 && mantB < Long.MIN_VALUE-mantA)) {
            // Scale down by one.
            mantA /= 10; ++expA;
            mantB /= 10; ++expB;
        }

        // Check for overflow.
        if (mantA > 0 && mantB > Long.MAX_VALUE-mantA) return new Decimal(Decimal.NAN);
        if (mantA < 0 && mantB < Long.MIN_VALUE-mantA) return new Decimal(Decimal.NAN);

        // Add up the two digit sequences.
        Decimal result = new Decimal(mantA + mantB, (short)expA);

        // Round the mantissa if it gets close to Long.MAX_VALUE.
        result.round();

        return result;
    }

    //---------------------------------------------------------------------
    /** Calculates this - subtrahend. */
    public Decimal subtract (Decimal subtrahend) {
        if (subtrahend.approxEquals(Decimal.ZERO))
            return new Decimal(this.mantissa, this.exponent);

        // Subtraction is addition of the negated mantissa at the same exponent.
        return add(new Decimal(-subtrahend.mantissa, subtrahend.exponent));
    }

    //---------------------------------------------------------------------
    public Decimal multiplyLong(long right) {
        return multiply(new Decimal(right, (short)0));
    }

    //---------------------------------------------------------------------
    /** Calculates this * right factor by factor.
     * The two digit sequences are multiplied and then both
     * exponents are added up.
     *
     */
    public Decimal multiply (Decimal right) {
        long value_left, value_right;
        short exp_left, exp_right, exp_result;
        boolean factors_not_divided;
        boolean had_to_scale_down = false;
        boolean is_negative = false;	// Keep track if answer will be negative.
        Decimal result;

        // Besides the shortcut, this guarantees both mantissas are non-zero, so the Long.MAX_VALUE
        // / value divisions below never divide by zero.
        if (right.approxEquals(Decimal.ZERO) || this.approxEquals(Decimal.ZERO))
            return new Decimal(Decimal.ZERO);

        // Multiplying by One returns unchanged answer.
        if (right.approxEquals (Decimal.ONE))
            return new Decimal(this);

        // Get values to modify.
        // -- We want them as unsigned longs -- program only handles
        //  positive values for mantissas.
        value_left = this.mantissa;
        value_right = right.mantissa;
        exp_left = this.exponent;
        exp_right = right.exponent;

        // Set the sign to positive (will be fixed back later).
        if (value_left < 0)
        {
            // Each negative factor flips the sign flag; the loop below works on magnitudes only.
            is_negative = !is_negative;
            value_left = -value_left;
        }
        if (value_right < 0)
        {
            is_negative = !is_negative;
            value_right = -value_right;
        }

        // Scale down the larger factor until the product fits in a long.
        do {
            // The larger factor loses one digit per pass until Long.MAX_VALUE / smaller >= larger,
            // which guarantees the product fits. Example: 10^10 times 10^10 ends as 10^9 times
            // 10^9, product 10^18, with 2 added to the exponents.
            if (value_right > value_left) {
                if ( (Long.MAX_VALUE / value_left) < value_right ) {
                    value_right /= 10;
                    ++exp_right;
                    had_to_scale_down = true;
                    factors_not_divided = true;
                } else
                    factors_not_divided = false;
            } else {
                if ( (Long.MAX_VALUE / value_right) < value_left ) {
                    value_left /= 10;
                    ++exp_left;
                    had_to_scale_down = true;
                    factors_not_divided = true;
                } else
                    factors_not_divided = false;
            }
        } while (factors_not_divided);

        // Calculate the new exponent.
        exp_result = (short)(exp_left + exp_right);

        // Multiply the two digit sequences (mantissas).
        long ans = value_left * value_right;
        if (is_negative)
            ans = -ans;//Make sign where it belongs

        // Divide the result by powers of ten to get in desired range
        // This loop isn't needed if (had_to_scale_down == false).
        if (had_to_scale_down) {
            // value_left is reused as the larger scaled factor, the bound for the loop below.
            if (value_left < value_right)
                value_left = value_right; // just get signif of largest
            while (ans > value_left) {
                ans /= 10;
                ++exp_result;
            }
        }

        // Create a Decimal instance with the given values.
        result = new Decimal(ans, exp_result);
        // round() trims a mantissa that came out above Long.MAX_VALUE / 10.
        result.round();
        return result;
    }

    // =====================================================================
    // Divide function.
    // =====================================================================
    public Decimal divideLong(long divisor) {
        return divide(new Decimal(divisor, (short)0));
    }

    //---------------------------------------------------------------------
    /** Calculates this / divisor. */
    public Decimal divide (Decimal divisor) {
        short exp_this, exp_divisor, exp_result;
        long mant_this, mant_divisor;
        Decimal result;

        // HALF_PI, PI_OVER_SIX and PI_OVER_TWELVE call this during class initialization, and
        // TWO_PI and FOUR_PI call multiply. ONE and ZERO must therefore stay declared before them.
        if (divisor.approxEquals(Decimal.ONE))
            return new Decimal(this);

        // Get and prepare variables for simply dividing the digit sequence.
        exp_this = this.exponent;
        exp_divisor = divisor.exponent;
        mant_divisor = divisor.mantissa;
        // Division by zero yields a fresh NaN; the dividend is checked after this, so 0/0 is NaN
        // as well.
        if (mant_divisor == 0) return new Decimal(Decimal.NAN);
        mant_this = this.mantissa;
        if (mant_this == 0) return new Decimal(Decimal.ZERO);

        // Accumulates the digits of the quotient.
        long mant_mod = 0l;

        // Divide the digit sequences.
        do {
            // One long-division step: the integer quotient joins the accumulated digits and the
            // remainder carries on. Java's / and % truncate toward zero, so mixed signs give
            // consistently signed digits. Example 1/4: quotients 0, 2 and 25 while the remainder
            // goes 1 to 10, 2 to 20, then 0, and the exponent reaches -2, so the result is (25,
            // -2) = 0.25.
            mant_mod = mant_mod + mant_this / mant_divisor;
            mant_this = mant_this % mant_divisor;
            // Quotients that never terminate, such as 1/3, stop once the accumulated digits exceed
            // Long.MAX_VALUE / 10, about 18 digits.
            if (mant_this == 0
                    || Math.abs(mant_mod) > (Long.MAX_VALUE / 10))
                break;			// Stop when finished or overflow will occur.
            // When the remainder cannot take another digit, the divisor gives up its last digit
            // instead; raising exp_divisor keeps the same overall scale.
            if (Math.abs(mant_this) > (Long.MAX_VALUE / 10)) {
                // if we can't make room on the left, shift right.
                mant_divisor /= 10;
                ++exp_divisor;
            } else {
                // if possible do a more accurate division.
                mant_this *= 10;
                --exp_this;
            }
            mant_mod *= 10;
        } while (true);
        // Each extra remainder digit lowered exp_this and each dropped divisor digit raised
        // exp_divisor, so the difference places the point.
        exp_result = (short)(exp_this-exp_divisor);

        // Compute the final mantissa for the result.
        result = new Decimal(mant_mod, exp_result);

        // Reduce the size of the answer for better readability.
        result.normalize();
        return result;
    }

    //---------------------------------------------------------------------
    /** Removes trailing zeros from the mantissa and increments
     * the exponent accordingly.
     */
    public void normalize () {
        // Without this guard, 0 % 10 == 0 would loop forever.
        if (this.mantissa == 0)
            return;
        // Example: (1500, -3) becomes (15, -1).
        while (this.mantissa % 10 == 0) {
            this.mantissa /= 10;
            this.exponent++;
        }
    }

    //---------------------------------------------------------------------
    private void round () {
        // Only mantissas above Long.MAX_VALUE / 10 are touched; negative mantissas never are.
        if (this.mantissa <= Long.MAX_VALUE / 10)
            return;		// easy quick break
        // Trailing 9s are dropped as well, so the increment below cannot carry into an extra digit
        // and push the mantissa back over the bound.
        long dropped = 0;
        while (this.mantissa > Long.MAX_VALUE / 10
                || ((this.mantissa % 10) == 9)) {
            dropped = this.mantissa % 10;
            this.mantissa /= 10;
            this.exponent++;
        }
        // The last digit dropped is the highest one lost, and it decides the rounding.
        if (dropped >= 5)
            ++this.mantissa;// do the rounding
    }

    //---------------------------------------------------------------------
    /**
     * Check if this is exactly greater than the operand.
     */
    public boolean greaterThan(Decimal operand){
        // Exponents are aligned as in add, multiplying first and dividing only near overflow. A
        // division drops low digits, so values that differ only there do not compare as greater.
        long expA = this.exponent;
        long expB = operand.exponent;
        long mantA = this.mantissa;
        long mantB = operand.mantissa;
        while (expA != expB) {
            if (expA > expB) {	// exponent is higher (= lower in actual value)
                if (Math.abs(mantA) < (Long.MAX_VALUE / 10)) {
                    mantA *= 10;
                    expA--;
                } else {
                    mantB /= 10;
                    expB++;
                }
            } else if (expA < expB) {
                if (Math.abs(mantB) < (Long.MAX_VALUE / 10)) {
                    mantB *= 10;
                    expB--;
                } else {
                    mantA /= 10;
                    expA++;
                }
            }
        }
        return (mantA > mantB);
    }

    //---------------------------------------------------------------------
    public boolean lessThanLong(long operand)
    {
        return lessThan(new Decimal(operand, (short)0));
    }

    //---------------------------------------------------------------------
    /**
     * Check if this is exactly less than the operand.
     */
    public boolean lessThan(Decimal operand){
        // Same alignment as greaterThan, with the same loss of low digits when a division is
        // needed.
        long expA = this.exponent;
        long expB = operand.exponent;
        long mantA = this.mantissa;
        long mantB = operand.mantissa;
        while (expA != expB) {
            if (expA > expB) {
                if (Math.abs(mantA) < (Long.MAX_VALUE / 10)) {
                    mantA *= 10;
                    expA--;
                } else {
                    mantB /= 10;
                    expB++;
                }
            } else if (expA < expB) {
                if (Math.abs(mantB) < (Long.MAX_VALUE / 10)) {
                    mantB *= 10;
                    expB--;
                } else {
                    mantA /= 10;
                    expA++;
                }
            }
        }
        return (mantA < mantB);
    }

    //---------------------------------------------------------------------
    public boolean approxEquals(Decimal operand) {
        long expA = this.exponent;
        long expB = operand.exponent;
        long mantA = this.mantissa;
        long mantB = operand.mantissa;
        // Zero equals zero at any exponent, and identical pairs skip the loop.
        if ((mantA == 0 && mantB == 0) ||
                ((mantA == mantB) && (expA == expB)))	// if exactly equal.
            return true;
        // Return false if way too different
        long tmp = (expA-expB);
        // A long mantissa has at most 19 digits, so non-zero values whose exponents are more than
        // 20 apart cannot be equal; the cut also bounds the loop.
        if (tmp < -20 || tmp > 20) return false;

        while (expA != expB) {
            if (expA > expB) {
                if (Math.abs(mantA) < (Long.MAX_VALUE / 10)) {
                    mantA *= 10;
                    expA--;
                } else {
                    mantB /= 10;
                    expB++;
                }
            } else if (expA < expB) {
                if (Math.abs(mantB) < (Long.MAX_VALUE / 10)) {
                    mantB *= 10;
                    expB--;
                } else {
                    mantA /= 10;
                    expA++;
                }
            }
        }
        // When alignment had to divide, digits below the kept precision are ignored in this
        // comparison.
        return (mantA == mantB);
    }

    // =====================================================================
    // Unary operations.
    // =====================================================================

    /** Returns -this. */
    public Decimal negate () {
        return new Decimal(-this.mantissa, this.exponent);
    }

    //---------------------------------------------------------------------
    /** Returns the sine of an angle in radians. */
    public static Decimal sin (Decimal x) {
        Decimal result;

        // Normalize for Taylor expansion.
        while (x.greaterThan(Decimal.PI))
            x = x.subtract(Decimal.TWO_PI);
        // Range reduction into [-PI, PI] in steps of TWO_PI takes about |x| / (2 PI) passes.
        while (x.lessThan(Decimal.PI.negate()))
            x = x.add(Decimal.TWO_PI);

        // Specify Taylor expansion.
        Decimal power3  = x.multiply(x.multiply(x));
        // power3 to power9 hold x^3 to x^9. Each term adds two more factors of x and divides by
        // the next odd factorial, up to x^11 / 11!.
        Decimal term3   = power3.divideLong(6); // 3!
        Decimal power5  = x.multiply(x.multiply(power3));
        Decimal term5   = power5.divideLong(120); // 5!
        Decimal power7  = x.multiply(x.multiply(power5));
        Decimal term7   = power7.divideLong(5040); // 7!
        Decimal power9  = x.multiply(x.multiply(power7));
        Decimal term9   = power9.divideLong(362880); // 9!
        Decimal term11  = x.multiply(x.multiply(power9)).divideLong(39916800); // 11!

        // After a series of modifications, create a new Decimal for the result.
        result = (x.subtract(term3).add(term5).subtract(term7).add(term9).subtract(term11));

        // Results are snapped: beyond plus or minus 0.999999 to exactly 1 or -1, and inside plus
        // or minus 0.0005 to exactly 0.
        if (result.lessThan(new Decimal(-999999, (short)-6)))
            return new Decimal(-1);
        if (result.greaterThan(new Decimal(999999, (short)-6)))
            return new Decimal(1);
        if (result.greaterThan(new Decimal(-5, (short)-4)) &&
                result.lessThan(new Decimal(5, (short)-4)))
            return new Decimal(0);

        return result;
    }

    //---------------------------------------------------------------------
    /** Returns the cosine of an angle in radians. */
    public static Decimal cos (Decimal x) {
        Decimal result;

        // Normalize for Taylor expansion.
        while (x.greaterThan(Decimal.PI))
            x = x.subtract(Decimal.TWO_PI);
        while (x.lessThan(Decimal.PI.negate()))
            x = x.add(Decimal.TWO_PI);

        // Specify Taylor expansion.
        Decimal square  = x.multiply(x);
        Decimal term2   = square.divideLong(2); // 2!
        Decimal power4  = square.multiply(square);
        Decimal term4   = power4.divideLong(24); // 4!
        Decimal term6   = square.multiply(power4).divideLong(720); // 6!
        Decimal power8  = power4.multiply(power4);
        Decimal term8   = power8.divideLong(40320); // 8!
        Decimal term10  = power8.multiply(square).divideLong(3628800); // 10!

        // After a series of modifications, create a new Decimal for the result.
        result = Decimal.ONE.subtract(term2).add(term4).subtract(term6).add(term8).subtract(term10);

        // Same snapping to -1, 1 and 0 as in sin.
        if (result.lessThan(new Decimal(-999999, (short)-6)))
            return new Decimal(-1);
        if (result.greaterThan(new Decimal(999999, (short)-6)))
            return new Decimal(1);
        if (result.greaterThan(new Decimal(-5, (short)-4)) &&
                result.lessThan(new Decimal(5, (short)-4)))
            return new Decimal(0);

        return result;
    }

    //---------------------------------------------------------------------
    /** Returns the square root of the argument, or NaN for negative values. */
    public static Decimal sqrt (Decimal argument) {
        int scaleCount = 0;
        boolean inverted = false;
        if (argument.lessThan(ZERO))
            return new Decimal(Decimal.NAN);
        if (argument.approxEquals(ZERO))
            return new Decimal(Decimal.ZERO);
        if (argument.approxEquals(ONE))
            return new Decimal(Decimal.ONE);
        // Work with values above one.
        if (argument.lessThan(ONE)) {
            // Values below one are inverted so the scaling below only ever divides; the root is
            // inverted back at the end.
            argument = ONE.divide(argument);
            inverted = true;
        }
        // Take the even part of the exponent out; it is halved at the end.
        long halfExponent = argument.exponent / 2;
        Decimal reduced;
        // sqrt(m * 10^e) = sqrt(m * 10^(e - 2h)) * 10^h, with h = e / 2 truncated toward zero, so
        // the reduced value keeps exponent -1, 0 or 1. Each division by 16 is undone later by a
        // factor 4. Example: (400, 0) becomes 25, then 1.5625; its root 1.25 times 4 twice gives
        // 20.
        for (reduced = new Decimal(argument.mantissa, (short) (argument.exponent - halfExponent * 2));
                reduced.greaterThan(new Decimal(16)); reduced = reduced.divideLong(16)) {
            scaleCount++;
        }
        // Newton iterations.
        Decimal root = new Decimal(2);
        // Newton's step root = (root + reduced / root) / 2, run five times from 2; reduced is at
        // most 16 here.
        for (int iteration = 5; iteration > 0; iteration--) {
            root = root.add(reduced.divide(root)).divideLong(2);
        }
        // Undo the scaling by 16 (sqrt(16) == 4).
        while (scaleCount > 0) {
            scaleCount--;
            root = root.multiplyLong(4);
        }
        // root is always a fresh object from the arithmetic above, so writing its exponent cannot
        // alter a shared constant.
        root.exponent = (short) (root.exponent + halfExponent);
        if (inverted)
            root = ONE.divide(root);
        return root;
    }

    //---------------------------------------------------------------------
    /** Returns the tangent of an angle in radians. */
    public static Decimal tan (Decimal x) {
        Decimal cosphi = cos(x);
        // cos snaps results inside plus or minus 0.0005 to 0, so any input whose cosine lies in
        // that band gives NaN.
        if (cosphi.approxEquals(ZERO))
            return new Decimal(Decimal.NAN);
        else
            return sin(x).divide(cosphi);
    }

    //---------------------------------------------------------------------
    /**
     * Parses a number such as "-12.5", "0,25" or "1.5E3". The digits are
     * read in the given radix; at most 18 digits are kept.
     */
    public static Decimal parse (String text, int radix) {
        boolean negative = false;
        // An empty text throws StringIndexOutOfBoundsException here.
        if (text.charAt(0) == '-') {
            text = text.substring(1);
            negative = true;
        }
        // '.' takes priority; ',' is the separator only when no '.' appears. A text with both,
        // such as "1,234.5", fails in Long.parseLong.
        char separator = '.';
        int separatorIndex = text.indexOf(separator);
        if (separatorIndex < 0) {
            separator = ',';
            separatorIndex = text.indexOf(separator);
        }
        long exponent = 0;
        // Upper-case 'E' is looked for first; the part after it is parsed as a base-10 long.
        int exponentIndex = text.indexOf('E');
        if (exponentIndex == -1)
            exponentIndex = text.indexOf('e');
        if (exponentIndex != -1) {
            exponent = Long.parseLong(text.substring(exponentIndex + 1));
            text = text.substring(0, exponentIndex);
        }
        if (separatorIndex != -1) {
            // Every digit after the separator lowers the exponent.
            for (int i = separatorIndex + 1; i < text.length() && Character.isDigit(text.charAt(i)); i++)
                exponent--;
            // Remove the separator and leading zeros.
            for (text = new StringBuffer().append(text.substring(0, separatorIndex))
                    .append(text.substring(separatorIndex + 1)).toString();
                    text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != separator;
                    text = text.substring(1)) {
            }
        }
        // Example: "0.05" gives exponent -2 and text "005", stripped to "5", so the result is (5,
        // -2). Leading zeros are removed only when a separator was present.
        int length = text.length();
        StringBuffer buffer = new StringBuffer(text);
        // Drop digits that do not fit into a long.
        for (; length > 18; length--) {
            // Digits beyond 18 are cut, not rounded, and each one raises the exponent by one; 18
            // decimal digits always fit in a long.
            buffer.deleteCharAt(length - 1);
            exponent++;
        }
        long value = Long.parseLong(buffer.toString(), radix);
        if (negative)
            value = -value;
        // The cast narrows the long exponent, so values outside the short range wrap around.
        Decimal result = new Decimal(value, (short) exponent);
        // Trailing zeros go into the exponent: "1.50" becomes (15, -1).
        result.normalize();
        return result;
    }

    //---------------------------------------------------------------------
    /** Returns the arc cosine of a specified number. */
    public static Decimal acos (Decimal cosine) {
        Decimal result = asin(cosine);
        // A NaN from asin is passed on rather than subtracted from.
        if (result.isNaN())
            return result;
        return (HALF_PI.subtract(result));
    }

    //---------------------------------------------------------------------
    /** Returns the arc sine of a specified number. */
    public static Decimal asin (Decimal sine) {
        // Plus and minus one are answered directly because sqrt(1 - x*x) would be 0 and the
        // division below would give NaN. For 1 the shared HALF_PI itself is returned, not a copy.
        // Otherwise asin(x) = atan(x / sqrt(1 - x^2)).
        if (sine.lessThan(ONE.negate())
                || sine.greaterThan(ONE))
            return new Decimal(Decimal.NAN); // Domain error
        else if (sine.approxEquals(ONE.negate()))
            return HALF_PI.negate();
        else if (sine.approxEquals(ONE))
            return HALF_PI;
        else
            return atan((sine).divide(
                    sqrt(ONE.subtract(sine.multiply(sine)))));
    }

    //---------------------------------------------------------------------
    /** Returns the arc tangent of a specified number. */
    public static Decimal atan (Decimal x) {

        //Handle negative arguments.
        boolean invertSign = false;
        // atan is odd, so the sign is removed here and restored at the end.
        if (x.lessThan(ZERO)) {
            x = x.negate();
            invertSign = true;
        }

        //Handle extreme arguments.
        boolean invertProduct = false;
        // For x > 1, atan(x) = PI/2 - atan(1/x), applied at the end.
        if (x.greaterThan (ONE)) {
            x = ONE.divide(x);
            invertProduct = true;
        }
        int rangeCount = 0;
        // Each pass maps x = tan(t) to tan(t - PI/6) = (x*SQRT3 - 1) / (x + SQRT3), until x is at
        // most PI_OVER_TWELVE. PI_OVER_SIX is added back once per pass below.
        while (x.greaterThan (PI_OVER_TWELVE)) {
            ++rangeCount;
            Decimal reciprocal = ONE.divide(x.add(SQRT3));
            x = ((x.multiply(SQRT3)).subtract(ONE)).multiply(reciprocal);
        }

        //Calulate the atan using rational approximation.
        Decimal xSquared = x.multiply(x);
        Decimal c = new Decimal (60310579L, (short)-8);//0.60310579;
        Decimal a = new Decimal (14087812L, (short)-7);//(double)1.4087812;
        Decimal b = new Decimal (55913709L, (short)-8);//(double)0.55913709;
        Decimal i = new Decimal (5160454L, (short)-8);//(double)0.05160454;
        // Rational approximation atan(x) = x * (c + b / (x^2 + a) - i * x^2), evaluated on the
        // reduced x.
        Decimal sum = xSquared.add(a);
        sum = b.divide(sum).add (c);
        Decimal subSum = xSquared.multiply (i);
        sum = sum.subtract(subSum).multiply(x);

        //Correct for range errors.
        while (rangeCount > 0) {
            sum = sum.add(PI_OVER_SIX);
            --rangeCount;
        }
        if (invertProduct) sum = HALF_PI.subtract(sum);
        if (invertSign)    sum = sum.negate();
        return sum;
    }

    //---------------------------------------------------------------------
    /** Returns e to the power of x. */
    public static Decimal expTaylor (Decimal x) {
        //check for values near zero.
        if (x.approxEquals(ZERO))
            return new Decimal(ONE);
        else {
            Decimal sum = (new Decimal(ONE));
            long n = 1;
            // Negative arguments are computed as 1 / e^|x|, so the series never alternates in
            // sign.
            boolean negative = x.lessThan(ZERO);
            if (negative)
                x = x.negate();
            // Expand Taylor series; each term is the previous one times x / k.
            Decimal term = new Decimal(x).divideLong(n);
            // Terms x^1/1! through x^48/48! are added; each pass adds the current term before
            // forming the next.
            for (long k = 2; k < 50; k++) {
                sum = (sum.add(term));
                term = term.multiply(x).divideLong(k);
            }
            if (negative)
                return ONE.divide(sum);
            return sum;
        }
    }

    //---------------------------------------------------------------------
    /**
     * Natural logarithm by the series
     * ln(x) = 2 * (y + y^3/3 + y^5/5 + ...) with y = (x-1)/(x+1).
     */
    private static Decimal lnSeries (Decimal x){
        // Zero and negative input give NaN. For x > 0, |y| < 1 and the series converges, more
        // slowly as x moves away from 1.
        if (!x.greaterThan (ZERO))
            return new Decimal(Decimal.NAN);
        Decimal sum = new Decimal(ZERO);
        Decimal Yi = x.subtract(ONE).divide(x.add(ONE));
        Decimal term = new Decimal(Yi);
        Decimal SquaredYi = term.multiply(Yi);
        long number = 1;
        // number runs over the odd values 1 to 49, 25 terms; term holds y^number.
        while (number < 50) {
            sum = sum.add(term.divideLong (number));
            term = (term.multiply(SquaredYi));
            number += 2;
        }
        return sum.multiplyLong(2);
    }

    //---------------------------------------------------------------------
    /** Returns the natural (base e) logarithm of the argument. */
    public static Decimal ln (Decimal argument) {
        // Handle values extremely close to zero.
        if (!argument.greaterThan(ZERO))
            return new Decimal(Decimal.NAN);
        // The series converges slowly far below 1, so small values use ln(x) = -ln(1/x).
        if (argument.lessThan(new Decimal(5, (short)-1)))
            return ln(ONE.divide(argument)).negate();
        // lnSeries(0.5) is ln(1/2), which is negative, so subtracting it below adds ln 2.
        Decimal lnHalf = lnSeries(new Decimal(5, (short)-1));
        int n = 0; // number of halvings.
        // Handle big values by halving them.
        while (argument.greaterThan (ONE)) {
            argument = argument.divideLong (2); // Avoids overflow.
            ++n;
        }
        // An argument that started above 1 is now in (0.5, 1]; 100 took 7 halvings to reach
        // 0.78125.
        Decimal r = lnSeries (argument);
        int i = 0;
        // Add ln(2) back for every halving.
        for ( ; i < n; ++i)
            r = r.subtract(lnHalf);
        return r;
    }

    //---------------------------------------------------------------------
    /**
     * Computes the logarithm of the argument
     * (arg = x * 10^n => log(arg) = n + log(x))
     */
    public static Decimal log10 (Decimal argument) {
        if (!argument.greaterThan (ZERO))
            return new Decimal(Decimal.NAN);
        int n;
        // Large values are divided into (0.1, 1] and small ones multiplied into [1, 10), with n
        // counting the powers of ten; 1 itself takes the else branch and yields 0. Example: 250
        // goes to 0.25 with n = 3, and 3 + log10(0.25) is about 2.398.
        if (argument.greaterThan (ONE)) {
            // Handle big values.
            n = 0;
            // Reduce range with 10th power.
            while (argument.greaterThan (ONE)) {
                argument = argument.divideLong (10);
                ++n; // log10 increases with higher argument.
            }
        } else {
            // Handle small values.
            n = 0;
            // Increase range with 10th power.
            while (argument.lessThan(ONE)) {
                argument = argument.multiplyLong(10);
                --n; // log10 decreases with lower argument.
            }
        }
        Decimal result = new Decimal(n);
        // An exact power of ten lands on 1 and skips ln, so log10(1000) is exactly 3.
        if (!argument.approxEquals(ONE)) {
            Decimal logarithmArgument = ln(argument);
            result = result.add(logarithmArgument.divide(LN10));
        }
        return result;
    }

    //---------------------------------------------------------------------
    /** Returns a specified number raised to the specified power. */
    public static Decimal pow (Decimal argument, Decimal power) {
        // A zero base is checked first, so 0^0 and 0 to a negative power both give 0.
        if (argument.approxEquals(ZERO))
            return new Decimal(Decimal.ZERO); // Do not raise to power when 0
        if (argument.approxEquals(ONE))
            return new Decimal(Decimal.ONE);  // 1^anything is 1.

        if (power.approxEquals(ZERO))
            return new Decimal(Decimal.ONE);
        else if (power.approxEquals(ONE))
            return new Decimal(argument);

        // The power counts as an integer when it equals its truncated value. Such powers use |n| -
        // 1 repeated multiplications, so the cost grows with |n|. Example: 2^-3 multiplies up to 8
        // and returns 1/8 = 0.125.
        long longPower = power.toLongValue();
        if (power.approxEquals(new Decimal(longPower))) {
            boolean inverse = power.lessThanLong(0);
            Decimal returnValue = new Decimal (argument);
            for (long i = 1; i < (inverse ? -longPower : longPower); ++i)
                returnValue = returnValue.multiply(argument);
            if (inverse)
                return ONE.divide(returnValue);
            else
                return returnValue;
        }

        // Base power is ok.
        if (argument.greaterThan(ZERO))
            return expTaylor (power.multiply(ln(argument)));
        // negative number.
        return new Decimal(Decimal.NAN);
    }

    //---------------------------------------------------------------------
    /** Return the absolute (unsigned) value of n.
     * @param n the decimal to get the absolute value of
     * @return Get |n|.
     */
    public static Decimal abs (Decimal n) {
        if (n.mantissa < 0)
            return n.negate();
        else
            return new Decimal (n);
    }

    //---------------------------------------------------------------------
    /**
     * Rounds x to nearest multiple of 10^-digitsAfterRadix, e.g
     * with digitsAfterRadix = 2 roundTo(123.4567, 2) = 123.46
     * Different roundBehavior modes are available: 1 rounds up,
     * 2 rounds down, any other value rounds to nearest.
     */
    public static Decimal roundTo (Decimal x,
            int digitsAfterRadix,
            int roundBehavior) {
        long m = x.mantissa;
        // i is minus the number of mantissa digits to drop. Example: roundTo(123.4567, 2, 0) on
        // (1234567, -4) gives i = -2, d = 100 and mm = 1234500. The dropped 67 is at least 50, so
        // mm = 1234600, normalized to (12346, -2) = 123.46.
        int i = x.exponent + digitsAfterRadix;
        // When i >= 0, x itself is returned, not a copy.
        if (i < 0) {
            long d = 1;
            // 10^19 does not fit in a long, so dropping 19 or more digits returns the shared ZERO
            // for every roundBehavior.
            if (i <= -19)
                return ZERO;		//big loss of precision
            while (i < 0) {
                d *= 10;  // avoids Math.pow() conversion to/from double
                ++i;
            }
            // Long division truncates toward zero, so mm is the truncated value for either sign.
            long mm = (m / d) * d;
            switch (roundBehavior) {
            case 1: // round up
                {
                    // Only a positive x that loses digits moves up; truncation already raised a
                    // negative one.
                    if (m > mm)
                        mm += d;
                    break;
                }
            // Mode 2 keeps that truncation, which for a negative x moves toward zero: -1.25 to one
            // digit gives -1.2.
            case 2: // round down
                {
                    break;
                }
            default: // round to nearest
                {
                    // Decided on the magnitude and applied away from zero, so halves round away
                    // from zero: -1.25 gives -1.3.
                    long digitToLose = (Math.abs(m) % d);
                    if (digitToLose >= (d / 2)) {
                        if (mm >= 0)
                            mm += d;
                        else
                            mm -= d;
                    }
                    break;
                }
            }
            // mm keeps the exponent of x with zeros in the dropped places; normalize folds them
            // into the exponent.
            Decimal res = new Decimal(mm, x.exponent);
            res.normalize();
            return res;
        } else // nothing to round
            return x;
    }

    //---------------------------------------------------------------------
    /** Returns the fractional part of a specified number. */
    public static Decimal fraction (Decimal x) {
        // Mode 2 truncates toward zero, so the fraction carries the sign of x: -2.75 gives -2.75 -
        // (-2) = -0.75.
        return x.subtract(roundTo(x,0,2)); // returns signed fraction
    }
}
