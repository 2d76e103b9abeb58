/*
 * Pairs a named group's index, label and formula with a sorted charge set and a fixed-size array
 * of per-slot level and count entries. Slots start empty and are created only when a non-zero
 * level or count is written, and reading an empty slot yields level 0. levelName passes a slot's
 * level to Utils.flagString to get text.
 */
package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Identity, hashing and ordering use only the name; index, razorProteinIndex, label and slots are ignored.
 */
public class ItemGroup implements Comparable {

    public final int index;
    public final int razorProteinIndex;
    public final String name;
    public final String label;
    public final Set<Byte> charges;
    public final Map<String, Integer> formula;
    /**
     * Length is fixed by numSlots; an index outside 0..numSlots-1 makes raiseLevel, setCount and
     * getLevel throw ArrayIndexOutOfBoundsException.
     */
    private final Slot[] slots;

    public ItemGroup(int index, int razorProteinIndex, String name, String label, int numSlots, Map<String, Integer> formula) {
        // TreeSet keeps charges deduplicated and in ascending byte order.
        this.charges = new TreeSet<>();
        this.index = index;
        this.razorProteinIndex = razorProteinIndex;
        this.name = name;
        this.label = label;
        this.formula = formula;
        this.slots = new Slot[numSlots];
    }

    public int compareNames(ItemGroup itemGroup) {
        return this.name.compareTo(itemGroup.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ItemGroup) {
            return this.name.contentEquals(((ItemGroup) obj).name);
        }
        return false;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    public void addCharge(byte charge) {
        this.charges.add(charge);
    }

    public void addCharges(Set<Byte> other) {
        this.charges.addAll(other);
    }

    /**
     * Level only ever goes up: raising to 3 then 2 leaves 3, and a negative level never replaces a
     * new slot's 0.
     */
    public void raiseLevel(int slot, byte level) {
        if (this.slots[slot] == null) {
            if (level == 0) {
                return;
            }
            this.slots[slot] = new Slot();
        }
        if (this.slots[slot].level < level) {
            this.slots[slot].level = level;
        }
    }

    /**
     * Unlike raiseLevel this overwrites, so 5 then 2 leaves 2; a zero count on an empty slot
     * allocates nothing.
     */
    public void setCount(int slot, int count) {
        if (this.slots[slot] == null) {
            if (count == 0) {
                return;
            }
            this.slots[slot] = new Slot();
        }
        this.slots[slot].count = count;
    }

    public byte getLevel(int slot) {
        Slot info = slots[slot];
        return info == null ? 0 : info.level;
    }

    public String levelName(int slot) {
        return Utils.flagString(this.getLevel(slot));
    }

    /**
     * Returns the live set held by the group, so additions through it change the group.
     */
    public Set<Byte> getCharges() {
        return this.charges;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareNames((ItemGroup) o);
    }

    class Slot {
        byte level;
        int count;
    }

}
