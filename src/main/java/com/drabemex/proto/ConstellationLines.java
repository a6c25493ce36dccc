/*
 * Wraps a repeated list of ConstellationLine messages under tag 1 as an immutable Wire protobuf
 * message. Its adapter delegates each entry to ConstellationLine.ADAPTER: encode writes every line
 * as its own length-delimited record, and decode adds one line for each tag 1 it reads. The
 * Builder starts with an empty mutable list that build() copies into the immutable field. Unknown
 * tags are kept, compared and re-encoded, and redact strips them here and inside every nested
 * line.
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

public final class ConstellationLines extends Message<ConstellationLines, ConstellationLines.Builder> {

  public static final ProtoAdapter<ConstellationLines> ADAPTER = new ProtoAdapter_ConstellationLines();

  private static final long serialVersionUID = 0L;

  @WireField(

      adapter = "com.drabemex.proto.ConstellationLine#ADAPTER",

      label = WireField.Label.REPEATED,

      tag = 1

  )

  public final List<ConstellationLine> lines;

  public ConstellationLines(List<ConstellationLine> lines) {

    this(lines, ByteString.EMPTY);

  }

  public ConstellationLines(List<ConstellationLine> lines, ByteString unknownFields) {

    super(ADAPTER, unknownFields);

    // Copies into an immutable list, so edits to the builder's list after build() do not reach
    // this message.
    this.lines = Internal.immutableCopyOf("lines", lines);

  }

  @Override

  public Builder newBuilder() {

    Builder builder = new Builder();

    // Gives the builder a mutable copy of its own, so decode-style appends or redaction never
    // touch this message's list.
    builder.lines = Internal.copyOf(lines);

    builder.addUnknownFields(unknownFields());

    return builder;

  }

  @Override

  public boolean equals(Object other) {

    if (other == this) return true;

    if (!(other instanceof ConstellationLines)) return false;

    ConstellationLines o = (ConstellationLines) other;

    // Lines are compared in order with ConstellationLine.equals, so the same lines in another
    // order are not equal.
    return unknownFields().equals(o.unknownFields())

        && lines.equals(o.lines);

  }

  @Override

  public int hashCode() {

    int result = hashCode;

    if (result == 0) {

      result = unknownFields().hashCode();

      result = result * 37 + lines.hashCode();

      hashCode = result;

    }

    return result;

  }

  @Override

  public String toString() {

    StringBuilder builder = new StringBuilder();

    // An empty list leaves the builder empty, and the clamped replace still yields
    // "ConstellationLines{}".
    if (!lines.isEmpty()) builder.append(", lines=").append(lines);

    return builder.replace(0, 2, "ConstellationLines{").append('}').toString();

  }

  public static final class ProtoAdapter_ConstellationLines extends ProtoAdapter<ConstellationLines> {

    public ProtoAdapter_ConstellationLines() {

      super(FieldEncoding.LENGTH_DELIMITED, ConstellationLines.class, "type.googleapis.com/com.drabemex.proto.ConstellationLines");

    }

    @Override

    public int encodedSize(ConstellationLines value) {

      // Each line is written as a key byte, a length varint and the line's own bytes. A line
      // holding hips [1, 300] (5 bytes) therefore takes 1 + 1 + 5 = 7 bytes.
      return ConstellationLine.ADAPTER.asRepeated().encodedSizeWithTag(1, value.lines)

          + value.unknownFields().size();

    }

    @Override

    public void encode(ProtoWriter writer, ConstellationLines value) throws IOException {

      ConstellationLine.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.lines);

      writer.writeBytes(value.unknownFields());

    }

    @Override

    public ConstellationLines decode(ProtoReader reader) throws IOException {

      Builder builder = new Builder();

      long token = reader.beginMessage();

      for (int tag; (tag = reader.nextTag()) != -1; ) {

        switch (tag) {

          case 1:

            // ConstellationLine.ADAPTER.decode reads only this entry's length-delimited bytes, so
            // the loop then resumes with the next tag of this message.
            builder.lines.add(ConstellationLine.ADAPTER.decode(reader));

            break;

          default:

            reader.readUnknownField(tag);

        }

      }

      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));

      return builder.build();

    }

    @Override

    public ConstellationLines redact(ConstellationLines value) {

      Builder builder = value.newBuilder();

      // Runs ConstellationLine's redact on each entry in place, so each nested line loses its
      // unknown fields too, not just this outer message.
      Internal.redactElements(builder.lines, ConstellationLine.ADAPTER);

      builder.clearUnknownFields();

      return builder.build();

    }

  }

  public static final class Builder extends Message.Builder<ConstellationLines, Builder> {

    public List<ConstellationLine> lines;

    /**
     * An empty mutable list, so decode can add lines directly and a builder with no lines builds
     * an empty message.
     */
    public Builder() {

      lines = Internal.newMutableList();

    }

    public Builder lines(List<ConstellationLine> lines) {

      // Rejects a list holding null. The given list is kept as is until build() copies it.
      Internal.checkElementsNotNull(lines);

      this.lines = lines;

      return this;

    }

    @Override

    public ConstellationLines build() {

      return new ConstellationLines(lines, super.buildUnknownFields());

    }

  }

}
