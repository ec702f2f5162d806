package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.perm.C42Scope;
import com.renrilin.perm.C42Sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

public class LangUtils
{
   private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*");
   private static final Pattern SLASHES = Pattern.compile(".*[\\/\\\\].*");

   private LangUtils()
   {
   }

   public static boolean hasKey(Integer id)
   {
      return id != null && id > 0;
   }

   public static boolean hasValue(String str)
   {
      return length(str) > 0;
   }

   public static int length(String str)
   {
      return str != null ? str.trim().length() : 0;
   }

   public static String getClassShortName(Class<?> cls)
   {
      // Nested classes keep their "$" part: "a.b.Outer$Inner" gives "Outer$Inner".
      String shortName = cls.getName();
      int index = shortName.lastIndexOf('.');
      if (index >= 0)
      {
         shortName = shortName.substring(index + 1);
      }
      return shortName;
   }

   /**
    * Gets the scope from an object's annotation, defaults to Scope.BOTH if not set.
    */
   public static C42Scope.Scope getScope(Object o)
   {
      C42Scope.Scope scope = C42Scope.Scope.BOTH;
      // Only the annotation on the object's runtime class is consulted.
      if (o.getClass().isAnnotationPresent(C42Scope.class))
      {
         C42Scope a = o.getClass().getAnnotation(C42Scope.class);
         scope = a.value();
      }
      return scope;
   }

   /**
    * Gets the sync from an object's annotation, defaults to Destination.FULL if not set.
    */
   public static C42Sync.Destination getSync(Object o)
   {
      C42Sync.Destination destination = C42Sync.Destination.FULL;
      if (o.getClass().isAnnotationPresent(C42Sync.class))
      {
         C42Sync a = o.getClass().getAnnotation(C42Sync.class);
         destination = a.value();
      }
      return destination;
   }

   /**
    * Gets the sync from an object's annotation, defaults to null if not set.
    */
   public static String getSyncSubstitute(Object o)
   {
      String substitution = null;
      if (o.getClass().isAnnotationPresent(C42Sync.class))
      {
         C42Sync a = o.getClass().getAnnotation(C42Sync.class);
         substitution = a.substitution();
      }
      return substitution;
   }

