/*
 * Describes the Comets GraphQL query for the Apollo runtime: the query text, its persisted hash,
 * its two variables, and how to build a request body and parse a response. Parsing hands the
 * reader to CometsDataMapper, which reads the comets list item by item through CometListReader
 * into CometMapper. CometMapper in turn reads the nested position through
 * AstrometricPositionMapper. Each data class keeps a static FIELDS array that its mapper reads,
 * and CometsData's marshaller writes, by index, so the three orders must agree. The data classes
 * are immutable and cache toString and hashCode lazily.
 */
package apollo.queries;

import com.apollographql.apollo.api.Operation;

import com.apollographql.apollo.api.OperationName;

import com.apollographql.apollo.api.Query;

import com.apollographql.apollo.api.Response;

import com.apollographql.apollo.api.ResponseField;

import com.apollographql.apollo.api.ScalarTypeAdapters;

import com.apollographql.apollo.api.internal.InputFieldWriter;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;

import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;

import com.apollographql.apollo.api.internal.ResponseFieldMapper;

import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;

import com.apollographql.apollo.api.internal.ResponseReader;

import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;

import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import types.CustomType;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

public final class CometsQuery implements Query {
  /**
   * The selection set lists its fields in the same order as the Comet and AstrometricPosition
   * FIELDS arrays, so keep the text and the arrays in step when adding or removing a field.
   */
  public static final String OPERATION_DEFINITION = "query Comets($magLimit: Float!, $lastObservationTime: DateTime!) {\n"
      + "  comets(magLimit: $magLimit, lastObservationTime: $lastObservationTime) {\n"
      + "    __typename\n"
      + "    id\n"
      + "    name\n"
      + "    currentMagnitude\n"
      + "    lastObservationTime\n"
      + "    astrometricPosition {\n"
      + "      __typename\n"
      + "      rightAscension\n"
      + "      declination\n"
      + "    }\n"
      + "  }\n"
      + "}";
  /**
   * Returned by operationId() and sent as sha256Hash when persisted queries are on.
   */
  public static final String OPERATION_ID = "db045ead3553e0d6fab4716b1937bd07885b059d142dcadbda47afd198ba34df";

  /**
   * Built once in the constructor and returned as is by variables(), so the query's variables do
   * not change after creation.
   */
  public final CometsVariables variables;
  // Query document with its whitespace collapsed
  public static final String QUERY_DOCUMENT = Pattern.compile("\\s *").matcher(OPERATION_DEFINITION).replaceAll(" ");
  /**
   * The operation name matches the name after the query keyword in OPERATION_DEFINITION.
   */
  public static final OperationName OPERATION = new OperationName() {
    @Override
    public String name() {
      return "Comets";
    }
  };

