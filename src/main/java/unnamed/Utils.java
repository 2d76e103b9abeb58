package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Doubles;
import com.univocity.parsers.common.record.Record;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;

/**
 * Some commonly used operation
 */
public class Utils {
   public static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   /**
    * The groups are the name, two numeric fields and a one-digit last field, anchored at the end.
    * The name excludes slashes and backslashes, so a leading directory is left out. Example:
    * "dir/run01.1234.1234.2" gives "run01", "1234", "1234" and "2". A two-digit last field does
    * not match.
    */
   private static final Pattern SPECTRUM_ID_PATTERN = Pattern.compile("([^/\\\\]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9])$");
   /**
    * Matches an optional "_rankN" right before the ".pep.xml" ending. "x_rank2.pep.xml" gives rank
    * 2, and "x.pep.xml" leaves group 1 null.
    */
   private static final Pattern PEP_XML_FILE_PATTERN = Pattern.compile("(_rank(\\d+))?\\.pep\\.xml$");
   /**
    * "sp|P12345|NAME" gives group 1 "P12345". The two leading letters may be any of s, p, t and r,
    * and no field may contain a pipe or a space.
    */
   private static final Pattern PROTEIN_HEADER_PATTERN = Pattern.compile("^[sptr]{2}\\|([^| ]+)\\|[^| ]+$");
   /**
    * Captures up to the first space and consumes the spaces after it.
    */
   private static final Pattern FIRST_TOKEN_PATTERN = Pattern.compile("^([^ ]+) *");
   /**
    * Only upper-case letters count as residues, so the lower-case n and c markers are never taken
    * for residues. The mass may hold only digits, dots and minus signs. A mass with a plus sign or
    * an exponent is not captured, and its residue reads as unmodified.
    */
   private static final Pattern RESIDUE_MOD_PATTERN = Pattern.compile("[A-Z](\\[([0-9.-]+)\\])?");
   private static final Pattern N_TERM_MOD_PATTERN = Pattern.compile("n(\\[([0-9.-]+)\\])?");
   private static final Pattern C_TERM_MOD_PATTERN = Pattern.compile("c(\\[([0-9.-]+)\\])?");
   private static final Pattern MOD_TOKEN_PATTERN = Pattern.compile("([ncA-Z])(\\[([0-9.-]+)\\])?");
   private static final Pattern NON_UPPERCASE_PATTERN = Pattern.compile("[^A-Z]+");
   /**
    * Must be assigned before any mass is snapped. While it is null, snapToTheoreticalMass throws,
    * and so does every method that corrects masses through it. It is a single static field shared
    * by all callers.
    */
   public static double[] theoreticalMasses = null;


   /**
    * Limit a double value between two thresholds.
    *
    * @param value The value to be restrained.
    * @param min The lower bound.
    * @param max The upper bound.
    * @return A double value between [min, max].
    */
   public static double clamp(double value, double min, double max) {
      // If min exceeds max the result is max, and a NaN value passes through.
      return Math.min(max, Math.max(min, value));
   }


   /**
    * Limit a float value between two thresholds.
    *
    * @param value The value to be restrained.
    * @param min The lower bound.
    * @param max The upper bound.
    * @return A float value between [min, max].
    */
   public static float clamp(float value, float min, float max) {
      return Math.min(max, Math.max(min, value));
   }


   /**
    * Limit an int value between two thresholds.
    *
    * @param value The value to be restrained.
    * @param min The lower bound.
    * @param max The upper bound.
    * @return An int value between [min, max].
    */
   public static int clampInt(int value, int min, int max) {
      return Math.min(max, Math.max(min, value));
   }


   /**
    * Split a file path into two portions, i.e., everything before the last dot as the first element, and the rest as the last element. The
    * dot is removed. If there is no dot in the file name, the second element returns empty string (""), but the first element is always
    * non-null.
    *
    * @param name File name.
    * @param noDirectoryPath Whether to remove all directories. TRUE to not remove them.
    * @return A string array of two elements.
    */
   public static String[] splitNameAndExtension(String name, boolean noDirectoryPath) {
      String fileName = name;
      if (!noDirectoryPath) {
         File file = new File(name);
         fileName = file.getName();
      }
      // With noDirectoryPath true, a dot in a directory counts too: "a.b/c" gives {"a", "b/c"}. A
      // leading dot gives an empty first element: ".cfg" gives {"", "cfg"}.
      int lastDot = fileName.lastIndexOf(".");
      if (lastDot > -1) {
         return new String[]{fileName.substring(0, lastDot), fileName.substring(fileName.lastIndexOf(".") + 1)};
      } else {
         return new String[]{fileName, ""};
      }
   }


   /**
    * Remove all characters that are not upper-case letters from a String.
    *
    * @param text the input string.
    * @return A string containing only the upper-case letters.
    */
   public static String stripNonUpperCase(String text) {
      return NON_UPPERCASE_PATTERN.matcher(text).replaceAll("");
   }


   /**
    * Convert float ion mobility to int bin ID.
    *
    * @param im Input float ion mobility value.
    * @return Bin ID.
    */
   public static int imToBin(float im) {
      // The cast truncates toward zero, so values between -0.002 and 0.002 all land in bin 0.
      // Example: 100.0011 gives bin 50000, which binToIm maps back to 100.0.
      return (int)(im * 499.99997F);
   }


   /**
    * Convert int bin ID to float ion mobility value.
    *
    * @param bin Input int bin ID.
    * @return Float ion mobility of the bin.
    */
   public static float binToIm(int bin) {
      return bin * 0.002F;
   }


