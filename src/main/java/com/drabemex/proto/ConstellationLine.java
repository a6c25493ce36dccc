/*
 * Wraps one repeated list of 32-bit integers, hips, as an immutable Wire protobuf message;
 * ConstellationLines carries a list of these. The Builder starts with an empty list, and building
 * copies it into an immutable list. The nested adapter writes each entry under tag 1, and on
 * decode it appends one value for each tag 1 it meets. Unknown tags are kept and written back.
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

public final class ConstellationLine extends Message<ConstellationLine, ConstellationLine.Builder> {

  public static final ProtoAdapter<ConstellationLine> ADAPTER = new ProtoAdapter_ConstellationLine();

  private static final long serialVersionUID = 0L;

  @WireField(

      adapter = "com.squareup.wire.ProtoAdapter#INT32",

      label = WireField.Label.REPEATED,

      tag = 1

  )

  public final List<Integer> hips;

  public ConstellationLine(List<Integer> hips) {

    this(hips, ByteString.EMPTY);

  }

  public ConstellationLine(List<Integer> hips, ByteString unknownFields) {

    super(ADAPTER, unknownFields);

    // Copies the list into an immutable one, so later edits to the caller's or builder's list do
    // not reach the message.
    this.hips = Internal.immutableCopyOf("hips", hips);

  }

  @Override

  public Builder newBuilder() {

    Builder builder = new Builder();

    // Gives the builder its own mutable copy, so adding to builder.hips leaves this message
    // unchanged.
    builder.hips = Internal.copyOf(hips);

    builder.addUnknownFields(unknownFields());

    return builder;

  }

  @Override

  public boolean equals(Object other) {

    if (other == this) return true;

    if (!(other instanceof ConstellationLine)) return false;

    ConstellationLine o = (ConstellationLine) other;

    // List equality is ordered, so [1, 2] and [2, 1] are different lines.
    return unknownFields().equals(o.unknownFields())

        && hips.equals(o.hips);

  }

  @Override

  public int hashCode() {

    int result = hashCode;

    if (result == 0) {

      result = unknownFields().hashCode();

      result = result * 37 + hips.hashCode();

      hashCode = result;

    }

    return result;

  }

  @Override

  public String toString() {

    StringBuilder builder = new StringBuilder();

    // With an empty list nothing is appended. replace(0, 2, ...) on the empty builder still works
    // because Java clamps the end index, giving "ConstellationLine{}".
    if (!hips.isEmpty()) builder.append(", hips=").append(hips);

    return builder.replace(0, 2, "ConstellationLine{").append('}').toString();

  }

  public static final class ProtoAdapter_ConstellationLine extends ProtoAdapter<ConstellationLine> {

    public ProtoAdapter_ConstellationLine() {

      super(FieldEncoding.LENGTH_DELIMITED, ConstellationLine.class, "type.googleapis.com/com.drabemex.proto.ConstellationLine");

    }

    @Override

    public int encodedSize(ConstellationLine value) {

      // Each entry costs a key byte plus its varint: hips [1, 300] gives (1 + 1) + (1 + 2) = 5
      // bytes. A negative value takes a 10-byte varint.
      return ProtoAdapter.INT32.asRepeated().encodedSizeWithTag(1, value.hips)

          + value.unknownFields().size();

    }

    @Override

    public void encode(ProtoWriter writer, ConstellationLine value) throws IOException {

      ProtoAdapter.INT32.asRepeated().encodeWithTag(writer, 1, value.hips);

      writer.writeBytes(value.unknownFields());

    }

    @Override

    public ConstellationLine decode(ProtoReader reader) throws IOException {

      Builder builder = new Builder();

      long token = reader.beginMessage();

      for (int tag; (tag = reader.nextTag()) != -1; ) {

        switch (tag) {

          case 1:

            // Each tag 1 adds one value to the builder's list in input order.
            builder.hips.add(ProtoAdapter.INT32.decode(reader));

            break;

          default:

            reader.readUnknownField(tag);

        }

      }

      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));

      return builder.build();

    }

    @Override

    public ConstellationLine redact(ConstellationLine value) {

      Builder builder = value.newBuilder();

      builder.clearUnknownFields();

      return builder.build();

    }

  }

  /**
   * Builder whose hips list decode fills directly and whose build() passes it to the constructor
   * for copying.
   */
  public static final class Builder extends Message.Builder<ConstellationLine, Builder> {

    public List<Integer> hips;

    public Builder() {

      // Starts with an empty mutable list, so decode can append straight into it and an unset
      // field builds as an empty list.
      hips = Internal.newMutableList();

    }

    public Builder hips(List<Integer> hips) {

      // Rejects a list holding null. The list itself is stored, not copied, so changes to it
      // before build() still show up.
      Internal.checkElementsNotNull(hips);

      this.hips = hips;

      return this;

    }

    @Override

    public ConstellationLine build() {

      return new ConstellationLine(hips, super.buildUnknownFields());

    }

  }

}