  /**
   * magLimit is a primitive and cannot be null, and lastObservationTime is checked first so no
   * variables object is built around a null time.
   */
  public CometsQuery(double magLimit, Object lastObservationTime) {
    Utils.checkNotNull(lastObservationTime, "lastObservationTime == null");
    variables = new CometsVariables(magLimit, lastObservationTime);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public OperationName name() {
    return OPERATION;
  }

  @Override
  public Operation.Variables variables() {
    return variables;
  }

  // Writes the JSON request body: operation name, variables, the persisted query
  // extension when requested, and the query document unless only the hash is sent.
  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Plain request: no persisted-query extension, with the full query document included.
    return composeRequestBody(false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return composeRequestBody(ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Every parse overload ends here, and the library parser reads the JSON in source using this
    // operation's field mapper.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copies the bytes into an okio Buffer so the BufferedSource overload can parse them.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response parse(ByteString byteString) throws IOException {
    // Goes through the two-argument ByteString overload, then the Buffer wrapping, then the source
    // overload.
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ResponseFieldMapper<CometsData> responseFieldMapper() {
    // A new mapper per call, which builds its own CometMapper, which builds its own
    // AstrometricPositionMapper, so no mapper is shared between calls.
    return new CometsData.CometsDataMapper();
  }

  @Override
  public Object wrapData(Operation.Data data) {
    // Only CometsData is expected here; data of any other Operation.Data type fails the cast with
    // a ClassCastException.
    return (CometsData) data;
  }

  /**
   * Holds the two query variables both as fields for the marshaller and as an ordered map for
   * valueMap().
   */
  public static final class CometsVariables extends Operation.Variables {
    public final double magLimit;

    public final Object lastObservationTime;

    /**
     * Transient, so Java serialization skips it, and the LinkedHashMap keeps magLimit before
     * lastObservationTime.
     */
    public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    public CometsVariables(double magLimit, Object lastObservationTime) {
      this.magLimit = magLimit;
      this.lastObservationTime = lastObservationTime;
      this.valueMap.put("magLimit", magLimit);
      this.valueMap.put("lastObservationTime", lastObservationTime);
    }

    @Override public Map<String, Object> valueMap() {
      // Returns a read-only view, so callers cannot alter the variables through it.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        // Writes the variables in the same order as the map: the magnitude as a plain double, the
        // time as the DATETIME custom scalar through the scalar adapters in use.
        @Override public void marshal(InputFieldWriter writer) throws IOException {
          writer.writeDouble("magLimit", magLimit);
          writer.writeCustom("lastObservationTime", CustomType.DATETIME, lastObservationTime);
        }
      };
    }
  }

  public static class AstrometricPosition {
    /**
     * Read by index in AstrometricPositionMapper and written by index in CometsData's marshaller.
     * The fourth argument marks a field optional, so __typename is required while both coordinates
     * may be null.
     */
    public static final ResponseField[] FIELDS = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forDouble("rightAscension", "rightAscension", null, true, Collections.emptyList()),
      ResponseField.forDouble("declination", "declination", null, true, Collections.emptyList())
    };

    public final String typename;

    /**
     * Astronomical term for longitude
     */
    public final Double rightAscension;

    /**
     * Astronomical term for latitude
     */
    public final Double declination;

    /**
     * Filled on the first toString call. It is volatile so other threads see the built string, and
     * a race only builds the same string twice because every field is final.
     */
    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    public AstrometricPosition(String typename, Double rightAscension, Double declination) {
      // Only __typename is checked, while both coordinates may be null, matching their optional
      // FIELDS entries.
      Utils.checkNotNull(typename, "__typename == null");
      this.typename = typename;
      this.rightAscension = rightAscension;
      this.declination = declination;
    }

    @Override
    public String toString() {
      if (cachedToString == null) {
        cachedToString = "AstrometricPosition{"
          + "__typename=" + typename + ", "
          + "rightAscension=" + rightAscension + ", "
          + "declination=" + declination
          + "}";
      }
      return cachedToString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AstrometricPosition) {
        AstrometricPosition that = (AstrometricPosition) o;
        // typename is compared directly because the constructor rejects null, and each nullable
        // Double counts as equal when both are null or Double.equals agrees.
        return this.typename.equals(that.typename)
         && ((this.rightAscension == null) ? (that.rightAscension == null) : this.rightAscension.equals(that.rightAscension))
         && ((this.declination == null) ? (that.declination == null) : this.declination.equals(that.declination));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!hashCodeCalculated) {
        // Starts at 1 and, for each field in order, multiplies by 1000003 then XORs in the field's
        // hash, with 0 for null. With both coordinates null the result is ((1000003 ^
        // typename.hashCode()) * 1000003) * 1000003, wrapping on int overflow.
        int h = 1;
        h *= 1000003;
        h ^= typename.hashCode();
        h *= 1000003;
        h ^= (rightAscension == null) ? 0 : rightAscension.hashCode();
        h *= 1000003;
        h ^= (declination == null) ? 0 : declination.hashCode();
        cachedHashCode = h;
        // Written after cachedHashCode so the flag never becomes visible before the value it
        // guards.
        hashCodeCalculated = true;
      }
      return cachedHashCode;
    }

    public static final class AstrometricPositionMapper implements ResponseFieldMapper<AstrometricPosition> {
      @Override
      public AstrometricPosition map(ResponseReader reader) {
        // Reads in FIELDS order and passes the values straight on, so a null __typename is
        // rejected by the constructor.
        final String typename = reader.readString(FIELDS[0]);
        final Double rightAscension = reader.readDouble(FIELDS[1]);
        final Double declination = reader.readDouble(FIELDS[2]);
        return new AstrometricPosition(typename, rightAscension, declination);
      }
    }
  }

