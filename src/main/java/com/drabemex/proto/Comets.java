/*
 * Defines a Wire protobuf message that holds a repeated list of Comet messages under tag 1.
 * Decoding appends each tag-1 entry in input order, and encoding writes each comet through
 * Comet.ADAPTER before any unknown fields. Redaction applies Comet's redaction to every element.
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

public final class Comets extends Message<Comets, Comets.Builder> {
  public static final ProtoAdapter<Comets> ADAPTER = new ProtoAdapter_Comets();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.drabemex.proto.Comet#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Comet> comets;

  public Comets(List<Comet> comets) {
    this(comets, ByteString.EMPTY);
  }

  public Comets(List<Comet> comets, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.comets = Internal.immutableCopyOf("comets", comets);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.comets = Internal.copyOf(comets);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Comets)) return false;
    Comets o = (Comets) other;
    return unknownFields().equals(o.unknownFields())
        && comets.equals(o.comets);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + comets.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // An empty list adds nothing, and the result is still "Comets{}" because StringBuilder.replace
    // clamps the end index to the buffer length.
    if (!comets.isEmpty()) builder.append(", comets=").append(comets);
    return builder.replace(0, 2, "Comets{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Comets, Builder> {
    public List<Comet> comets;

    /**
     * Starts with an empty mutable list, so decode can add entries directly and building an
     * untouched builder gives a message with no comets.
     */
    public Builder() {
      comets = Internal.newMutableList();
    }

    /**
     * Null elements are rejected. The passed list itself becomes the builder's list, so later
     * changes the caller makes to it appear at build.
     */
    public Builder comets(List<Comet> comets) {
      Internal.checkElementsNotNull(comets);
      this.comets = comets;
      return this;
    }

    @Override
    public Comets build() {
      return new Comets(comets, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_Comets extends ProtoAdapter<Comets> {
    public ProtoAdapter_Comets() {
      super(FieldEncoding.LENGTH_DELIMITED, Comets.class, "type.googleapis.com/com.drabemex.proto.Comets");
    }

    @Override
    public int encodedSize(Comets value) {
      int size = 0;
      // asRepeated sizes each comet as its own tag-1 length-delimited record, so the total is the
      // sum over the list and 0 for an empty list.
      size += Comet.ADAPTER.asRepeated().encodedSizeWithTag(1, value.comets);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Comets value) throws IOException {
      Comet.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.comets);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Comets decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 record is decoded as a full Comet, which throws if that comet lacks a
          // required field, so one bad entry fails the whole list.
          case 1: builder.comets.add(Comet.ADAPTER.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Comets redact(Comets value) {
      Builder builder = value.newBuilder();
      // Each element loses its unknown fields through Comet's redact before the outer unknown
      // fields are cleared.
      Internal.redactElements(builder.comets, Comet.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
