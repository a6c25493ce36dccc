/*
 * Immutable Wire protobuf message wrapping a repeated list of Star messages under tag 1.
 * ProtoAdapter_Stars decodes each tag-1 entry with Star.ADAPTER and appends it to the Builder's
 * list, keeping other tags as unknown bytes. Encoding writes the list through Star's adapter and
 * then the unknown bytes; redaction applies Star's redaction to every element.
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

public final class Stars extends Message<Stars, Stars.Builder> {
  public static final ProtoAdapter<Stars> ADAPTER = new ProtoAdapter_Stars();

  private static final long serialVersionUID = 0L;

  /**
   * Stars
   */
  @WireField(
      tag = 1,
      adapter = "com.drabemex.proto.Star#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Star> stars;

  public Stars(List<Star> stars) {
    this(stars, ByteString.EMPTY);
  }

  public Stars(List<Star> stars, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Stores an immutable copy, so later changes to the caller's or a Builder's list do not alter
    // this message.
    this.stars = Internal.immutableCopyOf("stars", stars);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    // Gives the builder a separate copy, so editing it leaves this message unchanged.
    builder.stars = Internal.copyOf(stars);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Stars)) return false;
    Stars o = (Stars) other;
    // List equality is order-sensitive and element-wise, using Star.equals.
    return unknownFields().equals(o.unknownFields())
        && stars.equals(o.stars);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + stars.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // An empty list appends nothing; replace(0, 2, ...) on an empty StringBuilder still works,
    // giving "Stars{}".
    if (!stars.isEmpty()) builder.append(", stars=").append(stars);
    return builder.replace(0, 2, "Stars{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Stars, Builder> {
    public List<Star> stars;

    public Builder() {
      // Starts with an empty mutable list so decode can append to it directly.
      stars = Internal.newMutableList();
    }

    /**
     * Stars
     */
    public Builder stars(List<Star> stars) {
      // Rejects lists containing null elements; the list is kept by reference, not copied, until
      // build().
      Internal.checkElementsNotNull(stars);
      this.stars = stars;
      return this;
    }

    @Override
    public Stars build() {
      return new Stars(stars, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_Stars extends ProtoAdapter<Stars> {
    public ProtoAdapter_Stars() {
      super(FieldEncoding.LENGTH_DELIMITED, Stars.class, "type.googleapis.com/com.drabemex.proto.Stars");
    }

    @Override
    public int encodedSize(Stars value) {
      // Each element is encoded as its own tag-1 length-delimited record, so the size is the sum
      // over elements plus the unknown bytes.
      return Star.ADAPTER.asRepeated().encodedSizeWithTag(1, value.stars)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Stars value) throws IOException {
      Star.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.stars);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Stars decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 occurrence appends one Star in wire order; a nested Star missing required
          // fields makes the whole decode fail.
          case 1: builder.stars.add(Star.ADAPTER.decode(reader)); break;
          default: {
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Stars redact(Stars value) {
      Builder builder = value.newBuilder();
      // Redacts each element in place via Star.ADAPTER, which strips the elements' unknown fields.
      Internal.redactElements(builder.stars, Star.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