  /**
   * A comet
   */
  public static class Comet {
    /**
     * CometMapper reads these by index, and FIELDS[4] is cast to ResponseField.CustomTypeField, so order and type must stay
     * as they are.
     */
    public static final ResponseField[] FIELDS = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forString("id", "id", null, false, Collections.emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.emptyList()),
      ResponseField.forDouble("currentMagnitude", "currentMagnitude", null, true, Collections.emptyList()),
      new ResponseField.CustomTypeField("lastObservationTime", "lastObservationTime", Collections.emptyMap(), true, Collections.emptyList(), CustomType.DATETIME),
      new ResponseField(ResponseField.Type.OBJECT, "astrometricPosition", "astrometricPosition", Collections.emptyMap(), true, Collections.emptyList())
    };

    public final String typename;

    /**
     * The comet ID
     */
    public final String id;

    /**
     * The comet name
     */
    public final String name;

    public final Double currentMagnitude;

    /**
     * Holds whatever the DATETIME scalar reading produced, hence typed Object.
     */
    public final Object lastObservationTime;

    public final AstrometricPosition astrometricPosition;

    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    public Comet(String typename, String id, String name, Double currentMagnitude,
        Object lastObservationTime, AstrometricPosition astrometricPosition) {
      // __typename, id and name must be present, while the magnitude, observation time and
      // position may be null, as their FIELDS entries are optional.
      Utils.checkNotNull(typename, "__typename == null");
      this.typename = typename;
      Utils.checkNotNull(id, "id == null");
      this.id = id;
      Utils.checkNotNull(name, "name == null");
      this.name = name;
      this.currentMagnitude = currentMagnitude;
      this.lastObservationTime = lastObservationTime;
      this.astrometricPosition = astrometricPosition;
    }

