package unnamed;

import com.google.protobuf.MessageOrBuilder;

/**
 * Marker type for List messages and their builders.
 */
public interface ListOrBuilder extends MessageOrBuilder {
}