   @SuppressWarnings("unchecked")
   public static Object getFactory(Class<?> factoryInterface, String defaultFactory)
   {
      Object factory = null;
      String factoryName = null;

      try
      {
         String packageName = factoryInterface.getPackage().getName();
         // Package "com.renrilin.foo" is looked up under the key "c42.foo.factory".
         String key = packageName.replaceAll("^com\\.code42", "c42") + ".factory";
         factoryName = SystemProperties.getOptional(key, defaultFactory);

         if (factoryName == null)
         {
            throw new Exception("No factory defined.");
         }

         Class cls = Class.forName(factoryName);

         factory = cls.newInstance();
      }
      catch (Exception e)
      {
         throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), new String[] {
               "factoryInterface=" + getClassShortName(factoryInterface), "factoryName=" + factoryName });
      }

      return factory;
   }

   /**
    * Register impl for interface Creates a system property c42.<classname>=classname<br>
    * This will prevent a single system from mixing registered and non-registered impls.
    * 
    * @param interfacee
    * @param impl
    */
   public static void registerImpl(Class<?> interfacee, Class<?> impl)
   {
      final String regex = "^com\\.code42";
      final String replace = "c42";
      // Writes the "c42" form of the name, which getImplClass reads only when no property exists
      // under the full interface name.
      String propertyName = interfacee.getName().replaceAll(regex, replace);
      System.setProperty(propertyName, impl.getName());
   }

   /**
    * Used to instantiate an object based on an interface. The implementation class name is looked up in the system
    * properties under the interface name.
    * @param interfacee
    * @return
    */
   public static Object getImpl(Class<?> interfacee)
   {
      return getImpl(interfacee, null);
   }

   public static Object getImpl(Class<?> interfacee, String defaultImplName)
   {
      Object implObject = null;
      Class<?> implClass = getImplClass(interfacee.getName(), defaultImplName);
      try
      {
         implObject = implClass.newInstance();
      }
      catch (Exception e)
      {
         throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), new String[] {
               "interface=" + interfacee, "defaultImplName=" + defaultImplName, "implName=" + implClass.getName() });
      }

      return implObject;
   }

   public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass)
   {
      String interfaceName = interfacee.getName();
      // defaultClass must be non-null, because its name is read before any lookup.
      return getImplClass(interfaceName, defaultClass.getName());
   }

   /**
    * Used to get a property that defines an implementation class.
    * 
    * @param propertyName
    * @param defaultClassname
    * @return
    */
   public static Class<?> getImplClass(String propertyName, String defaultClassname)
   {
      Class<?> implClass = null;
      String implClassName = null;
      try
      {
         // gets from passed interface
         implClassName = SystemProperties.getOptional(propertyName);
         if (implClassName == null)
         {
            // if not found gets from interface converted to c42
            String newPropertyName = propertyName.replaceAll("^com\\.code42", "c42");
            implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
         }
         if (implClassName == null)
         {
            // no default, so fail
            throw new Exception("No implementation class defined. Error- a default should have been provided.");
         }
         implClass = Class.forName(implClassName);
      }
      catch (Throwable t)
      {
         throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(), new String[] {
               "propertyName=" + propertyName, "defaultClassname=" + defaultClassname,
               "implClassname=" + implClassName });
      }

      return implClass;
   }

   public static void copyInputStream(InputStream in, OutputStream out) throws IOException
   {
      if (in == null || out == null)
      {
         return;
      }
      byte[] buffer = new byte[1024];
      int len;

      while ((len = in.read(buffer)) >= 0)
      {
         out.write(buffer, 0, len);
      }

      // Closes both streams once the copy finishes, so the caller gives up ownership of them. If
      // either stream is null, nothing is read or closed.
      in.close();
      out.close();
   }
   
   public static String toString(Map map)
   {
      return mapToString(map, "[ ", "=", ", ", " ]");
   }

   public static String mapToString(Map map)
   {
      return mapToString(map, "[ ", "=", ", ", " ]");
   }

   public static String toString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix)
   {
      return mapToString(map, prefix, nameValueSeparator, pairSeparator, suffix);
   }

   /**
    * The pair separator goes only between entries; an empty map yields prefix plus suffix, such as
    * "[  ]".
    */
   public static String mapToString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix)
   {
      StringBuilder buf = new StringBuilder(prefix);
      Iterator iter = map.entrySet().iterator();
      while (iter.hasNext())
      {
         Map.Entry entry = (Map.Entry) iter.next();
         buf.append(String.valueOf(entry.getKey()));
         buf.append(nameValueSeparator);
         buf.append(String.valueOf(entry.getValue()));
         if (iter.hasNext())
         {
            buf.append(pairSeparator);
         }
      }
      buf.append(suffix);
      return buf.toString();
   }

   public static int[] listOfIntegersToIntArray(Collection<Integer> integers)
   {
      if (integers == null)
      {
         return null;
      }
      int[] ints = new int[integers.size()];
      int i = 0;
      for (Integer integer : integers)
      {
         // Every element must be non-null, since unboxing a null throws NullPointerException.
         ints[i] = integer;
         i++;
      }
      return ints;
   }

   public static long[] listOfLongsToLongArray(List<Long> longs)
   {
      if (longs == null)
      {
         return null;
      }
      long[] longArray = new long[longs.size()];
      for (int x = 0; x < longArray.length; x++)
      {
         longArray[x] = longs.get(x).longValue();
      }
      return longArray;
   }

   public static boolean hasElements(Collection<?> c)
   {
      return c != null && !c.isEmpty();
   }

   public static boolean hasElements(Map<?, ?> c)
   {
      return c != null && !c.isEmpty();
   }

   public static String toString(Collection<?> c)
   {
      return toString(c, ",");
   }

   public static String toString(Collection<?> c, String separator)
   {
      return toString(c, "", separator, "");
   }

   public static String toString(Collection<?> c, String prefix, String separator, String suffix)
   {
      if (c == null)
      {
         return null;
      }
      // An empty collection gives "" with no prefix or suffix. A prefix or suffix that is blank
      // after trimming is also left out.
      if (c.isEmpty())
      {
         return "";
      }
      StringBuilder str = new StringBuilder();
      if (hasValue(prefix))
      {
         str.append(prefix);
      }
      for (Iterator<?> iter = c.iterator(); iter.hasNext();)
      {
         Object o = iter.next();
         str.append(String.valueOf(o));
         if (iter.hasNext())
         {
            str.append(separator);
         }
      }

      if (hasValue(suffix))
      {
         str.append(suffix);
      }

      return str.toString();
   }

   /**
    * Friendly Check for null String input before issuing .split()
    * 
    * @param str
    * @param c
    * @return
    */
   public static Collection<String> toCollection(String str, Collection<String> c)
   {
      if (!hasValue(str))
         return c;

      // Blank pieces are dropped, but kept pieces are not trimmed: "a, ,b" gives "a" and "b",
      // while "a, b" gives "a" and " b". A blank str returns c untouched.
      String[] split = str.split("[,]");
      for (String s : split)
      {
         if (hasValue(s))
         {
            c.add(s);
         }
      }
      return c;
   }

   public static Collection toCollection(Object[] objects)
   {

      if (objects == null)
      {
         return Collections.EMPTY_LIST;
      }

      List collection = new ArrayList(objects.length);

      for (Object object : objects)
      {
         collection.add(object);
      }

      return collection;
   }

   public static List<String> toList(String str)
   {
      List<String> c = new ArrayList<String>();
      toCollection(str, c);
      return c;
   }

   public static boolean isUrl(String str)
   {
      return str != null
            && (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://"));
   }

   /**
    * Finds the length of the longest word in a string. Defines word boundaries by whitespace. - The longest word in
    * "abcd fgh" is "abcd". Returns 0 if passed a null string.
    * 
    * @param text
    * @return
    */
   public static int findLongestWord(String text)
   {
      return findLongestWord(text, "\\s");
   }

   public static int findLongestWord(String text, String regex)
   {
      int l = 0;
      if (text != null)
      {
         String[] tokens = text.split(regex);
         // find longest segment
         for (String element : tokens)
         {
            if (element.length() > l)
            {
               l = element.length();
            }
         }
      }
      return l;
   }

   public static String nullCheck(String value, String defaultValue)
   {
      return value != null ? value : defaultValue != null ? defaultValue : "";
   }

   public static String toString(int[] a)
   {
      if (a == null)
         return null;
      StringBuilder buf = new StringBuilder("[");
      for (int element : a)
      {
         buf.append(element).append(", ");
      }
      stripLast(buf, 2);
      buf.append("]");
      return buf.toString();
   }

   public static String toString(long[] a)
   {
      if (a == null)
         return null;
      StringBuilder buf = new StringBuilder("[");
      for (long element : a)
      {
         buf.append(element).append(", ");
      }
      stripLast(buf, 2);
      buf.append("]");
      return buf.toString();
   }

   public static String toString(String[] strArray)
   {
      if (strArray == null)
         return null;
      List<String> strList = Arrays.asList(strArray);
      return toString(strList, "[", ", ", "]");
   }

   public static String toString(String[] strArray, String prefix, String separator, String suffix)
   {
      if (strArray == null)
         return null;
      List<String> strList = Arrays.asList(strArray);
      return toString(strList, prefix, separator, suffix);
   }

   public static String toString(double[] a)
   {
      if (a == null)
         return null;
      StringBuilder buf = new StringBuilder("[");
      for (double element : a)
      {
         buf.append(element).append(", ");
      }
      stripLast(buf, 2);
      buf.append("]");
      return buf.toString();
   }

   private static void stripLast(StringBuilder buf, int numToStrip)
   {
      int len = buf.length();
      // The guard keeps an empty array printing as "[]": the buffer then holds only "[", which is
      // shorter than the two characters to strip.
      if (len >= numToStrip)
      {
         buf.replace(len - numToStrip, len, "");
      }
   }

   public static String dumpStack(Throwable t)
   {
      ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
      PrintStream ps = new PrintStream(baOut);
      t.printStackTrace(ps);
      ps.flush();
      ps.close();
      return baOut.toString();
   }

   /**
    * Split up a line into separate tokens; quotes are used to keep delimited parts together in one token.
    * 
    * @param line
    * @param DELIM
    * @return
    */
   public static String[] split(String line, char DELIM)
   {
      ArrayList<String> cmds = new ArrayList<String>();
      if (line == null)
      {
         return null;
      }

      StringTokenizer tokenizer = new StringTokenizer(line, DELIM + "");
      String combine = null;
      while (tokenizer.hasMoreTokens())
      {
         String token = tokenizer.nextToken().trim();
         if (combine == null && token.startsWith("\""))
         {
            combine = token.substring(1);
         }
         else if (combine != null)
         {
            // Re-inserts the delimiter the tokenizer consumed. For ' ', "a \"b c\" d" gives ["a",
            // "b c", "d"]. If a quote is never closed, the tokens after it are never added.
            combine += DELIM + token;
         }
         if (combine != null && combine.endsWith("\""))
         {
            token = combine.substring(0, combine.length() - 1);
            combine = null;
         }
         if (combine == null)
         {
            cmds.add(token);
         }
      }
      return cmds.toArray(new String[cmds.size()]);
   }

   public static List<String> split(String src)
   {
      if (src == null)
      {
         return Collections.<String> emptyList();
      }

      // Splits on commas, semicolons and colons and trims each piece. Empty pieces in the middle
      // stay, but trailing empties are dropped by String.split: "a;;b:" gives ["a", "", "b"].
      String[] components = src.split("[\\,\\;\\:]");
      for (int i = 0; i < components.length; i++)
      {
         components[i] = components[i].trim();
      }
      return new ArrayList<String>(Arrays.asList(components));
   }

   public static boolean hasElements(Object[] array)
   {
      return array != null && array.length > 0;
   }

   /**
    * Returns -1 if c1 is null and nullsHigh is false, or c2 is null and nullsHigh is true <br>
    * Returns 1 if c2 is null and nullsHigh is false, or c1 is null and nullsHigh is true <br>
    * Returns 0 if both are null <br>
    * Returns <0 if c1<c2 <br>
    * 
    * @param c1
    * @param c2
    * @return
    */
   public static int compare(Comparable c1, Comparable c2, boolean nullsHigh)
   {
      // With nullsHigh, nulls sort after every non-null value; otherwise they sort before it.
      if (c1 == null)
         return c2 == null ? 0 : nullsHigh ? 1 : -1;
      if (c2 == null)
         return nullsHigh ? -1 : 1;
      return c1.compareTo(c2);
   }

   public static int compare(int v1, int v2)
   {
      return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
   }

   public static int compare(long v1, long v2)
   {
      return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
   }

   /**
    * Determine if <code>lvalue</code> is after <code>rvalue</code>. This method allows you to control how null values
    * are to be considered.
    * 
    * @param lvalue
    *           Date to be compared to <code>rvalue</code>
    * @param rvalue
    *           Date to be compared to <code>lvalue</code>
    * @param nullsAreBefore
    *           If true nulls are considered less than a non-null value. Otherwise nulls are considered higher then a
    *           non-null value.
    * @return True if lvalue is after rvalue. Returns false if both values are null or rvalue is null and
    *         <code>nullsAreBefore</code> is false. Returns true if lvalue is null and <code>nullsAreBefore</code> is
    *         false.
    */
   public static boolean after(Date lvalue, Date rvalue, boolean nullsAreBefore)
   {
      if (lvalue == null && rvalue == null)
      {
         return false;
      }
      if (lvalue == null && rvalue != null)
      {
         return !nullsAreBefore;
      }
      if (lvalue != null && rvalue == null)
      {
         return nullsAreBefore;
      }
      return lvalue.compareTo(rvalue) > 0;
   }

   /**
    * False is less than true<br>
    * reverse compare returns b2-b1
    * 
    * @param b1
    * @param b2
    * @param trueToEnd
    *           <code>true</code> if true values are to be sorted to the end, meaning that false is less than true,
    *           otherwise true values are less than false values
    * @return
    */
   public static int compare(boolean b1, boolean b2, boolean trueToEnd)
   {
      if (b1 == b2)
         return 0;
      int rvalue = -1;
      if (b1)
         rvalue = 1;
      // With trueToEnd, false sorts before true: compare(true, false, true) is 1, and
      // compare(true, false, false) is -1.
      if (!trueToEnd)
         rvalue *= -1;
      return rvalue;
   }

   public static boolean equals(Object o1, Object o2)
   {
      if (o1 == null)
         return o2 == null;
      if (o2 == null)
         return false;
      return o1.equals(o2);
   }

   public static boolean in(int searchTerm, int[] ints)
   {
      boolean result = false;
      for (int element : ints)
      {
         if (searchTerm == element)
         {
            result = true;
            break;
         }
      }
      return result;
   }

   public static boolean in(long searchTerm, long[] longs)
   {
      for (long element : longs)
      {
         if (searchTerm == element)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Strips off all digits of a string if the string ends with at least one digit. If the string does not end with
    * digits, it is left untouched.
    * 
    * @param src
    * @return
    */
   public static String removeTrailingDigits(String src)
   {
      // "abc123" becomes "abc" and "12" becomes "". src must be non-null.
      if (src.matches(".*\\d+"))
      {
         src = src.replaceAll("\\d+$", "");
      }
      return src;
   }

   public static boolean in(String searchTerm, Enum[] enums)
   {
      String[] strings = new String[enums.length];
      for (int i = 0; i < enums.length; i++)
      {
         Enum anEnum = enums[i];
         strings[i] = anEnum.name();
      }
      return in(searchTerm, strings);
   }

   /**
    * Performs case insensitive search for searchTerm in strings. If the search term is null and one of the strings is
    * null then the return value is true.
    * 
    * @param searchTerm
    * @param strings
    * @return
    */
   public static boolean in(String searchTerm, String[] strings)
   {

      boolean result = false;

      if (strings == null || strings.length == 0)
      {
         return result;
      }

      for (String element : strings)
      {

         // A null search term matches a null element; all other matching ignores case.
         if (element == null && searchTerm == null)
         {
            result = true; // both are null, so return true
            break;
         }

         if (element != null && element.equalsIgnoreCase(searchTerm))
         {
            result = true;
            break;
         }

      }

      return result;
   }

   /**
    * Convenience method to get a string of Enum names out of an array of Enums
    * 
    * @param enums
    * @return
    */
   public static String[] getEnumNames(Enum... enums)
   {
      String[] names = new String[enums.length];
      for (int i = 0; i < enums.length; i++)
      {
         names[i] = enums[i].name();
      }
      return names;
   }

   public static boolean hasWhitespace(String src)
   {
      boolean result = false;
      if (src != null && WHITESPACE.matcher(src).matches())
      {
         result = true;
      }
      return result;
   }

   public static boolean hasSlashes(String src)
   {
      boolean result = false;
      if (src != null && SLASHES.matcher(src).matches())
      {
         result = true;
      }
      return result;
   }

   /**
    * Uses <code>Pattern.CASE_INSENSITIVE</code> to perform the replacement. Will not use multiline mode.
    * 
    * @param original
    * @param regex
    * @param replacement
    * @return
    */
   public static String replaceAllIgnoreCase(String original, String regex, String replacement)
   {
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(original);
      return matcher.replaceAll(replacement);
   }

   public static Boolean booleanValueOf(String s)
   {
      if (!LangUtils.hasValue(s))
      {
         return null;
      }
      // A blank string gives null; any other text except a case-insensitive "true" gives false.
      return Boolean.valueOf(s);
   }

   public static Long longValueOf(String s)
   {
      Long tmp = null;
      try
      {
         // Long.valueOf throws NumberFormatException for null as well, so both null and
         // non-numeric input return null.
         tmp = Long.valueOf(s);
      }
      catch (NumberFormatException e)
      {

      }
      return tmp;
   }

   public static Integer integerValueOf(String s)
   {
      Integer tmp = null;
      try
      {
         tmp = Integer.valueOf(s);
      }
      catch (NumberFormatException e)
      {
      }
      return tmp;
   }

   public static <T> T coalesce(T... values)
   {
      for (T value : values)
      {
         if (value != null)
         {
            return value;
         }
      }
      return null;
   }

   /**
    * Needed because null has no concrete type.
    * 
    * @param values
    * @return
    */
   public static String coalesceStrings(String... values)
   {
      for (String value : values)
      {
         if (value != null)
         {
            return value;
         }
      }
      return null;
   }

   /**
    * Needed because of autoboxing.
    * 
    * @param values
    * @return
    */
   public static Integer coalesceIntegers(Integer... values)
   {
      for (Integer value : values)
      {
         if (value != null)
         {
            return value;
         }
      }
      return null;
   }

   /**
    * Needed because of autoboxing.
    * 
    * @param values
    * @return
    */
   public static Long coalesceLongs(Long... values)
   {
      for (Long value : values)
      {
         if (value != null)
         {
            return value;
         }
      }
      return null;
   }

   public static boolean isValidIPAddress(String ipAddress)
   {
      if (ipAddress == null)
      {
         return false;
      }
      // Requires exactly four dot-separated decimal parts, each between 0 and 255.
      String[] octets = ipAddress.split("\\.");
      if (octets.length != 4)
      {
         return false;
      }
      for (String s : octets)
      {
         int i;
         try
         {
            i = Integer.parseInt(s);
         }
         catch (NumberFormatException e)
         {
            return false;
         }
         if (i < 0 || i > 255)
         {
            return false;
         }
      }
      return true;
   }

   public static void sleep(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException ie)
      {
      }
   }

   /*-[ Bounds Checking ]------------------------------------------------------------------------*/

   public static double boundMax(double value, double max)
   {
      if (value > max)
         return max;
      return value;
   }

   public static double boundMin(double value, double min)
   {
      if (value < min)
         return min;
      return value;
   }

   public static double boundValue(double value, double min, double max)
   {
      // min is applied before max, so when min exceeds max the result is max: boundValue(5, 10, 3)
      // returns 3.
      return boundMax(boundMin(value, min), max);
   }

   public static int boundMax(int value, int max)
   {
      if (value > max)
         return max;
      return value;
   }

   public static int boundMin(int value, int min)
   {
      if (value < min)
         return min;
      return value;
   }

   public static long boundMin(long value, long min)
   {
      if (value < min)
         return min;
      return value;
   }

   public static int boundValue(int value, int min, int max)
   {
      return boundMax(boundMin(value, min), max);
   }

   public static <T> T selectFromList(List<T> src)
   {
      if (src == null || src.isEmpty())
         return null;
      // RandomUtils.nextInt(n) returns a value from 0 to n-1, which is always a valid index.
      return src.get(RandomUtils.nextInt(src.size()));
   }
}
