/*
 * Wraps an ordered list of SatInfoMessage records as one message under tag 1, so many records can
 * be encoded together. The Builder collects entries, and build() turns the list into the message's
 * read-only list. The adapter writes each entry as its own tag-1 field through
 * SatInfoMessage.ADAPTER. Decoding appends entries to the Builder's list one by one, so their
 * order on the wire is kept.
 */
package com.drabemex.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class SatInfosMessage extends Message<SatInfosMessage, SatInfosMessage.Builder> {
  public static final ProtoAdapter<SatInfosMessage> ADAPTER = new ProtoAdapter_SatInfosMessage();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.drabemex.proto.SatInfoMessage#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<com.drabemex.proto.SatInfoMessage> info;

  public SatInfosMessage(List<com.drabemex.proto.SatInfoMessage> info) {
    this(info, ByteString.EMPTY);
  }

  /**
   * The incoming list goes through Internal.immutableCopyOf, so the message's list can't be
   * changed through it; nothing is required, so an empty list builds a valid message.
   */
  public SatInfosMessage(List<com.drabemex.proto.SatInfoMessage> info, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.info = Internal.immutableCopyOf("info", info);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.info = Internal.copyOf(info);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof SatInfosMessage)) return false;
    SatInfosMessage o = (SatInfosMessage) other;
    return unknownFields().equals(o.unknownFields())
        && info.equals(o.info);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + info.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // With an empty list nothing is appended, and replace(0, 2, ...) on the empty buffer still
    // inserts the prefix, giving "SatInfosMessage{}".
    if (!info.isEmpty()) builder.append(", info=").append(info);
    return builder.replace(0, 2, "SatInfosMessage{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<SatInfosMessage, Builder> {
    public List<com.drabemex.proto.SatInfoMessage> info;

    public Builder() {
      // Starts with a mutable list because decode adds to it directly through builder.info.add.
      info = Internal.newMutableList();
    }

    public Builder info(List<com.drabemex.proto.SatInfoMessage> info) {
      // Null elements are rejected, then the caller's own list is stored, so changes the caller
      // makes to it later show up in the builder until build().
      Internal.checkElementsNotNull(info);
      this.info = info;
      return this;
    }

    @Override
    public SatInfosMessage build() {
      return new SatInfosMessage(info, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_SatInfosMessage extends ProtoAdapter<SatInfosMessage> {
    public ProtoAdapter_SatInfosMessage() {
      super(FieldEncoding.LENGTH_DELIMITED, SatInfosMessage.class, "type.googleapis.com/com.drabemex.proto.SatInfosMessage");
    }

    @Override
    public int encodedSize(SatInfosMessage value) {
      // The repeated adapter sizes each element as its own tag-1 entry, so an empty list adds
      // nothing beyond the unknown bytes.
      return com.drabemex.proto.SatInfoMessage.ADAPTER.asRepeated().encodedSizeWithTag(1, value.info)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, SatInfosMessage value) throws IOException {
      com.drabemex.proto.SatInfoMessage.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public SatInfosMessage decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 occurrence holds one whole SatInfoMessage, decoded by that type's adapter
          // and so subject to its required-field check, then appended in arrival order.
          case 1: builder.info.add(com.drabemex.proto.SatInfoMessage.ADAPTER.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public SatInfosMessage redact(SatInfosMessage value) {
      Builder builder = value.newBuilder();
      // Each element is redacted with SatInfoMessage.ADAPTER, which drops that element's unknown
      // fields, and then the outer unknown fields are cleared.
      Internal.redactElements(builder.info, com.drabemex.proto.SatInfoMessage.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
