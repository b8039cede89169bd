package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 *Basic utility functions.
 */
public final class Utils
{
  /**
   * These are separate instances from Boolean.TRUE and Boolean.FALSE, so identity checks against
   * them only hold for values from toBoolean or parseBoolean.
   */
  public static final Boolean          TRUE        = new Boolean(true);
  public static final Boolean          FALSE       = new Boolean(false);

  /** The class of strings. */
  public static final Class            stringClass = "\t\n\r\b\f\\\"'".getClass();

  /** The class of the boolean values {@link #TRUE} and {@link #FALSE}. */
  public static final Class            booleanClass = TRUE.getClass();
  /**
   * Class constants come from sample instances so type checks can compare getClass() results
   * directly.
   */
  public static final Class            dateClass   = new Date().getClass();
  public static final Class            decimalClass = Decimal.ONE.getClass();

  /** Date order. */
  private static int dateOrder = 0;

  /** Clock mode constant. */
  private static int clockMode = 0;

  /** Date separator character. */
  private static char dateSeparator = '/';

  /**
   *Tests two objects for equality, compensating for null.
   *
   *@param object0 The first object.
   *@param object1 The second object.
   *
   *@return True only if object0 and object1 are equal.
   */
  public static boolean objectsEqual(Object object0, Object object1)
  {
    // Two nulls count as equal, and a null first argument never reaches equals.
    return object0 == object1 || object0 != null && object0.equals(object1);
  }

  /**
   *Searches an array for a particular object.
   *
   *@param object An object to search for.
   *@param array An array of objects.
   *
   *@return The index of the first occurrance of the object within
   * the array or -1 if the object was not found.
   */
  public static int indexOf(Object object, Object[] array)
  {
    // A null object matches the first null element.
    for (int i = 0; i < array.length; i++)
      if (objectsEqual(array[i], object))
        return i;
    return -1;
  }

  /**
   *Returns the date order.
   *
   *@return The date order.
   */
  public static int getDateOrder()
  {
    return dateOrder;
  }

  /**
   *Sets the date order.
   *
   *@param dateOrder The date order.
   */
  public static void setDateOrder(int dateOrder)
  {
    Utils.dateOrder = dateOrder;
  }

  /**
   *Returns the clock mode.
   *
   *@return The clock mode.
   */
  public static int getClockMode()
  {
    return clockMode;
  }

  /**
   *Sets the clock mode.
   *
   *@param clockMode The clock mode.
   */
  public static void setClockMode(int clockMode)
  {
    Utils.clockMode = clockMode;
  }

  /**
   *Returns the date separator character.
   *
   *@return The date separator character.
   */
  public static char getDateSeparator()
  {
    return dateSeparator;
  }

  /**
   *Sets the date separator character.
   *
   *@param dateSeparator The date separator character.
   */
  public static void setDateSeparator(char dateSeparator)
  {
    Utils.dateSeparator = dateSeparator;
  }