    @Override
    public String toString() {
      if (cachedToString == null) {
        // Includes the position's own cached toString, so a Comet string embeds the nested
        // AstrometricPosition text.
        cachedToString = "Comet{"
          + "__typename=" + typename + ", "
          + "id=" + id + ", "
          + "name=" + name + ", "
          + "currentMagnitude=" + currentMagnitude + ", "
          + "lastObservationTime=" + lastObservationTime + ", "
          + "astrometricPosition=" + astrometricPosition
          + "}";
      }
      return cachedToString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Comet) {
        Comet that = (Comet) o;
        // The nested position is compared with AstrometricPosition.equals, so two comets holding
        // equal but separate position objects are equal.
        return this.typename.equals(that.typename)
         && this.id.equals(that.id)
         && this.name.equals(that.name)
         && ((this.currentMagnitude == null) ? (that.currentMagnitude == null) : this.currentMagnitude.equals(that.currentMagnitude))
         && ((this.lastObservationTime == null) ? (that.lastObservationTime == null) : this.lastObservationTime.equals(that.lastObservationTime))
         && ((this.astrometricPosition == null) ? (that.astrometricPosition == null) : this.astrometricPosition.equals(that.astrometricPosition));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!hashCodeCalculated) {
        // Same multiply-by-1000003-then-XOR scheme over six fields in declaration order, where a
        // null magnitude, time or position adds 0 after the multiply.
        int h = 1;
        h *= 1000003;
        h ^= typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= (currentMagnitude == null) ? 0 : currentMagnitude.hashCode();
        h *= 1000003;
        h ^= (lastObservationTime == null) ? 0 : lastObservationTime.hashCode();
        h *= 1000003;
        h ^= (astrometricPosition == null) ? 0 : astrometricPosition.hashCode();
        cachedHashCode = h;
        hashCodeCalculated = true;
      }
      return cachedHashCode;
    }

    public static final class CometMapper implements ResponseFieldMapper<Comet> {
      /**
       * Built once per CometMapper and reused for the position of every comet this mapper reads.
       */
      public final AstrometricPosition.AstrometricPositionMapper astrometricPositionFieldMapper = new AstrometricPosition.AstrometricPositionMapper();

      @Override
      public Comet map(ResponseReader reader) {
        final String typename = reader.readString(FIELDS[0]);
        final String id = reader.readString(FIELDS[1]);
        final String name = reader.readString(FIELDS[2]);
        final Double currentMagnitude = reader.readDouble(FIELDS[3]);
        // readCustomType takes the field's declared DATETIME type from this CustomTypeField.
        final Object lastObservationTime = reader.readCustomType((ResponseField.CustomTypeField) FIELDS[4]);
        // Reads the nested object with the shared position mapper; the field is optional, and
        // Comet accepts a null position.
        final AstrometricPosition astrometricPosition = reader.readObject(FIELDS[5], new ResponseReader.ObjectReader<AstrometricPosition>
            () {
          @Override
          public AstrometricPosition read(ResponseReader reader) {
            return astrometricPositionFieldMapper.map(reader);
          }
        });
        return new Comet(typename, id, name, currentMagnitude, lastObservationTime, astrometricPosition);
      }
    }
  }

  /**
   * Root of the response: one optional list of comets, read by CometsDataMapper and written back
   * by marshaller().
   */
  public static class CometsData implements Operation.Data {
    public static final ResponseField[] FIELDS;

    static {
      // Builds the comets field's arguments. Each maps an argument name to a small map marking it
      // as a reference to the query variable of that name rather than a literal, and both maps are
      // wrapped read-only.
      Map<String, Object> arguments = new LinkedHashMap<>(2);
      Map<String, Object> magLimitArgument = new LinkedHashMap<>(2);
      magLimitArgument.put("kind", "Variable");
      magLimitArgument.put("variableName", "magLimit");
      arguments.put("magLimit", Collections.unmodifiableMap(magLimitArgument));
      Map<String, Object> lastObservationTimeArgument = new LinkedHashMap<>(2);
      lastObservationTimeArgument.put("kind", "Variable");
      lastObservationTimeArgument.put("variableName", "lastObservationTime");
      arguments.put("lastObservationTime", Collections.unmodifiableMap(lastObservationTimeArgument));
      // A single LIST field marked optional, so comets may be null, which equals and hashCode
      // guard for.
      FIELDS = new ResponseField[] {
        new ResponseField(ResponseField.Type.LIST, "comets", "comets", Collections.unmodifiableMap(arguments), true, Collections.emptyList())
      };
    }

    /**
     * All the comets, filterable by magnitude and last observation time
     */
    public final List<Comet> comets;

    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    /**
     * The list reference is stored as passed, with no copy or null check.
     */
    public CometsData(List<Comet> comets) {
      this.comets = comets;
    }

    @Override
    public String toString() {
      if (cachedToString == null) {
        cachedToString = "Data{"
          + "comets=" + comets
          + "}";
      }
      return cachedToString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CometsData) {
        CometsData that = (CometsData) o;
        return ((this.comets == null) ? (that.comets == null) : this.comets.equals(that.comets));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!hashCodeCalculated) {
        // With comets null the result is 1 * 1000003 ^ 0 = 1000003.
        int h = 1;
        h *= 1000003;
        h ^= (comets == null) ? 0 : comets.hashCode();
        cachedHashCode = h;
        hashCodeCalculated = true;
      }
      return cachedHashCode;
    }

    // Writes the comets back field by field, in the order of their FIELDS.
    @Override
    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeList(FIELDS[0], comets, (items, listItemWriter) -> {
        for (Comet item : items) {
          listItemWriter.writeObject(cometWriter -> {
            cometWriter.writeString(Comet.FIELDS[0], item.typename);
            cometWriter.writeString(Comet.FIELDS[1], item.id);
            cometWriter.writeString(Comet.FIELDS[2], item.name);
            cometWriter.writeDouble(Comet.FIELDS[3], item.currentMagnitude);
            // The cast matches the CustomTypeField declared at Comet.FIELDS[4].
            cometWriter.writeCustom((ResponseField.CustomTypeField) Comet.FIELDS[4], item.lastObservationTime);
            // A null position is passed as a null marshaller; otherwise the lambda would
            // dereference item.astrometricPosition and throw a NullPointerException.
            cometWriter.writeObject(Comet.FIELDS[5], item.astrometricPosition == null ? null : positionWriter -> {
              positionWriter.writeString(AstrometricPosition.FIELDS[0], item.astrometricPosition.typename);
              positionWriter.writeDouble(AstrometricPosition.FIELDS[1], item.astrometricPosition.rightAscension);
              positionWriter.writeDouble(AstrometricPosition.FIELDS[2], item.astrometricPosition.declination);
            });
          });
        }
      });
    }

    /**
     * Raw ResponseFieldMapper, so map returns Object, though the value it builds is always a
     * CometsData.
     */
    public static final class CometsDataMapper implements ResponseFieldMapper {
      /**
       * Shared by every list item through CometListReader, which reaches it through the reference
       * passed in map.
       */
      public final Comet.CometMapper cometFieldMapper = new Comet.CometMapper();

      @Override
      public Object map(ResponseReader reader) {
        // Passing this lets CometListReader use cometFieldMapper for each item of the list.
        final List<Comet> comets = reader.readList(FIELDS[0], new CometListReader(this));
        return new CometsData(comets);
      }
    }
  }
}
