/*
 * Each test fills one record type, including awkward values such as NaN, negative numbers, empty
 * strings, empty arrays and untouched slots. It serialises the record with toBytes, rebuilds it
 * through the byte constructor and passes both objects to assertSameValues. That helper walks the
 * two objects by reflection, so any field that the serialiser drops or alters fails with its
 * dotted path.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

/**
 * Round trips of IonRecord and UnitData (Protos) and PrecursorFeature (PbMs) through toBytes and
 * the byte constructors, compared field by field (private fields and slots included).
 */
class ProtosTest {

    /** Compares two values of the project's classes field by field; NaN equals NaN. */
    private static void assertSameValues(String path, Object expected, Object actual) throws IllegalAccessException {
        // Null on either side passes only when both sides are null.
        if (expected == null || actual == null) {
            assertEquals(expected, actual, path);
        } else if (expected instanceof Object[]) {
            // Object arrays are compared by length and then element by element. Primitive arrays
            // are not Object[] and fall through to the last branch.
            assertEquals(((Object[]) expected).length, ((Object[]) actual).length, path);
            for (int i = 0; i < ((Object[]) expected).length; i++) {
                assertSameValues(path + "[" + i + "]", ((Object[]) expected)[i], ((Object[]) actual)[i]);
            }
        } else if (expected.getClass().getPackageName().equals("unnamed")) {
            // Walks only the fields declared on the runtime class itself, private ones included.
            // Fields inherited from a superclass are not visited.
            for (Field f : expected.getClass().getDeclaredFields()) {
                // Static fields are skipped because they are shared by all instances and say
                // nothing about the round trip.
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    assertSameValues(path + "." + f.getName(), f.get(expected), f.get(actual));
                }
            }
        } else if (expected instanceof List) {
            assertEquals(((List<?>) expected).size(), ((List<?>) actual).size(), path);
            for (int i = 0; i < ((List<?>) expected).size(); i++) {
                assertSameValues(path + "[" + i + "]", ((List<?>) expected).get(i), ((List<?>) actual).get(i));
            }
        } else {
            // deepEquals uses Float.equals and Double.equals for boxed values, and Arrays.equals
            // for primitive arrays. Both compare bit patterns, which is why NaN matches NaN here.
            assertTrue(Objects.deepEquals(expected, actual), path + ": " + expected + " != " + actual);
        }
    }

    @Test
    void ionRecordKeepsFilledAndEmptySlots() throws Exception {
        IonRecord ion = new IonRecord(5, 7, 9, "n[42.0106]PEPC[57.0215]K@2@0", (byte) 2, (short) 0, 512.25f, 3);
        // Only slots 0 and 2 are filled, so slot 1 keeps its defaults and must come back unchanged
        // too.
        for (int slot : new int[]{0, 2}) {
            ion.setRank(slot, (byte) (slot + 3));
            ion.setCount(slot, 11 + slot);
            ion.setMatchIndex(slot, 4 + slot);
            // Slot 0 gets a NaN intensity and slot 2 a large one, so both a NaN and an ordinary
            // value must survive.
            ion.setIntensity(slot, slot == 0 ? Float.NaN : 1.5e7f);
            ion.setFragments(slot, 6);
            ion.setScans(slot, 8);
            ion.setIsotopes(slot, 3);
            ion.setCharge(slot, 2);
            ion.setPeaksUsed(slot, 5);
            ion.setPpmError(slot, -1.25f);
            ion.setPpmLow(slot, -3.5f);
            ion.setPpmHigh(slot, 2.75f);
            ion.setRatio(slot, 0.125f);
            ion.setFlags(slot, (short) 9);
            ion.setNearestMass(slot, 512.2501f);
            ion.setPartner(slot, 17);
            ion.setScore(slot, 0.875f);
            ion.setMinMass(slot, 511.9f);
        }

        IonRecord back = new IonRecord(ion.toBytes());

        assertSameValues("ion", ion, back);
    }

    @Test
    void unitDataKeepsLocalizationRecords() throws Exception {
        // The second record has an empty value, so empty strings must round-trip as well.
        List<Protos.Record2> records = List.of(
                Protos.Record2.newBuilder().setKey("STY:79.9663").setValue("PEPS(0.95)T(0.05)K").build(),
                Protos.Record2.newBuilder().setKey("M:15.9949").setValue("").build());
        // The arguments include NaN in a float field and in the trailing float array, plus a
        // negative short value.
        UnitData psm = new UnitData("run_01", 1234, (byte) 2, (byte) 3, (short) -40, 10, 11, 12, 13,
                Float.NaN, 25.5f, 0.99f, 3.5e6f, 500.25f, 500.2501f, 500.26f, 500.27f, 14, 1_800_000, 0.95f,
                4, -1f, 15, 16, 17, 18, 19, (short) 20, 1.5f, 500.2502f, -2.5f, 500.2503f,
                records, new String[]{"sp|P12345|PROT_HUMAN", "tag"}, new float[]{1f, Float.NaN, -3f});

        UnitData back = new UnitData(psm.toBytes());

        assertSameValues("psm", psm, back);
    }

    private static PrecursorFeature feature(byte sourceCode) {
        // Three spectra with empty peak arrays, so zero-length arrays are serialised inside the
        // feature.
        Spectrum[] spectra = {
                new Spectrum(101, (byte) 1, 60_000, (short) 0, new long[0]),
                new Spectrum(102, (byte) 1, 60_500, (short) 0, new long[0]),
                new Spectrum(103, (byte) 1, 61_000, (short) 0, new long[0])};
        float[][] intensities = {{1f, 5f, 2f}, {0.5f, 3f, 1f}};
        PrecursorFeature f = new PrecursorFeature(intensities, new int[]{1, 1}, spectra, 1000f, 0, 2.5f, 1, 0, 3, 4, 6,
                0.01f, (short) 2, (byte) 2, sourceCode, 33, 7, 0, 3);
        // The isotope arrays have different lengths and one holds NaN, so each array must carry
        // its own length.
        f.isotopeAreas = new float[]{1f, Float.NaN, 3f};
        f.isotopePpmErrors = new float[]{0.5f, -1.2f};
        f.maxDensity = 2.0;
        f.maxIsotopeIndex = 0;
        f.status = 2;
        return f;
    }

    @Test
    void precursorFeatureKeepsIsotopeAndLabelBlocks() throws Exception {
        // Source code 1 is combined here with filled label and q-value fields; the other test uses
        // code 4 and leaves all of these unset.
        PrecursorFeature f = feature((byte) 1);
        f.attributes = Map.of("C", 50, "H", 80, "N", 14);
        f.matchLabel = 3;
        f.matchProbability = 0.25;
        f.ionQValue = Double.NaN;
        f.peptideQValue = 4.5;
        f.proteinQValue = -0.5;
        f.labelOne = "K8.0142";
        f.firstMz = 0.9f;
        f.firstError = 1.5f;
        f.firstIm = 2.5f;
        f.firstRt = 4;
        f.firstRatio = 0.5f;
        f.firstTracedScans = 2;
        f.firstIsotopesMatched = 1;
        f.labelThree = "R10.0083";
        f.thirdMz = 0.1f;
        f.thirdValue = 7.25f;

        PrecursorFeature back = new PrecursorFeature(f.toBytes());

        assertSameValues("feature", f, back);
    }

    @Test
    void precursorFeatureWithoutBlocksKeepsDefaults() throws Exception {
        PrecursorFeature f = feature((byte) 4);
        // getRatio runs before toBytes, so whatever state it leaves in f's fields must also come
        // back through the byte constructor.
        f.getRatio();

        PrecursorFeature back = new PrecursorFeature(f.toBytes());

        // No attributes are written as an empty map and read back as null; absent blocks leave
        // the declared defaults (labels null, firstValue NaN, ionQValue 1).
        assertSameValues("feature", f, back);
        assertNull(back.attributes);
        assertNull(back.labelOne);
    }
}
