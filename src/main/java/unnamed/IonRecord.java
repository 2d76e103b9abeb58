/*
 * Holds one ion's identity (peptide, sequence and protein indices, sequence, charge, compensation
 * voltage, m/z) and a per-sample array of PeakData slots. A slot stays null until a setter stores
 * a value that differs from its default, and getters report those same defaults for null slots, so
 * an unset slot and a default one read alike. The int key packs peptide index, charge and voltage
 * index, and it alone decides equality, hashing and ordering. toBytes and the byte constructor
 * round-trip a record through Protos, writing only filled slots, while the static helpers pack and
 * unpack keys and build string keys.
 */
package unnamed;

import java.util.Arrays;

public class IonRecord implements Comparable {

    public final int peptideIndex;
    public final int sequenceIndex;
    public final int proteinIndex;
    public final String sequence;
    public final byte charge;
    public final short compensationVoltage;
    public final float mz;
    /**
     * Computed once by packKey. Two records with the same peptide index, charge and voltage index
     * are equal whatever their m/z or slots.
     */
    public final int key;
    /**
     * One slot per sample position, indexed by the pos argument of every setter and getter; a pos
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    private final PeakData[] peaks;

    /**
     * sampleSize fixes the slot count for the record's life, and every slot starts empty.
     */
    public IonRecord(int peptideIndex, int sequenceIndex, int proteinIndex, String sequence, byte charge, short compensationVoltage, float mz, int sampleSize) {
        this.peptideIndex = peptideIndex;
        this.sequenceIndex = sequenceIndex;
        this.proteinIndex = proteinIndex;
        this.sequence = sequence;
        this.charge = charge;
        this.compensationVoltage = compensationVoltage;
        this.mz = mz;
        this.key = packKey(peptideIndex, charge, compensationVoltage);

        this.peaks = new PeakData[sampleSize];
    }

    /**
     * This field mapping must mirror toBytes. The stored length restores the slot count, and each
     * peak entry's slot field names its slot; slots without an entry stay empty.
     */
    public IonRecord(byte[] bytes) {
        Protos.Section section = Protos.Section.parseBytes(bytes);
        peptideIndex = section.getPeptideIndex();
        sequenceIndex = section.getSequenceIndex();
        proteinIndex = section.getProteinIndex();
        sequence = section.getSequence();
        charge = (byte) section.getCharge();
        compensationVoltage = (short) section.getCompensationVoltage();
        mz = section.getMz();
        key = packKey(peptideIndex, charge, compensationVoltage);

        peaks = new PeakData[section.getSlotCount()];

        for (Protos.Metrics peak : section.getPeaksList()) {
            // A slot number at or past the stored count throws; a slot listed twice keeps its last
            // entry.
            peaks[peak.getSlot()] = new PeakData(peak);
        }
    }

    public byte[] toBytes() {
        Protos.Section.SectionBuilder builder = Protos.Section.newBuilder()
                .setPeptideIndex(peptideIndex)
                .setSequenceIndex(sequenceIndex)
                .setProteinIndex(proteinIndex)
                .setSequence(sequence)
                .setCharge(charge)
                .setCompensationVoltage(compensationVoltage)
                .setMz(mz)
                .setSlotCount(peaks.length);

        // Empty slots are skipped. setSlotCount above keeps the full length, so those slots come
        // back as null on load.
        for (int i = 0; i < peaks.length; i++) {
            if (peaks[i] != null) {
                builder.addPeaks(peaks[i].toProto(i));
            }
        }
        return builder.build().toByteArray();
    }

    public long packedKey() {
        // The high 32 bits hold the key and the low 32 the raw bits of mz. This holds only while
        // mz has its sign bit clear, since the int is sign-extended when widened and would
        // overwrite the key half.
        return ((long) key << 32) | Float.floatToRawIntBits(mz);
    }

    public int compareKey(IonRecord o2) {
        return Integer.compare(this.key, o2.key);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IonRecord) {
            return this.key == ((IonRecord) obj).key;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.sequence;
    }

