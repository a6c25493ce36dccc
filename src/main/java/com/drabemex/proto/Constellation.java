/*
 * Holds one constellation record as an immutable protobuf message on the Wire runtime: two
 * required doubles, declination and right_ascension, and three optional strings. Values are
 * gathered in the nested Builder, whose build() enforces the two required fields. The nested
 * adapter converts between the message and the wire format: decode reads tags into a Builder and
 * then calls build(), while encode and encodedSize walk the same five tags in the same order. Tags
 * the adapter does not know are kept as unknownFields. They travel through newBuilder(), count
 * toward equality and hashing, and are written back unchanged on encode.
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

public final class Constellation extends Message<Constellation, Constellation.Builder> {

    /**
     * One shared adapter instance; the constructor hands it to the superclass, and Constellations
     * uses it for each nested element.
     */
    public static final ProtoAdapter<Constellation> ADAPTER = new ProtoAdapter_Constellation();

    private static final long serialVersionUID = 0L;

    public static final Double DEFAULT_DECLINATION = 0.0d;

    public static final Double DEFAULT_RIGHT_ASCENSION = 0.0d;

    public static final String DEFAULT_NAME = "";

    public static final String DEFAULT_NAME_DE = "";

    public static final String DEFAULT_MYTH = "";

    /**
     * Required tag 1, written as a fixed 64-bit double, so with its one-byte key it always takes 9
     * bytes.
     */
    @WireField(

            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",

            label = WireField.Label.REQUIRED,

            tag = 1

    )

    public final Double declination;

    @WireField(

            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",

            label = WireField.Label.REQUIRED,

            tag = 2

    )

    public final Double right_ascension;

    /**
     * Optional tags 3 to 5 may be null; a null field writes nothing and adds 0 to encodedSize.
     */
    @WireField(

            adapter = "com.squareup.wire.ProtoAdapter#STRING",

            tag = 3

    )

    public final String name;

    @WireField(

            adapter = "com.squareup.wire.ProtoAdapter#STRING",

            tag = 4

    )

    public final String name_de;

    @WireField(

            adapter = "com.squareup.wire.ProtoAdapter#STRING",

            tag = 5

    )

    public final String myth;

    public Constellation(Double declination, Double right_ascension, String name, String name_de, String myth) {

        this(declination, right_ascension, name, name_de, myth, ByteString.EMPTY);

    }

    /**
     * Stores the values as given without checking them, so the required-field check happens only
     * in Builder.build().
     */
    public Constellation(Double declination, Double right_ascension, String name, String name_de, String myth, ByteString unknownFields) {

        super(ADAPTER, unknownFields);

        this.declination = declination;

        this.right_ascension = right_ascension;

        this.name = name;

        this.name_de = name_de;

        this.myth = myth;

    }

    /**
     * Copies all five fields and the kept unknown bytes into a fresh Builder, so a changed copy
     * can be built without touching this instance.
     */
    @Override

    public Builder newBuilder() {

        Builder builder = new Builder();

        builder.declination = declination;

        builder.right_ascension = right_ascension;

        builder.name = name;

        builder.name_de = name_de;

        builder.myth = myth;

        builder.addUnknownFields(unknownFields());

        return builder;

    }

    @Override

    public boolean equals(Object other) {

        if (other == this) return true;

        if (!(other instanceof Constellation)) return false;

        Constellation o = (Constellation) other;

        // Unknown fields take part in equality, so messages with the same five values but
        // different unknown bytes are not equal. The doubles go through Double.equals, so NaN
        // matches NaN while 0.0 and -0.0 differ.
        return unknownFields().equals(o.unknownFields())

                && declination.equals(o.declination)

                && right_ascension.equals(o.right_ascension)

                && Internal.equals(name, o.name)

                && Internal.equals(name_de, o.name_de)

                && Internal.equals(myth, o.myth);

    }

    @Override

    public int hashCode() {

        // hashCode is a cache field in Message where 0 means not yet computed, so a message whose
        // real hash is 0 is recomputed on every call.
        int result = hashCode;

        if (result == 0) {

            result = unknownFields().hashCode();

            result = result * 37 + declination.hashCode();

            result = result * 37 + right_ascension.hashCode();

            // Each value is folded in with multiplier 37; a null string adds 0.
            result = result * 37 + (name != null ? name.hashCode() : 0);

            result = result * 37 + (name_de != null ? name_de.hashCode() : 0);

            result = result * 37 + (myth != null ? myth.hashCode() : 0);

            hashCode = result;

        }

        return result;

    }

    @Override

    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(", declination=").append(declination);

        builder.append(", right_ascension=").append(right_ascension);

        if (name != null) builder.append(", name=").append(Internal.sanitize(name));

        if (name_de != null) builder.append(", name_de=").append(Internal.sanitize(name_de));

        if (myth != null) builder.append(", myth=").append(Internal.sanitize(myth));

        // Every appended part begins with ", ", so replacing the first two characters with the
        // class prefix turns ", declination=1.0, ..." into "Constellation{declination=1.0, ...}".
        return builder.replace(0, 2, "Constellation{").append('}').toString();

    }

    public static final class ProtoAdapter_Constellation extends ProtoAdapter<Constellation> {

        public ProtoAdapter_Constellation() {

            super(FieldEncoding.LENGTH_DELIMITED, Constellation.class, "type.googleapis.com/com.drabemex.proto.Constellation");

        }

        @Override

        public int encodedSize(Constellation value) {

            // Must agree byte for byte with encode. Example: declination and right_ascension take
            // 9 bytes each (a key byte plus 8). A name "Orion" takes 7 bytes: key byte 26, length
            // byte 5, then five bytes. With no other fields the total is 25 plus the unknown
            // bytes.
            return ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.declination)

                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.right_ascension)

                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)

                    + ProtoAdapter.STRING.encodedSizeWithTag(4, value.name_de)

                    + ProtoAdapter.STRING.encodedSizeWithTag(5, value.myth)

                    + value.unknownFields().size();

        }

        @Override

        public void encode(ProtoWriter writer, Constellation value) throws IOException {

            ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.declination);

            ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.right_ascension);

            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name);

            ProtoAdapter.STRING.encodeWithTag(writer, 4, value.name_de);

            ProtoAdapter.STRING.encodeWithTag(writer, 5, value.myth);

            // Unknown fields are appended raw after the known ones, since they already carry their
            // own keys.
            writer.writeBytes(value.unknownFields());

        }

        @Override

        public Constellation decode(ProtoReader reader) throws IOException {

            Builder builder = new Builder();

            // The token from beginMessage must be handed back to endMessageAndGetUnknownFields
            // after the loop; nextTag returns -1 once this message's bytes are used up.
            long token = reader.beginMessage();

            for (int tag; (tag = reader.nextTag()) != -1; ) {

                switch (tag) {

                    // If a tag appears twice, the setter overwrites the earlier value, so the last
                    // occurrence wins.
                    case 1:

                        builder.declination(ProtoAdapter.DOUBLE.decode(reader));

                        break;

                    case 2:

                        builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader));

                        break;

                    case 3:

                        builder.name(ProtoAdapter.STRING.decode(reader));

                        break;

                    case 4:

                        builder.name_de(ProtoAdapter.STRING.decode(reader));

                        break;

                    case 5:

                        builder.myth(ProtoAdapter.STRING.decode(reader));

                        break;

                    default:

                        // An unrecognised tag is read past and kept, so it survives re-encoding.
                        reader.readUnknownField(tag);

                }

            }

            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));

            // Throws if tag 1 or tag 2 never appeared in the input.
            return builder.build();

        }

        /**
         * Returns a copy without unknown fields; no field here is marked for redaction, so all
         * five values are kept.
         */
        @Override

        public Constellation redact(Constellation value) {

            Builder builder = value.newBuilder();

            builder.clearUnknownFields();

            return builder.build();

        }

    }

    /**
     * Mutable staging area with public fields; each setter returns this for chaining, and nothing
     * is checked until build().
     */
    public static final class Builder extends Message.Builder<Constellation, Builder> {

        public Double declination;

        public Double right_ascension;

        public String name;

        public String name_de;

        public String myth;

        public Builder() {

        }

        public Builder declination(Double declination) {

            this.declination = declination;

            return this;

        }

        public Builder right_ascension(Double right_ascension) {

            this.right_ascension = right_ascension;

            return this;

        }

        public Builder name(String name) {

            this.name = name;

            return this;

        }

        public Builder name_de(String name_de) {

            this.name_de = name_de;

            return this;

        }

        public Builder myth(String myth) {

            this.myth = myth;

            return this;

        }

        @Override

        public Constellation build() {

            // Both required doubles must be set. Internal.missingRequiredFields names whichever
            // are null, for example only right_ascension when just declination was given, and the
            // exception it returns is thrown. Optional strings that were never set stay null.
            if (declination == null

                    || right_ascension == null) {

                throw Internal.missingRequiredFields(declination, "declination",

                        right_ascension, "right_ascension");

            }

            // buildUnknownFields returns the bytes collected through addUnknownFields, or an empty
            // ByteString if none were added.
            return new Constellation(declination, right_ascension, name, name_de, myth, super.buildUnknownFields());

        }

    }

}
