/*
 * Declares one operation that turns e_2 records and h1.a_2 parameters into a string set.
 */
package graphql;

import i1.e_2;

import java.util.Collection;
import java.util.Set;

public interface KeyResolver {
    Set<String> merge(Collection<e_2> records, h1.a_2 params);
}
