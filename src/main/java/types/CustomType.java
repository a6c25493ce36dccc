/*
 * Tells the Apollo GraphQL client that the schema scalar DateTime maps to java.util.Date.
 */
package types;

import com.apollographql.apollo.api.ScalarType;

public enum CustomType implements ScalarType {
  DATETIME {
    @Override
    public String typeName() {
      return "DateTime";
    }

    @Override
    public String className() {
      return "java.util.Date";
    }
  }
}
