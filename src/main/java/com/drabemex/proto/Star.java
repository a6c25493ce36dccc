/*
 * Immutable Wire protobuf message for one star, with four required numeric fields (tags 1–4) and
 * an optional name (tag 5). Instances come from Builder, whose build() rejects missing required
 * fields, or from ProtoAdapter_Star, which decodes tags into a Builder and keeps any other tags as
 * unknown bytes. Encoding writes the known fields in tag order and then those kept bytes, so a
 * decode-then-encode round trip preserves fields this class does not know. equals and hashCode
 * include the unknown fields, so two stars with the same known values but different extra bytes
 * are unequal.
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

public final class Star extends Message<Star, Star.Builder> {
  /**
   * Shared codec used for encoding, decoding and redaction, and by Stars for its nested elements.
   */
  public static final ProtoAdapter<Star> ADAPTER = new ProtoAdapter_Star();

  private static final long serialVersionUID = 0L;

  /**
   * Declared defaults; nothing in this class substitutes them for null, so a Builder left without
   * hip still fails in build().
   */
  public static final Integer DEFAULT_HIP = 0;

  public static final Float DEFAULT_MAGNITUDE = 0F;

  public static final Double DEFAULT_DECLINATION = 0D;

  public static final Double DEFAULT_RIGHT_ASCENSION = 0D;

  public static final String DEFAULT_NAME = "";

  /**
   * Hipparcos catalog
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer hip;

  /**
   * Magnitude
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.REQUIRED
  )
  public final Float magnitude;

  /**
   * Declination
   */
  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.REQUIRED
  )
  public final Double declination;

  /**
   * Right ascension
   */
  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.REQUIRED
  )
  public final Double right_ascension;

  /**
   * Proper name, if available
   */
  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String name;

  public Star(Integer hip, Float magnitude, Double declination, Double right_ascension,
      String name) {
    // Delegates with no unknown fields, so a star made this way re-encodes only tags 1–5.
    this(hip, magnitude, declination, right_ascension, name, ByteString.EMPTY);
  }

  public Star(Integer hip, Float magnitude, Double declination, Double right_ascension,
      String name, ByteString unknownFields) {
    // Fields are stored as given; the null checks for required fields live in Builder.build().
    super(ADAPTER, unknownFields);
    this.hip = hip;
    this.magnitude = magnitude;
    this.declination = declination;
    this.right_ascension = right_ascension;
    this.name = name;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.hip = hip;
    builder.magnitude = magnitude;
    builder.declination = declination;
    builder.right_ascension = right_ascension;
    builder.name = name;
    // Copies the kept unknown bytes so a rebuilt star still encodes them.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Star)) return false;
    Star o = (Star) other;
    // Required fields are compared with equals directly (build() refuses null for them) and name
    // null-tolerantly; Float and Double equals compare bit patterns, so 0.0 and -0.0 differ while
    // NaN equals NaN.
    return unknownFields().equals(o.unknownFields())
        && hip.equals(o.hip)
        && magnitude.equals(o.magnitude)
        && declination.equals(o.declination)
        && right_ascension.equals(o.right_ascension)
        && Internal.equals(name, o.name);
  }

  @Override
  public int hashCode() {
    // Computed lazily and cached in the inherited hashCode field, where 0 means not yet computed;
    // a hash that really is 0 is just recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // Each field folds in as result * 37 + h; for example a running value of 1 and hip hash 5
      // give 1 * 37 + 5 = 42.
      result = result * 37 + hip.hashCode();
      result = result * 37 + magnitude.hashCode();
      result = result * 37 + declination.hashCode();
      result = result * 37 + right_ascension.hashCode();
      result = result * 37 + (name != null ? name.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Every part starts with ", " and the first two characters are swapped for "Star{" at the end,
    // so hip=7 yields "Star{hip=7, magnitude=...}".
    builder.append(", hip=").append(hip);
    builder.append(", magnitude=").append(magnitude);
    builder.append(", declination=").append(declination);
    builder.append(", right_ascension=").append(right_ascension);
    // A null name is left out; otherwise it is passed through Internal.sanitize before printing.
    if (name != null) builder.append(", name=").append(Internal.sanitize(name));
    return builder.replace(0, 2, "Star{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Star, Builder> {
    public Integer hip;

    public Float magnitude;

    public Double declination;

    public Double right_ascension;

    public String name;

    public Builder() {
    }

    /**
     * Hipparcos catalog
     */
    public Builder hip(Integer hip) {
      this.hip = hip;
      return this;
    }

    /**
     * Magnitude
     */
    public Builder magnitude(Float magnitude) {
      this.magnitude = magnitude;
      return this;
    }

    /**
     * Declination
     */
    public Builder declination(Double declination) {
      this.declination = declination;
      return this;
    }

    /**
     * Right ascension
     */
    public Builder right_ascension(Double right_ascension) {
      this.right_ascension = right_ascension;
      return this;
    }

    /**
     * Proper name, if available
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    @Override
    public Star build() {
      // All missing required fields are reported together in one exception rather than only the
      // first; name may stay null.
      if (hip == null
          || magnitude == null
          || declination == null
          || right_ascension == null) {
        throw Internal.missingRequiredFields(hip, "hip",
            magnitude, "magnitude",
            declination, "declination",
            right_ascension, "right_ascension");
      }
      // buildUnknownFields returns the bytes added through addUnknownFields, such as those kept by
      // decode.
      return new Star(hip, magnitude, declination, right_ascension, name, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_Star extends ProtoAdapter<Star> {
    public ProtoAdapter_Star() {
      // Length-delimited encoding lets a Star sit inside another message as a nested field, as
      // Stars does.
      super(FieldEncoding.LENGTH_DELIMITED, Star.class, "type.googleapis.com/com.drabemex.proto.Star");
    }

    @Override
    public int encodedSize(Star value) {
      // Must total exactly the bytes encode() writes; a null name adds nothing.
      return ProtoAdapter.INT32.encodedSizeWithTag(1, value.hip)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.magnitude)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.declination)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.right_ascension)
          + ProtoAdapter.STRING.encodedSizeWithTag(5, value.name)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Star value) throws IOException {
      ProtoAdapter.INT32.encodeWithTag(writer, 1, value.hip);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.magnitude);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.declination);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.right_ascension);
      ProtoAdapter.STRING.encodeWithTag(writer, 5, value.name);
      // Unknown bytes always follow the known fields, so their original position among the known
      // tags is not kept.
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Star decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message; a tag that appears twice overwrites the
      // earlier value, so the last one wins.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.hip(ProtoAdapter.INT32.decode(reader)); break;
          case 2: builder.magnitude(ProtoAdapter.FLOAT.decode(reader)); break;
          case 3: builder.declination(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 4: builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 5: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Tags other than 1–5 are read and buffered rather than dropped.
            reader.readUnknownField(tag);
          }
        }
      }
      // The token from beginMessage must be passed back here; build() then throws if any of tags
      // 1–4 never appeared.
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      return builder.build();
    }

    @Override
    public Star redact(Star value) {
      // No field is marked for redaction, so redacting only strips the unknown fields.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
