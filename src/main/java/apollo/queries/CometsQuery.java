package apollo.queries;

import d1.k_2;

import d1.l_2;

import d1.m_2;

import d1.o;

import d1.q_2;

import f1.g_2;

import g1.f_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import types.CustomType;

import x4.h_2;

public final class CometsQuery implements m_2 {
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
   * Returned by f() and sent as sha256Hash when persisted queries are on.
   */
  public static final String OPERATION_ID = "db045ead3553e0d6fab4716b1937bd07885b059d142dcadbda47afd198ba34df";

  public final CometsVariables variables;
  // Query document with its whitespace collapsed
  public static final String QUERY_DOCUMENT = Pattern.compile("\\s *").matcher(OPERATION_DEFINITION).replaceAll(" ");
  public static final l_2 OPERATION = new l_2() {
    @Override
    public String a() {
      return "Comets";
    }
  };

  public CometsQuery(double magLimit, Object lastObservationTime) {
    // Only the time needs a null check; magLimit is a primitive and cannot be null.
    w2.e_2.k(lastObservationTime, "lastObservationTime == null");
    variables = new CometsVariables(magLimit, lastObservationTime);
  }

  @Override
  public String f() {
    return OPERATION_ID;
  }

  @Override
  public String b() {
    // The whitespace pattern takes one whitespace char plus any spaces after it, so "{\n  comets"
    // is sent as "{ comets".
    return QUERY_DOCUMENT;
  }

  @Override
  public l_2 a() {
    return OPERATION;
  }

  @Override
  public k_2.b_2 e() {
    return variables;
  }

  // Writes the JSON request body: operation name, variables, the persisted query
  // extension when requested, and the query document unless only the hash is sent.
  @Override
  public h_2 c(boolean autoPersistQueries, boolean withQueryDocument, q_2 scalarTypeAdapters) {
    x4.e_2 buffer = new x4.e_2();
    f_2 writer = new f_2(buffer);
    try {
      writer.h = true;
      writer.f();
      writer.B("operationName");
      writer.f0(a().a());
      writer.B("variables");
      writer.i0(e().a(scalarTypeAdapters));
      // The extension entry is written only when persisted queries are requested.
      if (autoPersistQueries) {
        writer.B("extensions");
        writer.f();
        writer.B("persistedQuery");
        writer.f();
        writer.B("version");
        writer.j0(1L);
        writer.B("sha256Hash");
        writer.f0(OPERATION_ID);
        writer.n();
        writer.n();
      }
      // With persisted queries off the document is always written; with them on it is written only
      // if withQueryDocument is set, otherwise just the hash is sent.
      if (!autoPersistQueries || withQueryDocument) {
        writer.B("query");
        writer.f0(b());
      }
      writer.n();
    } catch (Throwable t) {
      // A failure while closing is dropped so the original throwable is the one rethrown.
      try {
        writer.close();
      } catch (Throwable ignored) {
      }
      throw t;
    }
    writer.close();
    return buffer.b0();
  }

  @Override
  public f1.k_2<CometsData> g() {
    return new CometsData.CometsDataMapper();
  }

  @Override
  public Object d(k_2.a_2 data) {
    // Any value that is not a CometsData throws ClassCastException.
    return (CometsData) data;
  }

  public static final class CometsVariables extends k_2.b_2 {
    public final double magLimit;

    public final Object lastObservationTime;

    /**
     * Insertion order keeps magLimit before lastObservationTime; magLimit is stored boxed as a
     * Double.
     */
    public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    public CometsVariables(double magLimit, Object lastObservationTime) {
      this.magLimit = magLimit;
      this.lastObservationTime = lastObservationTime;
      this.valueMap.put("magLimit", magLimit);
      this.valueMap.put("lastObservationTime", lastObservationTime);
    }

    @Override public Map<String, Object> c() {
      // Callers get a read-only view, so the variables cannot be changed through it.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override public f1.f_2 b() {
      return new f1.f_2() {
        @Override public void a(g_2 writer) {
          writer.b("magLimit", magLimit);
          // The time goes through the DATETIME custom type, matching the DateTime! variable in the
          // document.
          writer.a("lastObservationTime", CustomType.DATETIME, lastObservationTime);
        }
      };
    }
  }

  public static class AstrometricPosition {
    /**
     * The mapper reads these by index, so reordering entries breaks parsing.
     */
    public static final o[] FIELDS = {
      o.b("__typename", "__typename", null, false, Collections.emptyList()),
      o.a("rightAscension", "rightAscension", null, true, Collections.emptyList()),
      o.a("declination", "declination", null, true, Collections.emptyList())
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
     * These caches rely on the fields being final: threads that race here compute the same value.
     */
    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    public AstrometricPosition(String typename, Double rightAscension, Double declination) {
      // Only typename is required; both coordinates may be null, and equals and hashCode treat
      // null as a value.
      w2.e_2.k(typename, "__typename == null");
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
        return this.typename.equals(that.typename)
         && ((this.rightAscension == null) ? (that.rightAscension == null) : this.rightAscension.equals(that.rightAscension))
         && ((this.declination == null) ? (that.declination == null) : this.declination.equals(that.declination));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // cachedHashCode is written before the volatile flag, so a thread that sees the flag also
      // sees the hash.
      if (!hashCodeCalculated) {
        // Each step multiplies by 1000003 and then XORs in a field hash, with null counting as 0;
        // the first step gives 1000003 ^ typename.hashCode(). Overflow wraps silently.
        int h = 1;
        h *= 1000003;
        h ^= typename.hashCode();
        h *= 1000003;
        h ^= (rightAscension == null) ? 0 : rightAscension.hashCode();
        h *= 1000003;
        h ^= (declination == null) ? 0 : declination.hashCode();
        cachedHashCode = h;
        hashCodeCalculated = true;
      }
      return cachedHashCode;
    }

    public static final class AstrometricPositionMapper implements f1.k_2<AstrometricPosition> {
      @Override
      public AstrometricPosition a(f1.l_2 reader) {
        final String typename = reader.c(FIELDS[0]);
        final Double rightAscension = reader.b(FIELDS[1]);
        final Double declination = reader.b(FIELDS[2]);
        return new AstrometricPosition(typename, rightAscension, declination);
      }
    }
  }

