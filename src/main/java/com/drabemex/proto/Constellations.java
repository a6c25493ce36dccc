/*
 * Wraps a repeated list of Constellation messages under tag 1 as an immutable Wire protobuf
 * message. Its adapter delegates each entry to Constellation.ADAPTER, writing every constellation
 * as a length-delimited record and reading one back per tag 1. Because each entry is built through
 * Constellation's Builder, the required-field rule of every element applies when the whole list is
 * decoded. The Builder holds a mutable list that build() copies into the immutable field. Unknown
 * tags are kept and re-encoded, and redact strips them at both levels.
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

public final class Constellations extends Message<Constellations, Constellations.Builder> {

    public static final ProtoAdapter<Constellations> ADAPTER = new ProtoAdapter_Constellations();

    private static final long serialVersionUID = 0L;

    @WireField(

            adapter = "com.drabemex.proto.Constellation#ADAPTER",

            label = WireField.Label.REPEATED,

            tag = 1

    )

    public final List<Constellation> constellations;

    public Constellations(List<Constellation> constellations) {

        this(constellations, ByteString.EMPTY);

    }

    public Constellations(List<Constellation> constellations, ByteString unknownFields) {

        super(ADAPTER, unknownFields);

        // Copies into an immutable list, so the builder's list can keep changing without affecting
        // this message.
        this.constellations = Internal.immutableCopyOf("constellations", constellations);

    }

    @Override

    public Builder newBuilder() {

        Builder builder = new Builder();

        // Hands the builder its own mutable copy, so redact can replace elements without touching
        // this instance.
        builder.constellations = Internal.copyOf(constellations);

        builder.addUnknownFields(unknownFields());

        return builder;

    }

    @Override

    public boolean equals(Object other) {

        if (other == this) return true;

        if (!(other instanceof Constellations)) return false;

        Constellations o = (Constellations) other;

        // List equality is ordered and uses Constellation.equals per element, so reordered or
        // differently annotated elements make the messages unequal.
        return unknownFields().equals(o.unknownFields())

                && constellations.equals(o.constellations);

    }

    @Override

    public int hashCode() {

        int result = hashCode;

        if (result == 0) {

            result = unknownFields().hashCode();

            result = result * 37 + constellations.hashCode();

            hashCode = result;

        }

        return result;

    }

    @Override

    public String toString() {

        StringBuilder builder = new StringBuilder();

        // Nothing is appended for an empty list, and the clamped replace then yields
        // "Constellations{}".
        if (!constellations.isEmpty()) builder.append(", constellations=").append(constellations);

        return builder.replace(0, 2, "Constellations{").append('}').toString();

    }

    public static final class ProtoAdapter_Constellations extends ProtoAdapter<Constellations> {

        public ProtoAdapter_Constellations() {

            super(FieldEncoding.LENGTH_DELIMITED, Constellations.class, "type.googleapis.com/com.drabemex.proto.Constellations");

        }

        @Override

        public int encodedSize(Constellations value) {

            // Each element costs a key byte, a length varint and its own encoded size. A
            // constellation holding only the two doubles and the name "Orion" is 25 bytes, so it
            // adds 1 + 1 + 25 = 27.
            return Constellation.ADAPTER.asRepeated().encodedSizeWithTag(1, value.constellations)

                    + value.unknownFields().size();

        }

        @Override

        public void encode(ProtoWriter writer, Constellations value) throws IOException {

            Constellation.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.constellations);

            writer.writeBytes(value.unknownFields());

        }

        @Override

        public Constellations decode(ProtoReader reader) throws IOException {

            Builder builder = new Builder();

            long token = reader.beginMessage();

            for (int tag; (tag = reader.nextTag()) != -1; ) {

                switch (tag) {

                    case 1:

                        // Decoding an element runs Constellation's build(), so an element missing
                        // either required double throws here and aborts decoding of the whole
                        // list.
                        builder.constellations.add(Constellation.ADAPTER.decode(reader));

                        break;

                    default:

                        reader.readUnknownField(tag);

                }

            }

            // Collects the unknown tags skipped at this outer level; unknown tags inside elements
            // stay with those elements.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));

            return builder.build();

        }

        @Override

        public Constellations redact(Constellations value) {

            Builder builder = value.newBuilder();

            // Replaces each element with Constellation's redacted form, dropping the unknown
            // fields inside every element before the outer ones are cleared.
            Internal.redactElements(builder.constellations, Constellation.ADAPTER);

            builder.clearUnknownFields();

            return builder.build();

        }

    }

    public static final class Builder extends Message.Builder<Constellations, Builder> {

        public List<Constellation> constellations;

        public Builder() {

            // Starts empty, so decode can add elements directly and an unset field builds as an
            // empty list.
            constellations = Internal.newMutableList();

        }

        public Builder constellations(List<Constellation> constellations) {

            // Rejects a list holding null. The list is stored without copying, so changes made to
            // it before build() still count.
            Internal.checkElementsNotNull(constellations);

            this.constellations = constellations;

            return this;

        }

        @Override

        public Constellations build() {

            // The constructor copies the list, so reusing this builder afterwards does not alter
            // the returned message.
            return new Constellations(constellations, super.buildUnknownFields());

        }

    }

}
