/*
 * Protobuf MessageOrBuilder subtype that declares no members of its own.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface ReplyOrBuilder extends MessageOrBuilder {
}
