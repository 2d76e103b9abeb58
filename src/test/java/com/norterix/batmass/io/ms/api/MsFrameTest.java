/*
 * Builds one MsFrame protobuf message with every nested part filled (spectrum data, standard
 * metadata with fragmentation and isolation details, and extra metadata). It writes the serialized
 * bytes to a temporary file, parses them back, and checks that the copy equals the original and
 * that single fields read back as they were set. The mass and intensity arrays are packed by hand
 * with ByteBuffer, so reading them back depends on the same byte offsets and byte order.
 */
package com.norterix.batmass.io.ms.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsFrameTest {

    @TempDir
    Path dir;

    @Test
    void frameSurvivesBytes() throws Exception {
        // ByteBuffer.allocate starts big-endian, which agrees with ByteOrder.BE set below; two
        // doubles fill exactly 16 bytes.
        ByteBuffer masses = ByteBuffer.allocate(16).putDouble(400.25).putDouble(500.5);
        // Two floats fill 8 bytes, and the single spectrum length of 2 matches the two points in
        // each array.
        ByteBuffer intensities = ByteBuffer.allocate(8).putFloat(1000f).putFloat(20f);
        // Noises gets two arbitrary bytes while resolutions stays unset, so the presence checks at
        // the end can tell a set bytes field from an unset one.
        MsFrame frame = MsFrame.newBuilder()
                .setScanNumber(7)
                .setData(MsFrameData.newBuilder()
                        .setIsProfile(TriState.FALSE)
                        .setCountSpectra(1)
                        .addSpectraLengths(2)
                        .setMasses(ByteString.copyFrom(masses.array()))
                        .setMassesDataType(DataType.DOUBLE)
                        .setIntensities(ByteString.copyFrom(intensities.array()))
                        .setIntensitiesDataType(DataType.FLOAT)
                        .setNoises(ByteString.copyFrom(new byte[]{1, 2}))
                        .setByteOrder(ByteOrder.BE))
                .setMetaStandard(MsFrameMetaStandard.newBuilder()
                        .setTimeInSeconds(61.5)
                        .setMsLevel(2)
                        .setPolarity(Polarity.Type.POSITIVE)
                        .addCv(-45.0)
                        .setFilterString("FTMS + p NSI d Full ms2 450.25@hcd30.00")
                        .addFragmentationInfo(FragmentationInfo.newBuilder()
                                .setMsLevel(2)
                                .setMasterScanNumber(5)
                                .setSelectedMz(450.25)
                                .setCharge(2)
                                .putParameters("energy", "30")
                                .addIsolationRanges(IsolationRange.newBuilder()
                                        .setMzLo(449.55)
                                        .setMzHi(450.95)
                                        .setIsolationMz(450.25)
                                        .setActivation(Activation.newBuilder()
                                                .setActivationType("HCD")
                                                .putParameters("nce", "30")))))
                .setMetaExtras(MsFrameMetaExtras.newBuilder().putInfo("instrument", "test"))
                .build();
        Path file = Files.write(dir.resolve("frame.bin"), frame.toByteArray());

        MsFrame read = MsFrame.parseFrom(Files.readAllBytes(file));

        // Protobuf messages compare field by field, maps and repeated fields included, so this one
        // check covers the whole round trip; the checks after it exercise particular accessors.
        assertEquals(frame, read);
        assertEquals(List.of(2), read.getData().getSpectraLengthsList());
        // The absolute read at index 8 skips the first 8-byte double and yields the second mass,
        // 500.5; a read-only buffer from ByteString is big-endian, as the writer was.
        assertEquals(500.5, read.getData().getMasses().asReadOnlyByteBuffer().getDouble(8));
        // Offset 4 skips the first 4-byte float and gives the second intensity, 20.
        assertEquals(20f, read.getData().getIntensities().asReadOnlyByteBuffer().getFloat(4));
        assertEquals(true, read.getData().hasNoises());
        assertEquals(false, read.getData().hasResolutions());
        assertEquals(ByteOrder.BE, read.getData().getByteOrder());
        assertEquals(Polarity.Type.POSITIVE, read.getMetaStandard().getPolarity());
        // Both lists hold exactly one element as built above, so index 0 picks the only
        // fragmentation entry and its only isolation range.
        IsolationRange range = read.getMetaStandard().getFragmentationInfo(0).getIsolationRanges(0);
        assertEquals(450.95, range.getMzHi());
        assertEquals("30", range.getActivation().getParametersOrThrow("nce"));
        assertEquals("30", read.getMetaStandard().getFragmentationInfo(0).getParametersOrThrow("energy"));
        assertEquals("test", read.getMetaExtras().getInfoOrThrow("instrument"));
    }
}
