/*
 * Defines an abstract j_2 visitor whose subclasses visit a k_2 operation and report a collection
 * of e_2 records and a set of dependent key strings. Each instance carries two public fields, an
 * n_2 collector and a dependentKeys set. The shared EMPTY instance keeps no state at all.
 */
package graphql;

import androidx.lifecycle.n_2;

import d1.k_2;
import d1.o;

import f1.j_2;

import i1.e_2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.l_2;

public abstract class ResponseNormalizer<R> implements j_2<R> {

    public n_2 collector = new n_2(1);
    /**
     * A LinkedHashSet drops duplicate keys and keeps their first insertion order. EMPTY never
     * reads it, because its getter returns a shared value instead.
     */
    public Set<String> dependentKeys = new LinkedHashSet<>();

    /**
     * Every override here stores nothing. The callbacks only pass their object arguments, with
     * their names, to r1.a_2.m, and the two getters return the shared values t3.j_2.d and l_2.d,
     * so one instance can serve all callers.
     */
    public static final ResponseNormalizer<?> EMPTY =
            (ResponseNormalizer<?>)(new ResponseNormalizer<Object>() {
                @Override
                public void c(o objectField, Object value) {
                    r1.a_2.m(objectField, "objectField");
                }

                @Override
                public void d() {
                }

                @Override
                public void i(o objectField, Object value) {
                    r1.a_2.m(objectField, "objectField");
                }

                @Override
                public void g(int index) {
                }

                @Override
                public void a(Object value) {
                }

                @Override
                public void b(int index) {
                }

                @Override
                public void h(o field, k_2.b_2 variables, Object value) {
                    r1.a_2.m(field, "field");
                    r1.a_2.m(variables, "variables");
                }

                @Override
                public void visitOperation(k_2<?, ?, ?> operation) {
                    r1.a_2.m(operation, "operation");
                }

                @Override
                public void e(o field, k_2.b_2 variables) {
                    r1.a_2.m(field, "field");
                    r1.a_2.m(variables, "variables");
                }

                @Override
                public void f(List<?> array) {
                    r1.a_2.m(array, "array");
                }

                @Override
                public Collection<e_2> getRecords() {
                    return t3.j_2.d;
                }

                @Override
                public Set<String> getDependentKeys() {
                    return l_2.d;
                }
            });

    public abstract Set<String> getDependentKeys();

    public abstract Collection<e_2> getRecords();

    public abstract void visitOperation(k_2<?, ?, ?> operation);
}