   /**
    * Shift a value by the multiple of the isotope spacing (1.0033548 / maxRatio) that is nearest to its distance from a reference value.
    *
    * @param diff Value to shift.
    * @param average Reference value.
    * @param maxRatio Divisor of the isotope spacing.
    * @return The shifted value.
    */
   public static float roundToBin(float diff, float average, int maxRatio) {
      // The multiple comes from the absolute distance and is always subtracted. Example: diff
      // 2.01, average 0 and maxRatio 1 give round(2.01 / 1.0033548) = 2, so the result is 2.01 -
      // 2.0067096 = 0.0033.
      return diff - Math.round(Math.abs(diff - average) * maxRatio / 1.0033548F) * 1.0033548F / maxRatio;
   }


   /**
    * Test if at least one element of an array is non-zero.
    *
    * @param array Array to test
    * @return TRUE if at least one element is non-zero.
    */
   public static boolean hasNonZero(short[] array) {
      if (array != null) {
         for (short v : array) {
            if (v != 0) {
               return true;
            }
         }
      }
      return false;
   }


   /**
    * Parse spectrum ID to a scan key. Fails if either the spectrum ID or the pep.xml file name cannot be parsed.
    *
    * @param sid Spectrum ID.
    * @param pepXmlName The pep.xml file name. A "_rankN" suffix gives the scan rank; without it, rank=1.
    * @return The scan key holding the spectrum name, the scan number and the scan rank.
    */
   public static ScanKey parseScanKey(String sid, String pepXmlName) {
      try {
         Matcher m = SPECTRUM_ID_PATTERN.matcher(sid.trim());
         // The two numeric fields must be equal, as formatSpectrumId writes them. A rank above 127
         // fails Byte.parseByte. Any failure leaves through sneakyThrow as the original exception,
         // checked ones included. The one-digit last field is not kept.
         if (m.find() && m.group(2).contentEquals(m.group(3))) {
            byte rank = 1;
            Matcher rankMatcher = PEP_XML_FILE_PATTERN.matcher(pepXmlName);
            if (rankMatcher.find()) {
               if (rankMatcher.group(1) != null) {
                  rank = Byte.parseByte(rankMatcher.group(2));
               }
               return new ScanKey(m.group(1).trim(), Integer.parseInt(m.group(2)), rank);
            } else {
               throw new Exception("Cannot parse the pep.xml file name " + pepXmlName);
            }
         } else {
            throw new Exception("Cannot parse the spectrum ID " + sid);
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }


   /**
    * Format spectrum string combining scan number, scan name, and charge as scan name.
    *
    * @param scanName Scan name
    * @param scanNum Scan number.
    * @param charge Charge.
    * @return The scan name string like "scanName.scanNum.scanNum.charge"
    */
   public static String formatSpectrumId(String scanName, int scanNum, int charge) {
      // Writes the form SPECTRUM_ID_PATTERN reads, but only a single-digit charge parses back.
      // Example: "run01", 1234, 2 gives "run01.1234.1234.2".
      return scanName + "." + scanNum + "." + scanNum + "." + charge;
   }


   /**
    * Count the number of columns of a text file by splitting its first non-empty line.
    *
    * @param fileName Path of the text file.
    * @param delimiter Delimiter between elements in the input file.
    * @return Column count, -1 if the file has no non-empty line.
    */
   public static int countColumns(String fileName, String delimiter) {
      try {
         BufferedReader br = new BufferedReader(new FileReader(fileName));
         String line;
         while ((line = br.readLine()) != null) {
            // Lines are trimmed first, so whitespace-only lines are skipped, and leading or
            // trailing tab fields are not counted.
            line = line.trim();
            if (!line.isEmpty()) {
               break;
            }
         }
         br.close();
         if (line == null) {
            return -1;
         }
         // The delimiter is a regular expression, and String.split drops trailing empty fields:
         // "a,b,," gives 2.
         return line.split(delimiter).length;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }


   /**
    * Get an int value from the current row or default.
    *
    * @param row Current row.
    * @param colName Column name.
    * @param defaultVal Default value.
    * @return The value if the current row has the column and the value has been parsed successfully from the input file, or the default value.
    */
   public static int getIntOrDefault(Record row, String colName, int defaultVal) {
      try {
         // Any exception thrown while reading or converting the cell yields the default.
         return row.getInt(colName);
      } catch (Exception e) {
         return defaultVal;
      }
   }


   /**
    * Get a float value from the current row or default.
    *
    * @param row Current row.
    * @param colName Column name.
    * @param defaultVal Default value.
    * @return The value if the current row has the column and the value has been parsed successfully from the input file, or the default value.
    */
   public static float getFloatOrDefault(Record row, String colName, float defaultVal) {
      try {
         return row.getFloat(colName);
      } catch (Exception e) {
         return defaultVal;
      }
   }


   /**
    * Get a double value from the current row or default.
    *
    * @param row Current row.
    * @param colName Column name.
    * @param defaultVal Default value.
    * @return The value if the current row has the column and the value has been parsed successfully from the input file, or the default value.
    */
   public static double getDoubleOrDefault(Record row, String colName, double defaultVal) {
      try {
         return row.getDouble(colName);
      } catch (Exception e) {
         return defaultVal;
      }
   }


   /**
    * Get string value of a certain column from a row. Return empty string if not found.
    *
    * @param row Current record row.
    * @param colName Column name.
    * @return The value if the current row has the column and the value has been parsed successfully from the input file, or the default value (empty string).
    */
   public static String getStringOrEmpty(Record row, String colName) {
      return getStringOrDefault(row, colName, "");
   }


   /**
    * Get string value of a certain column from a row, return the default value for missing values.
    *
    * @param row Current record row.
    * @param colName The name of current column.
    * @param defaultVal The default returned value.
    * @return The string value of the current column, or the default value.
    */
   public static String getStringOrDefault(Record row, String colName, String defaultVal) {
      try {
         // The value is trimmed, so a whitespace-only cell gives "" rather than defaultVal. Only
         // null gives the default.
         return row.getString(colName) == null ? defaultVal : row.getString(colName).trim();
      } catch (Exception e) {
         return defaultVal;
      }
   }


   /**
    * Get the full description of the source.
    *
    * @param type Source type.
    * @return The more user-friendly source type.
    */
   public static String flagString(byte type) {
      // These codes must stay in step with parseSourceCode. Any code outside 1..4 reads as
      // "unmatched", which parses back to 0.
      if (type == 4) {
         return "MS/MS";
      } else if (type == 3) {
         return "MBC";
      } else if (type == 2) {
         return "requantify";
      } else if (type == 1) {
         return "MBR";
      } else {
         return "unmatched";
      }
   }


   /**
    * Convert text description of a source to byte code.
    *
    * @param source The full description of a source category.
    * @return The corresponding byte code.
    */
   public static byte parseSourceCode(String source) {
      // Matching ignores case. Unknown text, "unmatched" included, gives 0.
      if (source.equalsIgnoreCase("ms/ms")) {
         return 4;
      } else if (source.equalsIgnoreCase("mbc")) {
         return 3;
      } else if (source.equalsIgnoreCase("requantify")) {
         return 2;
      } else if (source.equalsIgnoreCase("mbr")) {
         return 1;
      } else {
         return 0;
      }
   }


   /**
    * Calculate the median of some integer samples. Note the input array will get sorted.
    *
    * @param nums An array of samples.
    * @return The median number.
    */
   public static int medianInt(int[] nums) {
      if (nums.length > 1) {
         Arrays.parallelSort(nums);
         // Sorts the caller's array. Even lengths average the two middle values with integer
         // division, so {1, 2} gives 1, and a sum past Integer.MAX_VALUE overflows. An empty array
         // throws ArrayIndexOutOfBoundsException.
         return nums.length % 2 == 0 ? (nums[nums.length / 2] + nums[nums.length / 2 - 1]) / 2 : nums[nums.length / 2];
      } else {
         return nums[0];
      }
   }


   /**
    * Calculate the median of a float array. Notice the input array will be sorted.
    *
    * @param values A float array.
    * @return The median value.
    */
   public static float medianFloatArray(float[] values) {
      if (values.length > 1) {
         Arrays.parallelSort(values);
         // Sorts the caller's array in place, and an empty array throws.
         return values.length % 2 == 0 ? (values[values.length / 2] + values[values.length / 2 - 1]) * 0.5F : values[values.length / 2];
      } else {
         return values[0];
      }
   }


   /**
    * Calculate median of a primitive float array list.
    *
    * @param values A float array list.
    * @return The median value.
    */
   public static float medianFloatList(FloatArrayList values) {
      if (values.size() > 1) {
         float[] vs = values.toArray();
         Arrays.parallelSort(vs);
         return vs.length % 2 == 0 ? (vs[vs.length / 2] + vs[vs.length / 2 - 1]) * 0.5F : vs[vs.length / 2];
      } else {
         // An empty list throws on get(0).
         return values.get(0);
      }
   }


   /**
    * Calculate the mean of a primitive float array list.
    *
    * @param values A float array list.
    * @return The mean value, NaN for an empty list.
    */
   public static float mean(FloatArrayList values) {
      return (float)(values.sum() / values.size());
   }


   /**
    * Calculate median of a primitive double array list.
    *
    * @param values A double array list.
    * @return The median value.
    */
   public static double medianDoubleList(DoubleArrayList values) {
      if (values.size() > 1) {
         double[] vs = values.toArray();
         Arrays.parallelSort(vs);
         return vs.length % 2 == 0 ? (vs[vs.length / 2] + vs[vs.length / 2 - 1]) * 0.5 : vs[vs.length / 2];
      } else {
         return values.get(0);
      }
   }


   /**
    * Calculate median of a double collection.
    *
    * @param values A double collection.
    * @return The median value.
    */
   public static double medianDoubleCollection(Collection<Double> values) {
      if (values.size() > 1) {
         double[] vs = values.stream().mapToDouble(d -> d).toArray();
         Arrays.parallelSort(vs);
         return vs.length % 2 == 0 ? (vs[vs.length / 2] + vs[vs.length / 2 - 1]) * 0.5 : vs[vs.length / 2];
      } else {
         // An empty collection throws NoSuchElementException, and a null element fails when
         // unboxed.
         return values.iterator().next();
      }
   }


   /**
    * Calculate scaled median absolute deviation of an array of integers.
    *
    * @param array Input integer array list.
    * @param median The median value.
    * @param scale Scaler.
    * @return The scaled median absolute deviation.
    */
   public static float scaledMedianDeviationInt(int[] array, int median, float scale) {
      // devs is a new array, so the caller's array keeps its order. The int median is truncated
      // before scaling: deviations {1, 2} give median 1, so a scale of 2 returns 2, not 3.
      int[] devs = new int[array.length];
      for (int i = 0; i < array.length; i++) {
         devs[i] = Math.abs(array[i] - median);
      }
      return scale * medianInt(devs);
   }


   /**
    * Calculate scaled median absolute deviation of an array of floats.
    *
    * @param array Input float array list.
    * @param median The median value.
    * @param scale Scaler.
    * @return The scaled median absolute deviation.
    */
   public static float scaledMedianDeviationFloat(float[] array, float median, float scale) {
      float[] devs = new float[array.length];
      for (int i = 0; i < array.length; i++) {
         devs[i] = Math.abs(array[i] - median);
      }
      return scale * medianFloatArray(devs);
   }


   /**
    * Spearman correlation coefficient.
    *
    * @param ranks SubEntry ranks, 1-based.
    * @return Correlation coefficient.
    */
   public static double spearmanCorrelation(int[] ranks) {
      // Positions 1..n are correlated with the rank of each value among all values. Values are
      // cast to short, so anything outside -32768..32767 wraps before sorting. Example: {3, 1, 2}
      // gives ranks {3, 1, 2}, both means 2, bxy = -1, bxx = 2, byy = 2, and the result is -0.5.
      short[] slevels = new short[ranks.length];
      int[] srank = new int[ranks.length];
      for (int i = 0; i < ranks.length; i++) {
         slevels[i] = (short)ranks[i];
      }
      Arrays.parallelSort(slevels);
      double meanLevel = 0;
      double meanRank = 0;
      for (int i = 0; i < ranks.length; i++) {
         // Every value was put into slevels, so the search always finds it. With tied values it
         // may land on any of their positions, so ties get one of those positions as rank rather
         // than an averaged rank.
         int ind = Arrays.binarySearch(slevels, (short)ranks[i]);
         if (ind >= 0) {
            meanLevel += i + 1;
            meanRank += ind + 1;
            srank[i] = ind + 1;
         } else {
            throw new NullPointerException("Something was wrong in calculating Spearman correlation coefficient.");
         }
      }
      meanLevel /= ranks.length;
      meanRank /= ranks.length;
      double bxy = 0, bxx = 0, byy = 0;
      for (int i = 0; i < srank.length; i++) {
         bxy += (i + 1 - meanLevel) * (srank[i] - meanRank);
         bxx += (i + 1 - meanLevel) * (i + 1 - meanLevel);
         byy += (srank[i] - meanRank) * (srank[i] - meanRank);
      }
      // With a single value, or all values equal, bxx or byy is 0 and the result is NaN. The long
      // variant returns 0 instead.
      return bxy / Math.sqrt(bxx * byy);
   }


   /**
    * Spearman correlation coefficient.
    *
    * @param ranks SubEntry ranks, 1-based.
    * @return Correlation coefficient.
    */
   public static double spearmanCorrelationLong(long[] ranks) {
      int[] slevels = new int[ranks.length];
      int[] srank = new int[ranks.length];
      for (int i = 0; i < ranks.length; i++) {
         slevels[i] = (int)ranks[i];
      }
      Arrays.parallelSort(slevels);
      double meanLevel = 0;
      double meanRank = 0;
      for (int i = 0; i < ranks.length; i++) {
         int ind = Arrays.binarySearch(slevels, (int)ranks[i]);
         if (ind >= 0) {
            meanLevel += i + 1;
            meanRank += ind + 1;
            srank[i] = ind + 1;
         } else {
            throw new NullPointerException("Something was wrong in calculating Spearman correlation coefficient.");
         }
      }
      meanLevel /= ranks.length;
      meanRank /= ranks.length;
      double bxy = 0, bxx = 0, byy = 0;
      for (int i = 0; i < srank.length; i++) {
         bxy += (i + 1 - meanLevel) * (srank[i] - meanRank);
         bxx += (i + 1 - meanLevel) * (i + 1 - meanLevel);
         byy += (srank[i] - meanRank) * (srank[i] - meanRank);
      }
      // A near-zero denominator, as with one value or all values equal, returns 0. Longs are cast
      // to int before ranking, so values outside int range wrap.
      return Math.abs(bxx * byy) < 1E-6 ? 0 : bxy / Math.sqrt(bxx * byy);
   }


   /**
    * Standard deviation of the specified column in a matrix.
    *
    * @param matrix 2d-array.
    * @param col Column.
    * @param mean Mean value.
    * @return Standard deviation.
    */
   public static double standardDeviation(double[][] matrix, int col, double mean) {
      try {
         // At least three rows are required, and the sum is divided by n, not n - 1. Example:
         // column values {1, 2, 3} with mean 2 give sqrt(2 / 3) = 0.816. Fewer rows throw a
         // checked Exception through sneakyThrow.
         if (matrix.length > 2) {
            double var = 0;
            for (int i = 0; i < matrix.length; i++) {
               var += Math.pow(matrix[i][col] - mean, 2);
            }
            return Math.sqrt(var / matrix.length);
         } else {
            throw new Exception(String.format("The number of elements (%d) is smaller than 3.", matrix.length));
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }


   /**
    * Returns the correlation coefficient of two matrices. Ignore the cells if both matrix cells are zero.
    *
    * @param mat1 Matrix 1.
    * @param mat2 Matrix 2.
    * @return The pearson correlation coefficient.
    */
   public static float matrixCorrelation(float[][] mat1, float[][] mat2) {
      // Only row counts are compared. Every row is read up to mat1[0].length, so rows in both
      // matrices must be at least that long.
      if (mat1.length != mat2.length) {
         throw new RuntimeException("Two matrix' lengths are different.");
      }

      double mean1, mean2;
      mean1 = nonZeroMean(mat1);
      mean2 = nonZeroMean(mat2);
      double ycx, sd1, sd2;
      ycx = sd1 = sd2 = 0;
      for (int i = 0; i < mat1.length; i++) {
         for (int j = 0; j < mat1[0].length; j++) {
            // A cell counts when either side is non-zero, and the zero side then contributes minus
            // its own mean.
            if (Math.abs(mat1[i][j]) > 0 || Math.abs(mat2[i][j]) > 0) {
               double x = mat1[i][j] - mean1;
               double y = mat2[i][j] - mean2;
               ycx += x * y;
               sd1 += Math.pow(x, 2);
               sd2 += Math.pow(y, 2);
            }
         }
      }
      // If sd2 is 0 every y is 0, which makes ycx 0 too, so this test also covers a zero second
      // deviation.
      return (float)(ycx == 0 || sd1 == 0 ? 0 : ycx / Math.sqrt(sd1 * sd2));
   }


   /**
    * Returns the mean value of non-zero elements.
    *
    * @param mat Input matrix.
    * @return Mean value.
    */
   public static double nonZeroMean(float[][] mat) {
      double sum = 0;
      int count = 0;
      for (int i = 0; i < mat.length; i++) {
         for (int j = 0; j < mat[0].length; j++) {
            if (Math.abs(mat[i][j]) > 0) {
               sum += mat[i][j];
               count++;
            }
         }
      }
      // With no non-zero cell this is 0.0 / 0 and gives NaN, not an exception. matrixCorrelation
      // then returns 0 only when both matrices are all zero, because then no cell passes its
      // filter.
      return sum / count;
   }


   /**
    * Parse modification mass string to float, and correct to a theoretical modification value. See {@link #snapToTheoreticalMass(double)}.
    *
    * @param str The mass value string.
    * @return The corrected mass value.
    */
   public static float parseCorrectedMass(String str) {
      return snapToTheoreticalMass(Double.parseDouble(str));
   }


   /**
    * Correct modification mass to system recognized theoretical value: if a modification mass value is within 0.001 of a theoretical
    * value, it will be corrected to this value to allow the integration of modifications. Return 0 if the absolute input mass is less than
    * 0.001. Snapping to input theoreticalMasses. See {@link #theoreticalMasses}.
    *
    * @param mass Input measured mass.
    * @return The corrected theoretical mass.
    */
   public static float snapToTheoreticalMass(double mass) {
      // This test runs before the null check, so masses under 0.001 in absolute value give 0 even
      // while theoreticalMasses is unset.
      if (Math.abs(mass) < 0.001) {
         return 0;
      }
      if (theoreticalMasses != null) {
         double dif = Double.MAX_VALUE;
         double closestMod = 0;
         // Strict < keeps the first of equally close masses. Example: with {15.9949, 57.0215},
         // 57.0214 is 0.0001 away and gives 57.0215, while 57.03 is 0.0085 from the closest and
         // throws. An empty array also throws, naming 0 as closest.
         for (double tm : theoreticalMasses) {
            if (Math.abs(mass - tm) < dif) {
               dif = Math.abs(mass - tm);
               closestMod = tm;
            }
         }
         if (dif <= 0.001) {
            return (float)closestMod;
         } else {
            throw new RuntimeException("Failed to correct the modification mass " + mass + ". The closest theoretical mass is " + closestMod + ".");
         }
      } else {
         throw new NullPointerException("The theoretical modification mass list was not ready. Please report this bug,");
      }
   }


   /**
    * Parse a modified peptide sequence, return the mass array, you have to sum it up by your own. Zero entry for no modification.
    *
    * @param modSequence Modified sequence.
    * @param length Peptide length.
    * @return An array of modification mass. The first and last elements correspond to N-term and C-term. The rest correspond to residues.
    */
   public static float[] massVector(String modSequence, int length) {
      // Index 0 holds the N-term, 1..length the residues in order, and length + 1 the C-term. Each
      // upper-case letter advances the index, so more letters than length throw
      // ArrayIndexOutOfBoundsException. Example: "n[42.0106]PEPC[57.0215]K" with length 5 gives
      // {42.0106, 0, 0, 0, 57.0215, 0, 0}.
      float[] mods = new float[length + 2];
      Matcher nterm = N_TERM_MOD_PATTERN.matcher(modSequence);
      Matcher residue = RESIDUE_MOD_PATTERN.matcher(modSequence);
      Matcher cterm = C_TERM_MOD_PATTERN.matcher(modSequence);

      int ind = 0;
      //nterm
      if (nterm.find()) {
         if (nterm.group(1) != null) {
            mods[ind] = Float.parseFloat(nterm.group(2));
         }
      }
      ind++;
      //residue
      while (residue.find()) {
         if (residue.group(1) != null) {
            mods[ind] = Float.parseFloat(residue.group(2));
         }
         ind++;
      }
      //cterm
      if (cterm.find()) {
         if (cterm.group(1) != null) {
            mods[ind] = Float.parseFloat(cterm.group(2));
         }
      }
      return mods;
   }


   /**
    * Put peptide residue and modification mass together. Zero modifications are not outputted; non-zero ones are corrected to theoretical
    * masses.
    *
    * @param residues Residues of the peptide, the first and last elements standing for N-term and C-term.
    * @param mods Modification array, 0 for unmodified residue.
    * @return The formatted modified peptide sequence.
    */
   public static String formatModString(char[] residues, float[] mods) {
      // mods and residues are read with the same indices, and slot 0 and the last slot are the
      // termini. Zero terminals print nothing. Non-zero masses are snapped and printed to four
      // decimals, the text stripModMasses expects. Example: mods {0, 0, 57.02146, 0, 0} over
      // residues "?PCK?" give "PC[57.0215]K" when 57.0215 is a theoretical mass.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mods.length; i++) {
         if (Math.abs(mods[i]) > 0) {
            if (i == 0) {
               sb.append(String.format("n[%.4f]", snapToTheoreticalMass(mods[i])));
            } else if (i == residues.length - 1) {
               sb.append(String.format("c[%.4f]", snapToTheoreticalMass(mods[i])));
            } else {
               sb.append(String.format("%c[%.4f]", residues[i], snapToTheoreticalMass(mods[i])));
            }
         } else {
            if (i > 0 && i < residues.length - 1) {
               sb.append(residues[i]);
            }
         }
      }
      return sb.toString();
   }


   /**
    * Combine the residues and the modification masses and give a simple description.
    *
    * @param residues Peptide residues.
    * @param mods Modification mass array.
    * @return A simple description of the modification combinations: "N-term(42.0106), 3C(57.0215)".
    */
   public static String describeMods(char[] residues, float[] mods) {
      List<String> modsMsg = new ArrayList<>();
      // The loop runs over residues, so mods must be at least as long. Slot 0 is the N-term, so
      // the index doubles as the 1-based residue number. Masses print as given, without snapping.
      for (int i = 0; i < residues.length; i++) {
         if (Math.abs(mods[i]) > 0) {
            if (i == 0) {
               modsMsg.add(String.format("N-term(%.4f)", mods[i]));
            } else if (i == residues.length - 1) {
               modsMsg.add(String.format("C-term(%.4f)", mods[i]));
            } else {
               modsMsg.add(String.format("%d%c(%.4f)", i, residues[i], mods[i]));
            }
         }
      }
      return String.join(", ", modsMsg);
   }


   /**
    * Merge the modifications that are too close.
    *
    * @param input Input modification set.
    * @return Merged output.
    */
   public static double[] mergeCloseMasses(TreeSet<Double> input) {
      // Input comes sorted from the TreeSet, so only neighbours need comparing. After each removal
      // the scan restarts from the front, so the order of merges matters. Example: 1.0, 1.0006,
      // 1.0012 becomes 1.0, 1.0012, because the middle mass goes first and the remaining pair is
      // 0.0012 apart. Empty or one-element input returns as is.
      List<Double> mods = new LinkedList<>(input);
      FULL_STOP: while (true) {
         if (mods.size() < 2) {
            break;
         }
         for (int i = 0; i < mods.size() - 1; i++) {
            if (mods.get(i + 1) - mods.get(i) < 0.001) {
               // Decimals are counted in the Double.toString text, and on a tie the second, larger
               // mass is kept. Example: 15.9949 against 15.99491 keeps 15.9949.
               String sub1 = mods.get(i).toString();
               String sub2 = mods.get(i + 1).toString();
               // keep the mass written with fewer decimals
               if (sub1.length() - sub1.indexOf(".") < sub2.length() - sub2.indexOf(".")) {
                  log("There are closed modifications: " + sub1 + " and " + sub2 + ". Will keep " + sub1, "WARNING");
                  mods.remove(i + 1);
               } else {
                  log("There are closed modifications: " + sub1 + " and " + sub2 + ". Will keep " + sub2, "WARNING");
                  mods.remove(i);
               }
               break;
            } else if (i + 1 == mods.size() - 1) {
               break FULL_STOP;
            }
         }
      }
      return Doubles.toArray(mods);
   }


   /**
    * Format the confusing modification string to more readable one.
    *
    * @param rawModDes Raw modification description.
    * @return Formatted PSM modification description string.
    */
   public static String formatModDescriptions(String rawModDes) {
      String formatted = "";
      if (!rawModDes.isEmpty()) {
         List<String> modifications = new ArrayList<>(1);
         // Empty input returns "" without snapping anything. Otherwise every mass is snapped, and
         // an unknown mass throws. Parts are joined by "," with no space, unlike describeMods.
         Matcher match = ModPatterns.nTermPattern.matcher(rawModDes);
         if (match.find()) {
            modifications.add(String.format("N-term(%.4f)", parseCorrectedMass(match.group(1))));
         }
         match = ModPatterns.residuePattern.matcher(rawModDes);
         while (match.find()) {
            modifications.add(String.format("%s%s(%.4f)", match.group(1), match.group(2), parseCorrectedMass(match.group(3))));
         }
         match = ModPatterns.cTermPattern.matcher(rawModDes);
         if (match.find()) {
            modifications.add(String.format("C-term(%.4f)", parseCorrectedMass(match.group(1))));
         }
         formatted = String.join(",", modifications);
      }
      return formatted;
   }


   /**
    * Map each residue with one residue_modification combination to the modified sequence.
    *
    * @param sequence Peptide sequence.
    * @param modDescs Modification description.
    * @return Each "residue:mass" key mapped to the sequence in which every residue carrying that modification is marked with "(1)".
    */
   public static Map<String, String> mapLocalizedSequences(String sequence, String modDescs) {
      // Positions are 1-based and matched against seqInd + 1, so positions past the sequence mark
      // nothing. Equal "residue:mass" keys collect all their positions, and the TreeMap orders
      // output by key. Example: "PEPCKC" with C at 4 and 6 at 57.0215 maps "C:57.0215" to
      // "PEPC(1)KC(1)".
      char[] residues = sequence.toCharArray();
      Matcher match = ModPatterns.residuePattern.matcher(modDescs);
      Multimap<String, Integer> modPos = TreeMultimap.create();
      while (match.find()) {
         modPos.put(String.format("%s:%.4f", match.group(2), parseCorrectedMass(match.group(3))), Integer.parseInt(match.group(1)));
      }

      Map<String, String> locModSeq = new TreeMap<>();
      for (String mod : modPos.keySet()) {
         Collection<Integer> positions = modPos.get(mod);
         StringBuilder seqSb = new StringBuilder();
         for (int seqInd = 0; seqInd < residues.length; seqInd++) {
            if (positions.contains(seqInd + 1)) {
               seqSb.append(residues[seqInd]).append("(1)");
            } else {
               seqSb.append(residues[seqInd]);
            }
         }
         locModSeq.put(mod, seqSb.toString());
      }
      return locModSeq;
   }


   /**
    * Test if there is any modification that is excluded from quantification.
    *
    * @param modSeq Modified sequence.
    * @return TRUE if the input sequence has modifications marked not to quantify.
    */
   public static boolean hasExcludedMods(String modSeq) {
      // Returns true as soon as one modification is within 0.001 of an excluded mass for the same
      // letter, with n and c tokens looking up terminal entries. Unmodified tokens are skipped,
      // and a null exclusion set gives false.
      if (WelviVan.excludedMods != null) {
         Matcher matcher = MOD_TOKEN_PATTERN.matcher(modSeq);
         while (matcher.find()) {
            char aa = matcher.group(1).charAt(0);
            if (matcher.group(2) != null) {
               Collection<Float> excludedMods = WelviVan.excludedMods.get(aa);
               if (!excludedMods.isEmpty()) {
                  float modMass = Float.parseFloat(matcher.group(3));
                  for (Float em : excludedMods) {
                     if (Math.abs(em - modMass) < 0.001) {
                        return true;
                     }
                  }
               }
            }
         }
      }

      return false;
   }


   /**
    * Remove marked modifications in the given modification masses.
    *
    * @param modSeq Modified peptide sequence.
    * @param excluded Excluded mass.
    * @return a sequence without excluded modification
    */
   public static String stripModMasses(String modSeq, Map<Character, Float> excluded) {
      // The snapped mass is printed to four decimals and must equal the text in modSeq, as
      // formatModString writes it. Residue mods keep their letter; n and c mods vanish whole.
      // Example: "n[42.0106]PEM[15.9949]K" with {'M': 15.9949} gives "n[42.0106]PEMK". An excluded
      // mass with no theoretical match throws.
      String strippedSeq = modSeq;
      for (Map.Entry<Character, Float> exMod : excluded.entrySet()) {
         double closeMass = Utils.snapToTheoreticalMass(exMod.getValue());
         if (exMod.getKey() != 'n' && exMod.getKey() != 'c') {
            strippedSeq = strippedSeq.replaceAll(String.format("%c\\[%.4f\\]", exMod.getKey(), closeMass), exMod.getKey().toString());
         } else {
            strippedSeq = strippedSeq.replaceAll(String.format("%c\\[%.4f\\]", exMod.getKey(), closeMass), "");
         }
      }
      return strippedSeq;
   }


   /**
    * Resample a profile onto evenly spaced positions using linear interpolation. The step is the ceiling of the mean spacing of the input
    * positions, starting at the first input position. The output has as many elements as the input values.
    *
    * @param positions Input positions, sorted ascending.
    * @param values Input values at those positions.
    * @param resampledPositions Output: the evenly spaced positions.
    * @param resampledValues Output: the interpolated values.
    */
   public static void resampleLinear(int[] positions, float[] values, int[] resampledPositions, float[] resampledValues) {
      int resampleSize = values.length;
      // The step is the mean input spacing rounded up, so the last output position may lie past
      // the last input position, and it still takes the last input value. Example: positions {0,
      // 1, 5} give step 3 and outputs {0, 3, 6}. A single point gives step 0, since the NaN from 0
      // / 0 casts to 0. Empty input throws.
      final int scanInterval = (int)Math.ceil(1D * (positions[resampleSize - 1] - positions[0]) / (resampleSize - 1));
      for (int i = 0; i < resampleSize; i++) {
         resampledPositions[i] = positions[0] + i * scanInterval;
      }
      resampledValues[0] = values[0];
      resampledValues[resampleSize - 1] = values[resampleSize - 1];
      for (int i = 1; i < resampleSize - 1; i++) {
         int ind = Arrays.binarySearch(positions, resampledPositions[i]);
         if (ind < 0) {
            // For a miss, binarySearch returns -(insertion point) - 1, so lower and upper are the
            // input neighbours. Example: values {0, 10, 50} at {0, 1, 5} give lower 1 and upper 2
            // at position 3, and 10 + 2 * 40 / 4 = 30.
            int lower = Math.max(0, -1 * ind - 2);
            int upper = Math.min(resampleSize - 1, -1 * ind - 1);
            // Past the last input position both neighbours are the last one, whose value is taken.
            resampledValues[i] = lower == upper ? values[upper] : values[lower] + (resampledPositions[i] - positions[lower]) * (values[upper] - values[lower]) / (positions[upper] - positions[lower]);
         } else {
            resampledValues[i] = values[ind];
         }
      }
   }


   /**
    * Smooth an elution profile using the Savitzky-Golay method.
    * @param rawElutionIntensity The initial/raw elution profile.
    * @return Smoothed.
    */
   public static float[] smoothSavitzkyGolay9(float[] rawElutionIntensity) {
      // Shorter input is returned as the same array, not a copy.
      if (rawElutionIntensity.length < 9) {
         return rawElutionIntensity;
      } else {
         int winSize = 4;
         float[] rawElutionExt = new float[rawElutionIntensity.length + winSize * 2];
         System.arraycopy(rawElutionIntensity, 0, rawElutionExt, winSize, rawElutionIntensity.length);
         float[] smoothElution = new float[rawElutionIntensity.length];
         for (int i = winSize; i < rawElutionExt.length - winSize; i++) {
            // The weights sum to 231, so a constant profile stays constant away from the ends. The
            // ends are padded with zeros, which pulls the first and last four points down: a
            // constant 10 gives 1450 / 231 = 6.28 at the first point.
            smoothElution[i - winSize] = (float)((59.0 * rawElutionExt[i] + 54.0 * (rawElutionExt[i - 1] + rawElutionExt[i + 1]) + 39.0 * (rawElutionExt[i - 2] + rawElutionExt[i + 2]) + 14.0 * (rawElutionExt[i - 3] + rawElutionExt[i + 3]) - 21.0 * (rawElutionExt[i - 4] + rawElutionExt[i + 4])) / 231.0);
         }
         return smoothElution;
      }
   }


   /**
    * Smooth an elution profile using the Savitzky-Golay method.
    * @param rawElutionIntensity The initial/raw elution profile.
    * @return Smoothed.
    */
   public static float[] smoothSavitzkyGolay5(float[] rawElutionIntensity) {
      if (rawElutionIntensity.length < 5) {
         return rawElutionIntensity;
      } else {
         int winSize = 2;
         float[] rawElutionExt = new float[rawElutionIntensity.length + winSize * 2];
         System.arraycopy(rawElutionIntensity, 0, rawElutionExt, winSize, rawElutionIntensity.length);
         float[] smoothElution = new float[rawElutionIntensity.length];
         for (int i = winSize; i < rawElutionExt.length - winSize; i++) {
            // The weights sum to 35. With the zero padding, a constant 10 gives 260 / 35 = 7.43 at
            // the first point.
            smoothElution[i - winSize] = (float)((17.0 * rawElutionExt[i] + 12.0 * (rawElutionExt[i - 1] + rawElutionExt[i + 1]) - 3.0 * (rawElutionExt[i - 2] + rawElutionExt[i + 2])) / 35.0);
         }
         return smoothElution;
      }
   }


   /**
    * Find the approximate elution range of the target peptide based on the peak's width at half maximum, around the maximum of the
    * smoothed elution profile.
    *
    * @param elution Retention time elution profile.
    * @return The peak's start and end (exclusive). The start and end are corresponding to the elution profile.
    */
   public static int[] findEdges(float[] elution) {
      return findPeakRange(elution, -1, 0, elution.length);
   }


   /**
    * Find the approximate elution range of the target peptide based on the peak's width at half maximum.
    *
    * @param elution Retention time elution profile.
    * @param peakApex Index of the peak apex in the elution profile; negative to use the maximum of the smoothed profile.
    * @param searchStart Search region's lower boundary in elution profile. An element in elution profile rather than a scan number.
    * @param searchEnd Search region's upper boundary exclusive in elution profile. An element in elution profile rather than a scan
    * number.
    * @return The peak's range of xic index, start inclusive, end exclusive.
    */
   public static int[] findPeakRange(float[] elution, int peakApex, int searchStart, int searchEnd) {
      // Profiles shorter than five points are used unsmoothed. Half maximum is taken from the
      // smoothed values, not the raw ones.
      float[] smooth = smoothSavitzkyGolay5(elution);
      int apexInd = peakApex;
      if (apexInd < 0) {
         // Strict > keeps the first of equal maxima. A given peakApex is used as is, even outside
         // the search region.
         float max = -1;
         for (int i = 0; i < smooth.length; i++) {
            if (smooth[i] > max) {
               max = smooth[i];
               apexInd = i;
            }
         }
      }
      float halfMax = smooth[apexInd] * 0.5f;

      int end = apexInd;
      // Walks right to the first point at or below half maximum, and the end + 1 below includes
      // that point. Example: a smoothed {1, 4, 10, 6, 2} with apex 2 and half 5 gives end 4, start
      // 1 and the range {1, 5}.
      for (; end < smooth.length && smooth[end] > halfMax; end++) {
      }
      end = Math.min(end, searchEnd - 1);

      int start = apexInd;
      // Same walk leftwards. Reaching -1 means no point fell to half maximum, and the clamp raises
      // it to searchStart.
      for (; start > -1 && smooth[start] > halfMax; start--) {
      }
      start = Math.max(searchStart, start);

      return new int[]{start, end + 1};
   }


   /**
    * Helper method to quickly log a message.
    *
    * @param msg Message to be logged.
    * @param type Type of message, INFO, ERROR, WARNING, etc.
    */
   public static void log(String msg, String type) {
      System.out.println(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " [" + type + "] - " + msg);
   }


   /**
    * Rethrows any throwable, checked or not, without declaring it.
    *
    * @param thrown The throwable to rethrow.
    * @return Never returns.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the throwable leaves unchanged. T is inferred as
      // RuntimeException at each call, so the compiler asks for no throws clause even for checked
      // types. The return type only lets callers write "throw sneakyThrow(t)" so their bodies need
      // no trailing return.
      throw (T) thrown;
   }


   /**
    * Plain field holder with no equals or hashCode of its own, so two keys with equal fields are
    * different keys in hash maps and sets.
    */
   public static class ScanKey {
      public final String runName;
      public final int scanNumber;
      public final byte rank;


      public ScanKey(String runName, int scanNumber, byte rank) {
         this.runName = runName;
         this.scanNumber = scanNumber;
         this.rank = rank;
      }
   }
}