  /**
   *Parses a date or time string.  The date or time string is parsed. If any
   *invalid characters are encountered or any other error occurs, an
   *IllegalArgumentException is thrown. If successful, inputDate is set
   *to the date represented by the given date/time.  The input date may be null
   *or an existing date that receives the result. The time
   *will be zeroed for a date only format and the date reference time will be
   *zeroed for a time only format.
   *
   *@param dateString The date/time string.
   *@param inputDate The input date or null.
   *
   *@return The format of the date parsed.
   *
   *@exception  IllegalArgumentException If the string cannot be parsed
   * correctly.
   */
  public static int parseDate(String dateString, Date inputDate)
    throws IllegalArgumentException
  {
    if (dateString == null)
      throw new IllegalArgumentException();

    int length = dateString.length();
    if (length == 0)
      throw new IllegalArgumentException();
    int index = 0;

    char separator = ' ';

    boolean optional = false;
    // The 1970-01-01 defaults stay in place for a time-only string, which classifyDate then
    // reports as time only.
    int year = 1970;
    int month = 1;
    int day = 1;
    int minute = 0;
    int second = 0;
    int ampmHour = 0;
    int digits = 0;
    // States: 0 is the first date field, 1 the second, 2 the year, 4 the hour after a date, 5 the
    // minute, 6 the second, and 7 follows AM/PM. The result is 1 for date only, 2 for time only
    // and 0 for both, matching formatDate and classifyDate.
    int state = 0;
    int temp = -1;
    int result = -1;
    while (true)
    {
      char nextChar = dateString.charAt(index++);
      if (Character.isDigit(nextChar))
      {
        // A digit after whitespace is allowed only while the year is read. The pending number
        // becomes the year and the new digit starts the hour, as in "5/3/2024 14:30".
        if (optional)
        {
          if (state != 2)
          {
            result = -1;
            break;
          }

          year = temp;
          temp = -1;
          digits = 0;
          optional = false;
          state = 4;
        }

        // The year may have up to four digits and every other field two.
        if (digits >= 4 || digits >= 2 && state != 2)
        {
          result = -1;
          break;
        }

        if (temp == -1)
          temp = nextChar - '0';
        else
          temp = temp * 10 + (nextChar - '0');

        digits++;
      }
      else if (nextChar == '/' || nextChar == '-' || nextChar == '.')
      {
        if (!optional && temp == -1)
        {
          result = -1;
          break;
        }

        // The first separator fixes the kind, so "5/3-24" is rejected.
        if (separator == ' ')
          separator = nextChar;
        else if (separator != nextChar)
        {
          result = -1;
          break;
        }

        if (state == 0)
        {
          // Date order 0 or 2 puts the day first and other values the month first. For example,
          // "05/03/24" is 5 March under order 0 and 3 May under order 1.
          if (dateOrder == 0 || dateOrder == 2)
            day = temp;
          else
            month = temp;

          result = 1;
        }
        else if (state == 1)
        {
          if (dateOrder == 0 || dateOrder == 2)
            month = temp;
          else
            day = temp;
        }
        else
        {
          result = -1;
          break;
        }

        temp = -1;
        digits = 0;
        optional = false;
        state++;
      }
      else if (nextChar == ':')
      {
        if (!optional && temp == -1)
        {
          result = -1;
          break;
        }

        if (state == 0) // Time only: hour read - state 0 --> 5
        {
          ampmHour = temp;
          result = 2;
          state = 5;
        }
        else if (state == 4) // Date and time: hour read - state 4 --> 5
        {
          ampmHour = temp;
          result = 0;
          state = 5;
        }
        else if (state == 5) // Minute read - state 5 --> 6
        {
          minute = temp;
          state = 6;
        }
        else
        {
          result = -1;
          break;
        }

        temp = -1;
        digits = 0;
        optional = false;
      }
      else if (nextChar == ' ' || nextChar == '\t')
      {
        // Whitespace after a number marks it as complete. Whitespace elsewhere is skipped.
        optional = temp != -1;
      }
      else if (nextChar == 'A' || nextChar == 'a' || nextChar == 'P'
               || nextChar == 'p')
      {
        if (!optional && temp == -1)
        {
          result = -1;
          break;
        }

        // An A or P must be followed by an M, so it cannot be the last character.
        if (index >= length)
        {
          result = -1;
          break;
        }

        boolean isPm = nextChar == 'p' || nextChar == 'P';
        // Hour 12 counts as 0 and a PM suffix adds 12, so "3:15pm" gives hour 15 and "12:30am"
        // hour 0.
        if (ampmHour == 12)
          ampmHour = 0;
        if (isPm)
          ampmHour += 12;

        nextChar = dateString.charAt(index++);
        if (nextChar != 'm' && nextChar != 'M')
        {
          result = -1;
          break;
        }

        if (state == 5)
          minute = temp;
        else if (state == 6)
          second = temp;
        else
        {
          result = -1;
          break;
        }

        temp = -1;
        digits = 0;
        optional = false;
        state = 7;
      }
      else
      {
        result = -1;
        break;
      }

      if (index != length)
        continue;

      // At the end, a number still being read is stored according to the state. Without a pending
      // number, the string may only end in state 3 or after an AM/PM suffix.
      if (!optional && temp == -1)
      {
        if (state != 3 && state != 7)
          result = -1;
        break;
      }

      if (state == 2)
        year = temp;
      else if (state == 5)
        minute = temp;
      else if (state == 6)
        second = temp;
      else
        result = -1;
      break;
    }

    if (result == -1)
      throw new IllegalArgumentException();

    // For example, "25/12/2024 09:30" under date order 0 gives 25 December 2024 09:30:00 and
    // returns 0.
    buildDate(inputDate,
              year,
              month,
              day,
              ampmHour,
              minute,
              second,
              0);
    return result;
  }

