/*
 * Defines a Wire protobuf message for one comet with five required fields: a string id and name,
 * and double magnitude, declination and right ascension. Builder collects the values and build
 * throws if any is null. ProtoAdapter_Comet writes tags 1 to 5 and then any unknown fields;
 * decoding feeds each tag into a Builder and calls build, so input that lacks a required field
 * fails to decode. Unknown fields are carried through decode, newBuilder and encode, and they
 * count in equals and hashCode.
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

import okio.ByteString;

public final class Comet extends Message<Comet, Comet.Builder> {
  public static final ProtoAdapter<Comet> ADAPTER = new ProtoAdapter_Comet();

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_ID = "";

  public static final String DEFAULT_NAME = "";

  public static final Double DEFAULT_CURRENT_MAGNITUDE = 0.0d;

  public static final Double DEFAULT_DECLINATION = 0.0d;

  public static final Double DEFAULT_RIGHT_ASCENSION = 0.0d;

  /**
   * Because the label is REQUIRED, Builder.build rejects a null here; the same applies to tags 2
   * to 5.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String id;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String name;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.REQUIRED
  )
  public final Double current_magnitude;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.REQUIRED
  )
  public final Double declination;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.REQUIRED
  )
  public final Double right_ascension;

  public Comet(String id, String name, Double current_magnitude, Double declination,
      Double right_ascension) {
    this(id, name, current_magnitude, declination, right_ascension, ByteString.EMPTY);
  }

  /**
   * The arguments are stored as given; only build checks for nulls.
   */
  public Comet(String id, String name, Double current_magnitude, Double declination,
      Double right_ascension, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.id = id;
    this.name = name;
    this.current_magnitude = current_magnitude;
    this.declination = declination;
    this.right_ascension = right_ascension;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.id = id;
    builder.name = name;
    builder.current_magnitude = current_magnitude;
    builder.declination = declination;
    builder.right_ascension = right_ascension;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    // Unknown fields take part in equality, so two comets with the same five values but different
    // extra data are unequal.
    if (other == this) return true;
    if (!(other instanceof Comet)) return false;
    Comet o = (Comet) other;
    return unknownFields().equals(o.unknownFields())
        && id.equals(o.id)
        && name.equals(o.name)
        && current_magnitude.equals(o.current_magnitude)
        && declination.equals(o.declination)
        && right_ascension.equals(o.right_ascension);
  }

  @Override
  public int hashCode() {
    // hashCode is the cached field inherited from Message, and 0 means not yet computed. A message
    // whose hash really is 0 is therefore recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + id.hashCode();
      result = result * 37 + name.hashCode();
      result = result * 37 + current_magnitude.hashCode();
      result = result * 37 + declination.hashCode();
      result = result * 37 + right_ascension.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", id=").append(Internal.sanitize(id));
    builder.append(", name=").append(Internal.sanitize(name));
    builder.append(", current_magnitude=").append(current_magnitude);
    builder.append(", declination=").append(declination);
    builder.append(", right_ascension=").append(right_ascension);
    // Each field adds a leading ", ". Replacing the first two characters with "Comet{" turns ",
    // id=a, ..." into "Comet{id=a, ...}".
    return builder.replace(0, 2, "Comet{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Comet, Builder> {
    public String id;

    public String name;

    public Double current_magnitude;

    public Double declination;

    public Double right_ascension;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder current_magnitude(Double current_magnitude) {
      this.current_magnitude = current_magnitude;
      return this;
    }

    public Builder declination(Double declination) {
      this.declination = declination;
      return this;
    }

    public Builder right_ascension(Double right_ascension) {
      this.right_ascension = right_ascension;
      return this;
    }

    @Override
    public Comet build() {
      // All five fields are checked together, so a single exception can name every missing one.
      if (id == null
          || name == null
          || current_magnitude == null
          || declination == null
          || right_ascension == null) {
        throw Internal.missingRequiredFields(id, "id",
            name, "name",
            current_magnitude, "current_magnitude",
            declination, "declination",
            right_ascension, "right_ascension");
      }
      return new Comet(id, name, current_magnitude, declination, right_ascension, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_Comet extends ProtoAdapter<Comet> {
    public ProtoAdapter_Comet() {
      super(FieldEncoding.LENGTH_DELIMITED, Comet.class, "type.googleapis.com/com.drabemex.proto.Comet");
    }

    @Override
    public int encodedSize(Comet value) {
      int size = 0;
      size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id);
      size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name);
      size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.current_magnitude);
      size += ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.declination);
      size += ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.right_ascension);
      size += value.unknownFields().size();
      return size;
    }

    @Override
    public void encode(ProtoWriter writer, Comet value) throws IOException {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.current_magnitude);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.declination);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.right_ascension);
      // Unknown fields are appended raw after the known tags, so a round trip keeps them even if
      // their position moves.
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Comet decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message. If a tag appears twice, its last value wins
      // because the setter overwrites.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.id(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.current_magnitude(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 4: builder.declination(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 5: builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader)); break;
          default: {
            // Unrecognised tags are skipped here and then collected by
            // endMessageAndGetUnknownFields.
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      // Throws if a required tag never appeared in the input.
      return builder.build();
    }

    @Override
    public Comet redact(Comet value) {
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
