/*
 * Interns strings as dense integer ids in insertion order, with the list mapping id to string and
 * the map mapping string to id. The empty string is never stored: it maps to -1, and any negative
 * id maps back to it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StringIndex {

   private final List<String> strings = new ArrayList<String>();
   private final Map<String, Integer> indices = new HashMap<>();

   /**
    * add, get and indexOf are synchronized, so reads never see the list and map mid-update; join
    * and toIndices go through get and indexOf.
    */
   synchronized public int add(String s){
      // Empty input is represented by -1 rather than being stored.
      if (s.isEmpty()){
         return -1;
      }
      Integer res = indices.get(s);
      if (res == null){
         // The new id equals the current size, so ids run 0, 1, 2 with no gaps.
         res = strings.size();
         strings.add(s);
         indices.put(s, res);
      }
      return res;
   }

   synchronized public String get(int i){
      // Any negative id, including the -1 from add, decodes to the empty string.
      if (i<0){
         return "";
      } else if (i>=strings.size()){
         throw new IndexOutOfBoundsException("Index: "+i+", Size: "+strings.size());
      }
      return strings.get(i);
   }

   synchronized public int indexOf(String s){
      if (s.isEmpty()){
         return -1;
      }
      Integer index = indices.get(s);
      if (index == null){
         // Unknown strings are not added here, so they must have been added earlier.
         throw new NullPointerException("String " + s + " not found in index");
      }
      return index;
   }

   public String join(int[] indices, String delimiter){
      List<String> strings = new ArrayList<>(indices.length);
      for (int index : indices){
         strings.add(get(index));
      }
      // Empty strings are dropped before joining. Example: ids [0, −1, 1] over "a" and "b" with
      // ";" give "a;b".
      return strings.stream().filter(str -> !str.isEmpty()).collect(Collectors.joining(delimiter));
   }

   /**
    * Every non-empty string must already be in the index, or indexOf throws.
    */
   public int[] toIndices(String[] strings){
      int[] indices = new int[strings.length];
      for (int i=0; i<strings.length; ++i){
         indices[i] = indexOf(strings[i]);
      }
      return indices;
   }
}