  /**
   *Makes a date.
   *
   *@param output The output date or null.
   *@param year The year.
   *@param month The month.
   *@param day The day.
   *@param hour The hour.
   *@param minute the minute.
   *@param second The second.
   *@param millisecond The millisecond.
   *
   *@return The date.
   */
  public static Date buildDate(Date output,
                               int year,
                               int month,
                               int day,
                               int hour,
                               int minute,
                               int second,
                               int millisecond)
  {
    // Years below 1000 are offsets from 2000, so 24 becomes 2024.
    if (year < 1000)
      year += 2000;

    // The calendar uses the default time zone. Every field is set below, so nothing of the current
    // time remains.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DATE, day);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, second);
    calendar.set(Calendar.MILLISECOND, millisecond);

    Date result = calendar.getTime();
    // Calendar is lenient by default and rolls out-of-range fields over. Reading them back rejects
    // values such as 31 February or hour 25. Seconds and milliseconds are not checked.
    if (calendar.get(Calendar.DATE) != day
        || calendar.get(Calendar.MONTH) != month-1
        || calendar.get(Calendar.HOUR_OF_DAY) != hour
        || calendar.get(Calendar.MINUTE) != minute)
      throw new IllegalArgumentException();

    // A given date is updated in place and returned. Otherwise the new date is returned.
    if (output == null)
      output = result;
    else
      output.setTime(result.getTime());

    return output;
  }

  /**
   *Breaks up a date into its components.  The date parameter is broken down
   *into it component parts and stored in the date field array.  The returned
   *date field array is an integer array of 7 elements: the year, the month,
   *the day, the hour, the minute, the second, and the millisecond. If a null
   *array is passed in, then this parameter is allocated.
   *
   *@param dateComponents An array to fill with date parts or null.
   *@param inputDate The date to break up.
   *
   *@return The array.
   */
  public static int[] dateToFields(int[] dateComponents, Date inputDate)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(inputDate);

    // A supplied array must have at least seven elements.
    if (dateComponents == null)
      dateComponents = new int[7];

    dateComponents[0] = calendar.get(Calendar.YEAR);
    // Calendar months are zero-based, while the array holds 1 to 12.
    dateComponents[1] = calendar.get(Calendar.MONTH) + 1;
    dateComponents[2] = calendar.get(Calendar.DATE);
    dateComponents[3] = calendar.get(Calendar.HOUR_OF_DAY);
    dateComponents[4] = calendar.get(Calendar.MINUTE);
    dateComponents[5] = calendar.get(Calendar.SECOND);
    dateComponents[6] = calendar.get(Calendar.MILLISECOND);

