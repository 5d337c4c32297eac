/*
 * Checks the value type ImmutableTransactions. build() fails while ktx is unset and names it in
 * the message. A complete build equals of() with the same tx and ktx and has the same hash. withTx
 * given the same tx returns the very same object, while withTx given another tx returns a new
 * value with that tx and the old ktx, leaving the original unchanged.
 */
package org.neo4j.gds.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.api.KernelTransaction;

class ImmutableTransactionsTest {

    // An instance of an interface that is equal only to itself.
    private static <T> T instance(Class<T> type) {
        // Every other method returns null, which is enough because these tests only store and
        // compare the instances; identity equality is what tells tx and otherTx apart.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> null;
        }));
    }

    @Test
    void valuesAreBuiltCompleteAndChangedByCopy() {
        Transaction tx = instance(Transaction.class);
        KernelTransaction ktx = instance(KernelTransaction.class);
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> ImmutableTransactions.builder().tx(tx).build());
        assertTrue(missing.getMessage().contains("[ktx]"), missing.getMessage());

        ImmutableTransactions built = (ImmutableTransactions) ImmutableTransactions.builder().tx(tx).ktx(ktx).build();
        assertEquals(built, ImmutableTransactions.of(tx, ktx));
        assertEquals(built.hashCode(), ImmutableTransactions.of(tx, ktx).hashCode());
        assertSame(built, built.withTx(tx));

        Transaction otherTx = instance(Transaction.class);
        ImmutableTransactions changed = built.withTx(otherTx);
        assertNotSame(built, changed);
        assertSame(otherTx, changed.tx());
        assertSame(tx, built.tx());
        assertSame(ktx, changed.ktx());
        assertNotEquals(built, changed);
    }
}