    @Override
    public int hashCode() {
        return this.key;
    }

    public void setRank(int pos, byte rank) {
        if (peaks[pos] == null) {
            // Storing the value an empty slot already reports does nothing and allocates no
            // PeakData. The other setters follow the same rule, each with its own default.
            if (rank == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        // Only a higher rank replaces the stored one, so storing 2 and then 1 leaves 2.
        if (peaks[pos].rank < rank) {
            peaks[pos].rank = rank;
        }
    }

    public void setCount(int pos, int count) {
        if (peaks[pos] == null) {
            if (count == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        // Once a slot exists the value is written as given, so a later 0 does overwrite an earlier
        // count.
        peaks[pos].count = count;
    }

    public void setMatchIndex(int pos, int index) {
        if (peaks[pos] == null) {
            // Here -1 is the empty value, as it is for setPartner; both match the getter and the
            // PeakData default.
            if (index == -1) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].matchIndex = index;
    }

    public void setIntensity(int pos, float intensity) {
        if (peaks[pos] == null) {
            if (intensity == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].intensity = intensity;
    }

    public void setFragments(int pos, int fragments) {
        if (peaks[pos] == null) {
            if (fragments == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].fragments = fragments;
    }

    public void setScans(int pos, int scans) {
        if (peaks[pos] == null) {
            if (scans == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].scans = scans;
    }

    public void setIsotopes(int pos, int isotopes) {
        if (peaks[pos] == null) {
            if (isotopes == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].isotopes = isotopes;
    }

    public void setCharge(int pos, int charge) {
        if (peaks[pos] == null) {
            if (charge == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].charge = charge;
    }

    public void setPeaksUsed(int pos, int peaksUsed) {
        if (peaks[pos] == null) {
            if (peaksUsed == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].peaksUsed = peaksUsed;
    }

    public void setPpmError(int pos, float ppm_error) {
        if (peaks[pos] == null) {
            if (ppm_error == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].ppmError = ppm_error;
    }

    public void setPpmLow(int pos, float ppmLow) {
        if (peaks[pos] == null) {
            if (ppmLow == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].ppmLow = ppmLow;
    }

    public void setPpmHigh(int pos, float ppmHigh) {
        if (peaks[pos] == null) {
            if (ppmHigh == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].ppmHigh = ppmHigh;
    }

    public void setRatio(int pos, float ratio) {
        if (peaks[pos] == null) {
            if (ratio == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].ratio = ratio;
    }

    public void setFlags(int pos, short flags) {
        if (peaks[pos] == null) {
            if (flags == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].flags = flags;
    }

    public void setNearestMass(int pos, float mass) {
        if (peaks[pos] == null) {
            if (mass == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        // Keeps the value closest to this record's m/z. A slot still at 0 has none yet and takes
        // the first value.
        if (peaks[pos].nearestMass == 0 || Math.abs(peaks[pos].nearestMass - this.mz) > Math.abs(mass - this.mz)) {
            peaks[pos].nearestMass = mass;
        }
    }

    public void setPartner(int pos, int partner) {
        if (peaks[pos] == null) {
            if (partner == -1) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].partner = partner;
    }

    public void setScore(int pos, float score) {
        if (peaks[pos] == null) {
            if (score == 0) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].score = score;
    }

    public void setMinMass(int pos, float minMass) {
        if (peaks[pos] == null) {
            // Float.MAX_VALUE is the empty value here, matching getMinMass and the PeakData
            // default.
            if (minMass == Float.MAX_VALUE) {
                return;
            }
            peaks[pos] = new PeakData();
        }
        peaks[pos].minMass = minMass;
    }

    public byte getRank(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.rank;
    }

    /**
     * The rank goes to Utils.flagString for its text form, with 0 used for an empty slot.
     */
    public String rankLabel(int pos) {
        return Utils.flagString(getRank(pos));
    }

    public int getCount(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.count;
    }

    public int getMatchIndex(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? -1 : peak.matchIndex;
    }

    public float getIntensity(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.intensity;
    }

    public int getFragments(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.fragments;
    }

    public int getScans(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.scans;
    }

    public int getIsotopes(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.isotopes;
    }

    public int getCharge(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.charge;
    }

    public int getPeaksUsed(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.peaksUsed;
    }

    public float getPpmError(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.ppmError;
    }

    public float getPpmLow(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.ppmLow;
    }

    public float getPpmHigh(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.ppmHigh;
    }

    public float getRatio(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.ratio;
    }

    public short getFlags(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.flags;
    }

    public float getMass(int pos) {
        PeakData peak = peaks[pos];
        // Uses the record's own charge, not the slot's charge field. A nearest m/z of 500.5 at
        // charge 2 gives (500.5 − 1.0072764) × 2 ≈ 998.9855, and a slot whose nearestMass is still
        // 0 gives a negative result.
        return peak == null ? 0 : (peak.nearestMass - 1.0072764F) * charge;
    }

    public int getPartner(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? -1 : peak.partner;
    }

    public float getScore(int pos) {
        PeakData peak = peaks[pos];
        return peak == null ? 0 : peak.score;
    }

    public float getMinMass(int pos) {
        PeakData peak = peaks[pos];
        // An empty slot reports Float.MAX_VALUE, the same value a fresh PeakData holds.
        return peak == null ? Float.MAX_VALUE : peak.minMass;
    }

    // Packs the index, the charge and the compensation voltage index into one int
    public static int packKey(int peptideIndex, int charge, short compensationVoltage) {
        // Bits 0–2 hold the voltage index and bits 3–5 the charge, so both must be 0–7 to unpack
        // intact. Peptide 5, charge 2 and index 1 give 320|16|1 = 337.
        return (peptideIndex << 6) | (charge << 3) | SpectraIndex.findCompensationVoltageIndex(compensationVoltage);
    }

    /**
     * charge and compensationVoltage must parse as numbers, or a NumberFormatException is thrown.
     */
    public static int keyFromStrings(String[] peptides, String peptide, String charge, String compensationVoltage) {
        // peptides must be sorted and contain peptide; a miss gives a negative index that
        // corrupts the key.
        return packKey(Arrays.binarySearch(peptides, peptide), Integer.parseInt(charge), Short.parseShort(compensationVoltage));
    }

    public static int unpackIndex(int key) {
        // The unsigned shift turns 337 back into 5; only the low 26 bits of a peptide index
        // survive packing.
        return key >>> 6;
    }

    public static int unpackCharge(int key) {
        // With 337, shifting gives 42, and 42 & 7 = 2.
        return (key >>> 3) & 0x7;
    }

    public static short unpackCompensationVoltage(int key) {
        // The low three bits index the SpectraIndex.compensationVoltages table.
        return SpectraIndex.compensationVoltages[key & 0x7];
    }

    public static float ionMass(long key) {
        // Reads the low 32 bits of a packedKey value back as the m/z float.
        return Float.intBitsToFloat((int) key);
    }

    public static int ionCharge(long key) {
        // Takes the high 32 bits, which hold the record key, and extracts the charge from them.
        return unpackCharge((int) (key >>> 32));
    }

    public static byte packLabelKey(byte charge, int cvIndex) {
        // The charge goes in the upper bits and the voltage index in the low three; charge 3 with
        // index 2 gives 26. Only charges 0–15 round-trip through labelCharge, since a byte with
        // its top bit set is sign-extended before the shift.
        return (byte) ((charge << 3) | cvIndex);
    }

    public static byte labelKey(byte charge, short compensationVoltage) {
        // Charge 3 at a voltage whose index is 2 gives 26, as in packLabelKey.
        return packLabelKey(charge, SpectraIndex.findCompensationVoltageIndex(compensationVoltage));
    }

    public static int labelCharge(byte val) {
        return val >>> 3;
    }

    public static int labelVoltage(byte val) {
        // This is the same low-three-bit table lookup that unpackCompensationVoltage does.
        return SpectraIndex.compensationVoltages[val & 7];
    }

    // The charge of a labelKey byte as text, for the "Charges" column of the label tables
    public static String labelChargeText(byte val) {
        // A byte of 26 gives "3".
        return Integer.toString(labelCharge(val));
    }

    // The compensation voltage of a labelKey byte, for the "Compensation Voltages" column
    public static byte labelVoltageByte(byte val) {
        // The voltage is narrowed to a byte, which keeps only its low eight bits.
        return (byte) labelVoltage(val);
    }

    public static String joinKey(String one, String two, int charge, int compensationVoltage) {
        // For example, ("A", "PEP", 2, 40) gives "A@yu@PEP@yu@2@yu@40". ProteinMatrixBuilder
        // splits on "@yu@" and passes parts 1 to 3 to keyFromStrings as peptide, charge and
        // voltage.
        return one + "@yu@" + two + "@yu@" + charge + "@yu@" + compensationVoltage;
    }

    public static String joinKeyWithSep(String one, int two, int three, String div) {
        return one + div + two + div + three;
    }

    public static String makeKey(String one, int two, int three) {
        // makeKey("PEP", 2, 3) gives "PEP@2@3".
        return joinKeyWithSep(one, two, three, "@");
    }

    public static String joinParts(String part_one, String part_two, String part_three) {
        return part_one + "@" + part_two + "@" + part_three;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything but an IonRecord throws
        // ClassCastException.
        return compareKey((IonRecord) o);
    }

    /**
     * Metrics for one slot. The non-zero defaults below are the same empty values that the
     * record's getters report and its setters skip.
     */
    static class PeakData {
        byte rank;
        int count;
        int matchIndex = -1;
        float nearestMass;
        float intensity;
        int fragments;
        int scans;
        int isotopes;
        int charge;
        int peaksUsed;
        float ppmError;
        float ppmLow;
        float ppmHigh;
        float ratio;
        short flags;
        float score;
        float minMass = Float.MAX_VALUE;
        int partner = -1;

        public PeakData() {
        }

        /**
         * This mapping and toProto must be changed together.
         */
        public PeakData(Protos.Metrics peak) {
            // rank and flags are cast down, so only the low 8 and 16 bits of the stored ints are
            // kept.
            rank = (byte) peak.getRank();
            count = peak.getCount();
            matchIndex = peak.getMatchIndex();
            nearestMass = peak.getNearestMass();
            intensity = peak.getIntensity();
            fragments = peak.getFragments();
            scans = peak.getScans();
            isotopes = peak.getIsotopes();
            charge = peak.getCharge();
            peaksUsed = peak.getPeaksUsed();
            ppmError = peak.getPpmError();
            ppmLow = peak.getPpmLow();
            ppmHigh = peak.getPpmHigh();
            ratio = peak.getRatio();
            flags = (short) peak.getFlags();
            partner = peak.getPartner();
            score = peak.getScore();
            minMass = peak.getMinMass();
        }

        /**
         * pos is stored as slot so the record constructor can put the slot back at its index.
         */
        public Protos.Metrics toProto(int pos) {
            return Protos.Metrics.newBuilder()
                    .setRank(rank)
                    .setCount(count)
                    .setMatchIndex(matchIndex)
                    .setNearestMass(nearestMass)
                    .setIntensity(intensity)
                    .setFragments(fragments)
                    .setScans(scans)
                    .setIsotopes(isotopes)
                    .setCharge(charge)
                    .setPeaksUsed(peaksUsed)
                    .setPpmError(ppmError)
                    .setPpmLow(ppmLow)
                    .setPpmHigh(ppmHigh)
                    .setRatio(ratio)
                    .setFlags(flags)
                    .setPartner(partner)
                    .setScore(score)
                    .setMinMass(minMass)
                    .setSlot(pos)
                    .build();
        }
    }
}