    return dateComponents;
  }

  /**
   *Returns the type of the given date.
   *
   *@param inputDate The date.
   *
   *@return One of the following:
   * <blockquote><pre>
   * 0 -- date/time
   * 1 -- date only
   * 2 -- time only
   *</pre></blockquote>
   */
  public static int classifyDate(Date inputDate)
  {
    int result = 0;

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(inputDate);

    // The time test runs first, so 00:00:00 on 1970-01-01 is reported as date only. Milliseconds
    // are ignored.
    if (calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
        calendar.get(Calendar.MINUTE) == 0 &&
        calendar.get(Calendar.SECOND) == 0)
    {
      result = 1;
    }
    else if (calendar.get(Calendar.YEAR) == 1970 &&
             calendar.get(Calendar.MONTH) == 0 &&
             calendar.get(Calendar.DATE) == 1)
    {
      result = 2;
    }

    return result;
  }

  /**
   *Returns a formatted string representation of a date. The order of the
   *date fields follows the date order, the hour follows the clock mode.
   *<BLOCKQUOTE><PRE>
   *0        The string contains the date and the time.
   *1        The string contains the date.
   *2        The string contains HH:MM.
   *</PRE></BLOCKQUOTE>
   *
   *@param dateTime A date/time object.
   *@param format The format, as defined above.
   *
   *@return A string representation of the datetime.
   */
  public static String formatDate(Date dateTime, int format)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(dateTime);

    StringBuffer dateString = new StringBuffer();
    if (format == 1 || format == 0)
    {
      // Order 0 or 2 writes the day and then the month, and other orders the reverse. Each part is
      // padded to two digits.
      int date = dateOrder == 0 || dateOrder == 2 ?
                 calendar.get(Calendar.DATE) :
                 calendar.get(Calendar.MONTH) + 1;
      if (date < 10)
        dateString.append('0');
      dateString.append(date);
      dateString.append(dateSeparator);

      date = dateOrder == 0 || dateOrder == 2 ?
             calendar.get(Calendar.MONTH) + 1 :
             calendar.get(Calendar.DATE);
      if (date < 10)
        dateString.append('0');
      dateString.append(date);
      dateString.append(dateSeparator);

      date = calendar.get(Calendar.YEAR);
      // Orders 0 and 1 write a two-digit year and others the full year. For example, 5 March 2024
      // under order 0 becomes "05/03/24".
      if (dateOrder == 0 || dateOrder == 1)
      {
        date %= 100;
        if (date < 10)
          dateString.append('0');
        dateString.append(date);
      }
      else
        dateString.append(date);
    }

    if (format == 2 || format == 0)
    {
      if (format == 0)
        dateString.append(' ');

      // Clock mode 1 uses the 12-hour field, which runs 0 to 11, and appends AM or PM with no
      // space, as in "02:07PM".
      int hour = clockMode == 1 ?
                 calendar.get(Calendar.HOUR) :
                 calendar.get(Calendar.HOUR_OF_DAY);
      if (hour < 10)
        dateString.append('0');
      dateString.append(hour);
      dateString.append(':');
      hour = calendar.get(Calendar.MINUTE);
      if (hour < 10)
        dateString.append('0');
      dateString.append(hour);

      if (clockMode == 1)
      {
        if (calendar.get(Calendar.AM_PM) == Calendar.AM)
          dateString.append("AM");
        else
          dateString.append("PM");
      }
    }

    return dateString.toString();
  }

  /**
   *Converts to days.
   *
   *@param date A date/time.
   *
   *@return The date/time as day/time float.
   */
  public static final Decimal toDay(Date date)
  {
    // A day is 86400000 milliseconds counted from the epoch in UTC. For example, 129600000 ms
    // gives 1.5.
    Decimal computed = new Decimal(date.getTime());
    computed = computed.divideLong(86400000L);
    return computed;
  }

  /**
   *Converts from days.
   *
   *@param day A day.
   *
   *@return The day as a date/time.
   */
  public static final Date fromDay(Decimal day)
  {
    // This is the inverse of toDay: 1.5 gives 129600000 ms after the epoch.
    Decimal computed = day.multiplyLong(86400000L);
    computed = Decimal.roundTo(computed, 0, 0);
    return new Date(computed.toLongValue());
  }

  /**
   *Converts to a boolean object.
   *
   *@param value A boolean value.
   *
   *@return The boolean as a boolean object.
   */
  public static final Boolean toBoolean(boolean value)
  {
    // Always returns one of the shared constants, never a new object.
    return value ? TRUE : FALSE;
  }

  /**
   * Parses a boolean literal, ignoring case.
   *
   * @return The literal as a boolean object.
   */
  public static Boolean parseBoolean(String c) throws IllegalArgumentException
  {
    if (c == null)
      throw new IllegalArgumentException();

    // Case is ignored, but surrounding whitespace is not trimmed.
    String upper = c.toUpperCase();
    if ("TRUE".equals(upper))
      return TRUE;
    if ("FALSE".equals(upper))
      return FALSE;
    throw new IllegalArgumentException();
  }

  /**
   * Converts a byte array to a hexadecimal byte array.
   *
   * @param b a byte array to convert
   */
  public static byte[] toHex(byte[] b)
  {
    // Writes two ASCII characters per input byte, high nibble first, in uppercase. For example,
    // 0x3C gives "3C".
    byte[] r = new byte[b.length * 2];
    int q = 0;
    for (int p = 0; p < b.length; p++)
    {
      // Masking before the shift keeps the sign of a negative byte out of the digit.
      r[q++] = hexDigitByte((b[p] & 0xF0) >> 4);
      r[q++] = hexDigitByte(b[p] & 0x0F);
    }
    return r;
  }

  /**
   * Returns the byte for a hexadecimal digit for the given integer.
   *
   * @param digit an integer in the range 0-15
   */
  public static byte hexDigitByte(int digit)
  {
    // Values outside 0 to 15 are not checked.
    if (digit < 10)
      return (byte) ('0' + digit);
    else
      return (byte) ('A' + digit - 10);
  }

  /**
   * Encodes a URL.
   *
   * @param source The bytes to encode.
   *
   * @return The URL with special characters encoded.
   */
  public static byte[] urlEncode(byte[] source)
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(source.length);
    boolean changed = false;
    for (int p = 0; p < source.length; p++)
    {
      byte c = source[p];
      // Letters, digits and "-_.*" pass through, space becomes '+', and every other byte becomes
      // %XX.
      if (c == ' ' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
        || c >= '0' && c <= '9' || c == '-' || c == '_'
        || c == '.' || c == '*')
      {
        if (c == ' ')
        {
          c = '+';
          changed = true;
        }
        buffer.write(c);
      }
      else
      {
        buffer.write('%');
        // The mask after the shift keeps negative bytes in range, so byte 0xE9 becomes "%E9".
        buffer.write(hexDigit((source[p] >> 4) & 0xF));
        buffer.write(hexDigit(source[p] & 0xF));
        changed = true;
      }
    }
    // When nothing changed, the input array itself is returned rather than a copy.
    return changed ? buffer.toByteArray() : source;
  }

  /**
   * Returns the hexadecimal digit for the given integer.
   * @param digit an integer in the range 0-15
   */
  public static char hexDigit(int digit)
  {
    if (digit < 10)
      return (char) ('0' + digit);
    else
      return (char) ('A' + digit - 10);
  }

  /**
   * Decodes a URL.
   *
   * @param str The encoded text.
   *
   * @return The URL with special characters decoded.
   */
  public static String urlDecode(String str) throws IllegalArgumentException
  {
    StringBuffer buffer = new StringBuffer();
    char c;
    boolean changed = false;
    int q, l = str.length();
    p:
    for (int p = 0; p < l; p++)
    {
      switch (c = str.charAt(p))
      {
        case '+':
        {
          buffer.append(' ');
          changed = true;
          break;
        }
        case '%':
        {
          try
          {
            // Each escape takes three characters, so this bounds the number of bytes left in the
            // string.
            byte[] bytes = new byte[(l - p) / 3];
            q = 0;
            // A run of consecutive escapes is decoded as one byte array so multi-byte sequences
            // stay together. The bytes are converted with the platform default charset.
            while (p + 2 < l && c == '%')
            {
              String value = str.substring(p + 1, p + 3);
              bytes[q++] = (byte) Integer.parseInt(value, 16);
              p += 3;
              if (p < l)
                c = str.charAt(p);
              else
                break;
            }
            // A '%' with fewer than two characters after it is rejected.
            if (p < l && c == '%')
              throw new IllegalArgumentException("Url decode error!");
            else
              buffer.append(new String(bytes, 0, q));
            changed = true;
            // p already points past the escapes; undo the loop increment
            p--;
            continue p;
          }
          catch (NumberFormatException e)
          {
            // Non-hex characters after '%' surface as IllegalArgumentException.
            throw new IllegalArgumentException("Url decode error!: "
                                               + e.getMessage());
          }
        }
        default:
          buffer.append(c);
      }
    }
    // An unchanged string is returned as the same object.
    return changed ? buffer.toString() : str;
  }

  /**
   * Splits a string into sequential substrings separated by the given
   * character.
   *
   * @param text The text to split.
   * @param sequence The extracted strings.
   * @param separator The separating character.
   */
  public static void split(String text, Vector sequence, char separator)
  {
    // Empty text adds nothing. Elements are appended to whatever the vector already holds.
    if (text.length() == 0)
      return;

    int current = 0;
    int next;
    while (current < text.length())
    {
      next = text.indexOf(separator, current);
      if (next == -1)
      {
        sequence.addElement(text.substring(current));
        break;
      }
      else
      {
        sequence.addElement(text.substring(current, next));
        current = next + 1;
      }
    }
    // A trailing separator yields a final empty element, so "a,,b," gives "a", "", "b", "".
    if (current == text.length())
      sequence.addElement("");
  }

  /**
   * Sorts a range of an array of strings, starting at index from, using
   * a straight insertion sort.
   *
   * @param strings The array of strings.
   * @param ascending if true sort from low to high if false sort from high
   * to low.
   * @param from The first index of the array to be sorted inclusive.
   * @param length The number of indexes to sort.  
   */
  public static void insertionSort(String[] strings, boolean ascending,
                                   int from, int length)
  {
    int to = from + length;
    // The loop starts at from + 1, so a length of 0 or 1 leaves the array unchanged.
    for (int p = from; ++p < to; )
    {
      String key = strings[p];
      int q = p;
      String nextKey = strings[q-1];
      // Equal keys are shifted too, so the original order of equal strings is not kept. Null
      // elements are not allowed.
      while (ascending ? key.compareTo(nextKey) <= 0 : key.compareTo(nextKey) >= 0)
      {
        strings[q] = nextKey;
        // Stops at the first index of the range, so nothing before from is read or moved.
        if (from == q - 1)
        {
          q--;
          break;
        }
        q--;
        nextKey = strings[q-1];
      }
      strings[q] = key;
    }
  }
}
