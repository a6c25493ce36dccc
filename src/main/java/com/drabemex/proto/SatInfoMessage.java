/*
 * Holds one SatInfoMessage record as an immutable Wire protocol-buffer message, with eight
 * required fields (tags 1 to 8) and four optional ones (tags 9 to 12). Values are set on the
 * mutable Builder and fixed by build(), which refuses to build while any required field is null.
 * ProtoAdapter_SatInfoMessage converts instances to and from bytes: decode passes each recognized
 * tag to a Builder and finishes through build(), so decoded input faces the same required-field
 * check. Unrecognized tags are carried as unknown fields through decode, newBuilder and encode,
 * and they count in equals and hashCode.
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

public final class SatInfoMessage extends Message<SatInfoMessage, SatInfoMessage.Builder> {
  /**
   * Declared before the other statics and passed to super in the constructor, so each instance
   * encodes and decodes through this one adapter.
   */
  public static final ProtoAdapter<SatInfoMessage> ADAPTER = new ProtoAdapter_SatInfoMessage();

  private static final long serialVersionUID = 0L;

  public static final Integer DEFAULT_ID = 0;

  public static final Integer DEFAULT_CATEGORY = 0;

  public static final String DEFAULT_NAME = "";

  public static final String DEFAULT_TLE = "";

  public static final Float DEFAULT_MAGNITUDE = 0F;

  public static final Boolean DEFAULT_IS_VISIBLE = false;

  public static final Boolean DEFAULT_IS_HAM = false;

  public static final Boolean DEFAULT_IS_IRIDIUM = false;

  public static final String DEFAULT_UPLINK = "";

  public static final String DEFAULT_DOWNLINK = "";

  public static final Float DEFAULT_MAX_MAGNITUDE = -100F;

  public static final String DEFAULT_ALTERNATIVE_NAMES = "";

  /**
   * Tags 1 to 8 are REQUIRED: Builder.build() throws if any of them is null, and equals, hashCode
   * and toString use them without null checks.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer id;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer category;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String name;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String tle;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.REQUIRED
  )
  public final Float magnitude;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.REQUIRED
  )
  public final Boolean is_visible;

  @WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.REQUIRED
  )
  public final Boolean is_ham;

  @WireField(
      tag = 8,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.REQUIRED
  )
  public final Boolean is_iridium;

  /**
   * Tags 9 to 12 are optional and may be null; equals, hashCode and toString handle null for these
   * four, and a null value adds 0 to the hash.
   */
  @WireField(
      tag = 9,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String uplink;

  @WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String downlink;

  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
  )
  public final Float max_magnitude;

  @WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String alternative_names;

  public SatInfoMessage(Integer id, Integer category, String name, String tle, Float magnitude,
      Boolean is_visible, Boolean is_ham, Boolean is_iridium, String uplink, String downlink,
      Float max_magnitude, String alternative_names) {
    this(id, category, name, tle, magnitude, is_visible, is_ham, is_iridium, uplink, downlink, max_magnitude, alternative_names, ByteString.EMPTY);
  }

  /**
   * Stores the values as given, with no checks; the required-field check is in Builder.build(), so
   * callers of this constructor must pass non-null values for tags 1 to 8 themselves.
   */
  public SatInfoMessage(Integer id, Integer category, String name, String tle, Float magnitude,
      Boolean is_visible, Boolean is_ham, Boolean is_iridium, String uplink, String downlink,
      Float max_magnitude, String alternative_names, ByteString unknownFields) {
    // unknownFields holds the bytes of unrecognized tags kept from decoding, so encode can write
    // them back out.
    super(ADAPTER, unknownFields);
    this.id = id;
    this.category = category;
    this.name = name;
    this.tle = tle;
    this.magnitude = magnitude;
    this.is_visible = is_visible;
    this.is_ham = is_ham;
    this.is_iridium = is_iridium;
    this.uplink = uplink;
    this.downlink = downlink;
    this.max_magnitude = max_magnitude;
    this.alternative_names = alternative_names;
  }

  /**
   * Copies every field plus the unknown fields into a new Builder, so a caller can change one
   * value and rebuild without losing the rest; redact depends on this.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.id = id;
    builder.category = category;
    builder.name = name;
    builder.tle = tle;
    builder.magnitude = magnitude;
    builder.is_visible = is_visible;
    builder.is_ham = is_ham;
    builder.is_iridium = is_iridium;
    builder.uplink = uplink;
    builder.downlink = downlink;
    builder.max_magnitude = max_magnitude;
    builder.alternative_names = alternative_names;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof SatInfoMessage)) return false;
    SatInfoMessage o = (SatInfoMessage) other;
    // Unknown fields are compared first, so two messages with the same known values but different
    // unrecognized bytes are not equal.
    return unknownFields().equals(o.unknownFields())
        && id.equals(o.id)
        && category.equals(o.category)
        && name.equals(o.name)
        && tle.equals(o.tle)
        && magnitude.equals(o.magnitude)
        && is_visible.equals(o.is_visible)
        && is_ham.equals(o.is_ham)
        && is_iridium.equals(o.is_iridium)
        && Internal.equals(uplink, o.uplink)
        && Internal.equals(downlink, o.downlink)
        && Internal.equals(max_magnitude, o.max_magnitude)
        && Internal.equals(alternative_names, o.alternative_names);
  }

  @Override
  public int hashCode() {
    // hashCode is a cached field inherited from Message, and 0 means not yet computed; a message
    // whose hash really is 0 recomputes it on every call and gets the same answer each time.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // Each step multiplies the running value by 37 and adds the next field's hash, so field
      // order changes the result; for example, an id of 5 adds 5 after the multiply.
      result = result * 37 + id.hashCode();
      result = result * 37 + category.hashCode();
      result = result * 37 + name.hashCode();
      result = result * 37 + tle.hashCode();
      result = result * 37 + magnitude.hashCode();
      result = result * 37 + is_visible.hashCode();
      result = result * 37 + is_ham.hashCode();
      result = result * 37 + is_iridium.hashCode();
      result = result * 37 + (uplink != null ? uplink.hashCode() : 0);
      result = result * 37 + (downlink != null ? downlink.hashCode() : 0);
      result = result * 37 + (max_magnitude != null ? max_magnitude.hashCode() : 0);
      result = result * 37 + (alternative_names != null ? alternative_names.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Every piece starts with ", ", and the final replace swaps the first two characters for the
    // class prefix, so id=5 followed by category=2 becomes "SatInfoMessage{id=5, category=2,
    // ...}".
    builder.append(", id=").append(id);
    builder.append(", category=").append(category);
    // String fields pass through Internal.sanitize before they are appended; the optional fields
    // below are left out entirely when null.
    builder.append(", name=").append(Internal.sanitize(name));
    builder.append(", tle=").append(Internal.sanitize(tle));
    builder.append(", magnitude=").append(magnitude);
    builder.append(", is_visible=").append(is_visible);
    builder.append(", is_ham=").append(is_ham);
    builder.append(", is_iridium=").append(is_iridium);
    if (uplink != null) builder.append(", uplink=").append(Internal.sanitize(uplink));
    if (downlink != null) builder.append(", downlink=").append(Internal.sanitize(downlink));
    if (max_magnitude != null) builder.append(", max_magnitude=").append(max_magnitude);
    if (alternative_names != null) builder.append(", alternative_names=").append(Internal.sanitize(alternative_names));
    return builder.replace(0, 2, "SatInfoMessage{").append('}').toString();
  }

  /**
   * Mutable holder whose public fields start as null; each setter returns this for chaining and
   * replaces any earlier value.
   */
  public static final class Builder extends Message.Builder<SatInfoMessage, Builder> {
    public Integer id;

    public Integer category;

    public String name;

    public String tle;

    public Float magnitude;

    public Boolean is_visible;

    public Boolean is_ham;

    public Boolean is_iridium;

    public String uplink;

    public String downlink;

    public Float max_magnitude;

    public String alternative_names;

    public Builder() {
    }

    public Builder id(Integer id) {
      this.id = id;
      return this;
    }

    public Builder category(Integer category) {
      this.category = category;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder tle(String tle) {
      this.tle = tle;
      return this;
    }

    public Builder magnitude(Float magnitude) {
      this.magnitude = magnitude;
      return this;
    }

    public Builder is_visible(Boolean is_visible) {
      this.is_visible = is_visible;
      return this;
    }

    public Builder is_ham(Boolean is_ham) {
      this.is_ham = is_ham;
      return this;
    }

    public Builder is_iridium(Boolean is_iridium) {
      this.is_iridium = is_iridium;
      return this;
    }

    public Builder uplink(String uplink) {
      this.uplink = uplink;
      return this;
    }

    public Builder downlink(String downlink) {
      this.downlink = downlink;
      return this;
    }

    public Builder max_magnitude(Float max_magnitude) {
      this.max_magnitude = max_magnitude;
      return this;
    }

    public Builder alternative_names(String alternative_names) {
      this.alternative_names = alternative_names;
      return this;
    }

    @Override
    public SatInfoMessage build() {
      // All eight required fields are checked together, so the exception is built from every
      // name/value pair and can report all the missing fields, not just the first.
      if (id == null
          || category == null
          || name == null
          || tle == null
          || magnitude == null
          || is_visible == null
          || is_ham == null
          || is_iridium == null) {
        throw Internal.missingRequiredFields(id, "id",
            category, "category",
            name, "name",
            tle, "tle",
            magnitude, "magnitude",
            is_visible, "is_visible",
            is_ham, "is_ham",
            is_iridium, "is_iridium");
      }
      // Optional fields may still be null at this point; buildUnknownFields supplies the bytes
      // gathered through addUnknownFields.
      return new SatInfoMessage(id, category, name, tle, magnitude, is_visible, is_ham, is_iridium, uplink, downlink, max_magnitude, alternative_names, super.buildUnknownFields());
    }
  }

  public static final class ProtoAdapter_SatInfoMessage extends ProtoAdapter<SatInfoMessage> {
    public ProtoAdapter_SatInfoMessage() {
      // LENGTH_DELIMITED lets this message be embedded as a field of another message, as
      // SatInfosMessage does with tag 1; the string is the type URL that identifies it.
      super(FieldEncoding.LENGTH_DELIMITED, SatInfoMessage.class, "type.googleapis.com/com.drabemex.proto.SatInfoMessage");
    }

    @Override
    public int encodedSize(SatInfoMessage value) {
      // Sums each field's tagged size plus the raw unknown-field bytes; it must count exactly what
      // encode writes, field for field, or a length prefix written by an enclosing message would
      // be wrong.
      return ProtoAdapter.INT32.encodedSizeWithTag(1, value.id)
          + ProtoAdapter.INT32.encodedSizeWithTag(2, value.category)
          + ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
          + ProtoAdapter.STRING.encodedSizeWithTag(4, value.tle)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.magnitude)
          + ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_visible)
          + ProtoAdapter.BOOL.encodedSizeWithTag(7, value.is_ham)
          + ProtoAdapter.BOOL.encodedSizeWithTag(8, value.is_iridium)
          + ProtoAdapter.STRING.encodedSizeWithTag(9, value.uplink)
          + ProtoAdapter.STRING.encodedSizeWithTag(10, value.downlink)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.max_magnitude)
          + ProtoAdapter.STRING.encodedSizeWithTag(12, value.alternative_names)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, SatInfoMessage value) throws IOException {
      // The tags here must match the @WireField tags and the decode switch; fields are written in
      // tag order, followed by any preserved unknown bytes.
      ProtoAdapter.INT32.encodeWithTag(writer, 1, value.id);
      ProtoAdapter.INT32.encodeWithTag(writer, 2, value.category);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name);
      ProtoAdapter.STRING.encodeWithTag(writer, 4, value.tle);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.magnitude);
      ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_visible);
      ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.is_ham);
      ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.is_iridium);
      ProtoAdapter.STRING.encodeWithTag(writer, 9, value.uplink);
      ProtoAdapter.STRING.encodeWithTag(writer, 10, value.downlink);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.max_magnitude);
      ProtoAdapter.STRING.encodeWithTag(writer, 12, value.alternative_names);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public SatInfoMessage decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // beginMessage returns a token that endMessageAndGetUnknownFields needs to close the same
      // message, and nextTag returns -1 once this message's bytes are used up.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // If a tag appears more than once, the setter overwrites the earlier value, so the last
          // occurrence wins.
          case 1: builder.id(ProtoAdapter.INT32.decode(reader)); break;
          case 2: builder.category(ProtoAdapter.INT32.decode(reader)); break;
          case 3: builder.name(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.tle(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.magnitude(ProtoAdapter.FLOAT.decode(reader)); break;
          case 6: builder.is_visible(ProtoAdapter.BOOL.decode(reader)); break;
          case 7: builder.is_ham(ProtoAdapter.BOOL.decode(reader)); break;
          case 8: builder.is_iridium(ProtoAdapter.BOOL.decode(reader)); break;
          case 9: builder.uplink(ProtoAdapter.STRING.decode(reader)); break;
          case 10: builder.downlink(ProtoAdapter.STRING.decode(reader)); break;
          case 11: builder.max_magnitude(ProtoAdapter.FLOAT.decode(reader)); break;
          case 12: builder.alternative_names(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Unrecognized tags are read and buffered by the reader instead of being rejected, so
            // input with extra tags still decodes and keeps them.
            reader.readUnknownField(tag);
          }
        }
      }
      builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
      // build() throws when the input lacked any of tags 1 to 8, so one missing required field
      // fails the whole decode.
      return builder.build();
    }

    @Override
    public SatInfoMessage redact(SatInfoMessage value) {
      // No field carries a redaction marker, so every value is kept and only the unknown fields
      // are dropped.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
