/*
 * Checks that Operation results print their success message to standard out without colour tags
 * and render as JSON with five fields.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonSlurper
import org.junit.jupiter.api.Test

class OperationTest {

    @Test
    void resultsReportWithoutTagsAndRenderAsJson() {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // Standard out is swapped to capture the message, and restored in finally.
        System.setOut(new PrintStream(out, true))
        try {
            assert Operation.successWithId('abc').wasSuccessful()
        } finally {
            System.setOut(saved)
        }
        assert out.toString().trim() == 'abc was completed without errors.'

        def failed = Operation.failureWithError('conflict', 'Document update conflict.')
        // A default Operation also counts as unsuccessful.
        assert !failed.wasSuccessful() && !new Operation().wasSuccessful()
        assert new JsonSlurper().parseText(failed.toString()) == [ok: false, reason: 'Document update conflict.', id: null, rev: null, error: 'conflict']
    }
}