  /**
   * A comet
   */
  public static class Comet2 {
    /**
     * CometMapper reads these by index, and FIELDS[4] is cast to o.c, so order and type must stay
     * as they are.
     */
    public static final o[] FIELDS = {
      o.b("__typename", "__typename", null, false, Collections.emptyList()),
      o.b("id", "id", null, false, Collections.emptyList()),
      o.b("name", "name", null, false, Collections.emptyList()),
      o.a("currentMagnitude", "currentMagnitude", null, true, Collections.emptyList()),
      new o.c("lastObservationTime", "lastObservationTime", t3.k_2.d, true, Collections.emptyList(), CustomType.DATETIME),
      new o(o.d_2.OBJECT, "astrometricPosition", "astrometricPosition", t3.k_2.d, true, Collections.emptyList())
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

    public final Object lastObservationTime;

    public final AstrometricPosition astrometricPosition;

    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    public Comet2(String typename, String id, String name, Double currentMagnitude,
        Object lastObservationTime, AstrometricPosition astrometricPosition) {
      // typename, id and name are required; magnitude, time and position may be null.
      w2.e_2.k(typename, "__typename == null");
      this.typename = typename;
      w2.e_2.k(id, "id == null");
      this.id = id;
      w2.e_2.k(name, "name == null");
      this.name = name;
      this.currentMagnitude = currentMagnitude;
      this.lastObservationTime = lastObservationTime;
      this.astrometricPosition = astrometricPosition;
    }

    @Override
    public String toString() {
      if (cachedToString == null) {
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
      if (o instanceof Comet2) {
        Comet2 that = (Comet2) o;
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

    public static final class CometMapper implements f1.k_2<Comet2> {
      /**
       * One position mapper is shared by every comet this mapper reads.
       */
      public final AstrometricPosition.AstrometricPositionMapper astrometricPositionFieldMapper = new AstrometricPosition.AstrometricPositionMapper();

      @Override
      public Comet2 a(f1.l_2 reader) {
        final String typename = reader.c(FIELDS[0]);
        final String id = reader.c(FIELDS[1]);
        final String name = reader.c(FIELDS[2]);
        final Double currentMagnitude = reader.b(FIELDS[3]);
        final Object lastObservationTime = reader.a((o.c) FIELDS[4]);
        // The nested object is read through a callback that delegates to the shared position
        // mapper.
        final AstrometricPosition astrometricPosition = reader.d(FIELDS[5], new f1.l_2.b_2<AstrometricPosition>
            () {
          @Override
          public AstrometricPosition a(f1.l_2 reader) {
            return astrometricPositionFieldMapper.a(reader);
          }
        });
        return new Comet2(typename, id, name, currentMagnitude, lastObservationTime, astrometricPosition);
      }
    }
  }

  public static class CometsData implements k_2.a_2 {
    public static final o[] FIELDS;

    static {
      // Each argument names a variable; the names must match the valueMap keys and the $ names in
      // the document.
      Map<String, Object> arguments = new LinkedHashMap<>(2);
      Map<String, Object> magLimitArgument = new LinkedHashMap<>(2);
      magLimitArgument.put("kind", "Variable");
      magLimitArgument.put("variableName", "magLimit");
      arguments.put("magLimit", Collections.unmodifiableMap(magLimitArgument));
      Map<String, Object> lastObservationTimeArgument = new LinkedHashMap<>(2);
      lastObservationTimeArgument.put("kind", "Variable");
      lastObservationTimeArgument.put("variableName", "lastObservationTime");
      arguments.put("lastObservationTime", Collections.unmodifiableMap(lastObservationTimeArgument));
      // The only field is the comets list, which carries both variable arguments.
      FIELDS = new o[] {
        new o(o.d_2.LIST, "comets", "comets", Collections.unmodifiableMap(arguments), true, Collections.emptyList())
      };
    }

    /**
     * All the comets, filterable by magnitude and last observation time
     */
    public final List<Comet2> comets;

    public transient volatile String cachedToString;

    public transient volatile int cachedHashCode;

    public transient volatile boolean hashCodeCalculated;

    /**
     * comets may be null; equals and hashCode handle that case.
     */
    public CometsData(List<Comet2> comets) {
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
        int h = 1;
        h *= 1000003;
        h ^= (comets == null) ? 0 : comets.hashCode();
        cachedHashCode = h;
        hashCodeCalculated = true;
      }
      return cachedHashCode;
    }

    public static final class CometsDataMapper implements f1.k_2 {
      public final Comet2.CometMapper comet2FieldMapper = new Comet2.CometMapper();

      @Override
      public Object a(f1.l_2 reader) {
        // The list reader gets this mapper, so all items share its comet mapper.
        final List<Comet2> comets = reader.f(FIELDS[0], new CometListReader(this));
        return new CometsData(comets);
      }
    }
  }
}
