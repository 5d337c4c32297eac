/*
 * Checks that an unknown document type makes configure return false and graphTimeml throw
 * IllegalStateException; a null client and database suffice because the call fails first.
 */
package org.mitre.anansi.timemlgrapher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeMlGrapherTest {

    @Test
    void unknownDocumentTypeLeavesItUnconfigured(@TempDir Path jsonDirectory) throws Exception {
        TimeMlGrapher grapher = new TimeMlGrapher(null, null);
        assertFalse(grapher.configure(new String[]{jsonDirectory.toString(), "PhysicalCondition", "NoSuchType", "demo"}));
        assertThrows(IllegalStateException.class, grapher::graphTimeml);
    }
}
