/*
 * Declares an empty generic interface over type parameters T and R, with no methods.
 */
package graphql;

public interface Mapper<T ,R>{
}
