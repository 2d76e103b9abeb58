/*
 * Builds one MS2 frame whose two peaks are packed as little-endian doubles, serializes it with
 * protobuf and parses the bytes back. It then prints the scan, precursor and peak values read from
 * the parsed copy and whether it equals the frame that was built. The byte order used when packing
 * must match both the ByteOrder set on the frame data and the order used when unpacking.
 */
import com.google.protobuf.ByteString;
import com.norterix.batmass.io.ms.api.ByteOrder;
import com.norterix.batmass.io.ms.api.DataType;
import com.norterix.batmass.io.ms.api.FragmentationInfo;
import com.norterix.batmass.io.ms.api.MsFrame;
import com.norterix.batmass.io.ms.api.MsFrameData;
import com.norterix.batmass.io.ms.api.MsFrameMetaStandard;
import com.norterix.batmass.io.ms.api.Polarity;
import com.norterix.batmass.io.ms.api.TriState;

import java.nio.ByteBuffer;

/**
 * Builds one MS2 frame of two peaks, writes it to bytes and reads it back.
 * Run after `mvn -B package`: java -cp target/WelviVan.jar examples/FrameExample.java
 */
public class FrameExample {
    public static void main(String[] args) throws Exception {
        double[] masses = {175.119, 304.162};
        double[] intensities = {1200.0, 860.5};
        // Each double takes 8 bytes, so two masses need 16. Little-endian order must agree with
        // ByteOrder.LE set below.
        ByteBuffer massBytes = ByteBuffer.allocate(8 * masses.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ByteBuffer intensityBytes = ByteBuffer.allocate(8 * intensities.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The masses and intensities arrays run parallel, so one loop fills both buffers in step.
        // array() later returns the whole backing array whatever the buffer position.
        for (int i = 0; i < masses.length; i++) {
            massBytes.putDouble(masses[i]);
            intensityBytes.putDouble(intensities[i]);
        }
        // One spectrum of masses.length (2) peaks. The fragmentation entry names scan 41 as the
        // precursor scan of scan 42.
        MsFrame frame = MsFrame.newBuilder()
                .setScanNumber(42)
                .setData(MsFrameData.newBuilder()
                        .setIsProfile(TriState.FALSE)
                        .setCountSpectra(1)
                        .addSpectraLengths(masses.length)
                        .setMasses(ByteString.copyFrom(massBytes.array()))
                        .setMassesDataType(DataType.DOUBLE)
                        .setIntensities(ByteString.copyFrom(intensityBytes.array()))
                        .setIntensitiesDataType(DataType.DOUBLE)
                        .setByteOrder(ByteOrder.LE))
                .setMetaStandard(MsFrameMetaStandard.newBuilder()
                        .setTimeInSeconds(125.4)
                        .setMsLevel(2)
                        .setPolarity(Polarity.Type.POSITIVE)
                        .addFragmentationInfo(FragmentationInfo.newBuilder()
                                .setMsLevel(2)
                                .setMasterScanNumber(41)
                                .setSelectedMz(501.27)
                                .setCharge(2)))
                .build();

        byte[] bytes = frame.toByteArray();
        // Parsing the serialized bytes gives an independent MsFrame, so the prints below show what
        // survived the round trip.
        MsFrame read = MsFrame.parseFrom(bytes);

        System.out.println("bytes: " + bytes.length);
        System.out.println("scan " + read.getScanNumber() + ", MS" + read.getMetaStandard().getMsLevel()
                + ", " + read.getMetaStandard().getTimeInSeconds() + " s, " + read.getMetaStandard().getPolarity());
        FragmentationInfo info = read.getMetaStandard().getFragmentationInfo(0);
        System.out.println("precursor m/z " + info.getSelectedMz() + ", charge " + info.getCharge()
                + ", from scan " + info.getMasterScanNumber());
        // The read-only view starts at position 0. Its order must be set again because a
        // ByteBuffer defaults to big-endian, which would turn the stored doubles into other
        // numbers.
        ByteBuffer readMasses = read.getData().getMasses().asReadOnlyByteBuffer().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ByteBuffer readIntensities = read.getData().getIntensities().asReadOnlyByteBuffer().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The stored length (2) bounds the loop, so each getDouble advances 8 bytes: offsets 0 and
        // 8.
        for (int i = 0; i < read.getData().getSpectraLengths(0); i++) {
            System.out.println("  m/z " + readMasses.getDouble() + "  intensity " + readIntensities.getDouble());
        }
        // Protobuf message equality compares field values, so true means nothing was lost in
        // serialization.
        System.out.println("equal after read: " + frame.equals(read));
    }
}
