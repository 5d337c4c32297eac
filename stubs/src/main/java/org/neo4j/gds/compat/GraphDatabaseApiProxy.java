package org.neo4j.gds.compat;

import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.api.KernelTransaction;

/**
 * Stand-in for Neo4j Graph Data Science's GraphDatabaseApiProxy, which no served artifact holds:
 * only the nested Transactions type that 005_compat's generated ImmutableTransactions implements.
 */
public final class GraphDatabaseApiProxy {

    private GraphDatabaseApiProxy() {
    }

    public interface Transactions {
        Transaction tx();

        KernelTransaction ktx();
    }
}
