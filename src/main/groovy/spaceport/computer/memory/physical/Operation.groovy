/*
 * Builds result objects that record whether an operation succeeded, with an optional reason, new
 * object id, revision tag or error text. Each static factory creates a fresh Operation, sets ok
 * and the relevant fields, and passes the reason to Command.success or Command.error before
 * returning it, so building a result also reports it. Callers then test the outcome with
 * wasSuccessful or render it as JSON through toString.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.databind.ObjectMapper

import spaceport.bridge.Command

/**
 * An object that holds information on the outcome of an operation.
 */
class Operation {
    /* If the operation was completed with out any errors. */
    def ok

    /* The reason that the operation is successful or unsuccessful. */
    def reason

    /* If the operation created a new object, the id of that object. */
    def id

    /* If the operation generated a new revision, the new revision tag. */
    def rev

    /* If the operation returned a general error. */
    def error

    /**
     * Returns an Operation with ok as true and reason as the passed string.
     * @param reason The reason this success occurred.
     * @return An Operation depicting success.
     */
    public static Operation success(String reason = 'Operation was completed without errors.') {
        Operation op = new Operation()
        op.ok = true
        op.reason = reason
        // Reporting happens on every call, even if the caller discards the returned Operation.
        Command.success(reason)
        op
    }

    /**
     * Returns an Operation with ok as true, id as the passed string, and reason as the passed string.
     * @param id The id of the newly created object
     * @param reason The reason this success occurred.
     * @return An Operation depicting success.
     */
    public static Operation successWithId(String id, String reason = "${id} was completed without errors.") {
        // With no reason given, the default embeds the id, so id "abc" yields the reason "abc was
        // completed without errors.".
        Operation op = new Operation()
        op.ok = true
        op.id = id
        op.reason = reason
        Command.success(reason)
        op
    }
    
    /**
     * Returns an Operation with ok as false and reason as the passed reason string.
     * @param reason The reason this failure occurred.
     * @return An Operation depicting failure.
     */
    public static Operation failure(String reason = 'Operation failed.') {
        Operation op = new Operation()
        op.ok = false
        op.reason = reason
        // Failures go to Command.error rather than Command.success, which keeps the report in step
        // with ok being false.
        Command.error(reason)
        op
    }
    /**
     * Returns an Operation with ok as false, error as the string, and reason as the reason string.
     * @param error The error that occurred.
     * @param reason The reason this failure occurred.
     * @return An Operation depicting failure.
     */
    public static Operation failureWithError(String error, String reason = ('Operation failed.')) {
        Operation op = new Operation()
        op.ok = false
        op.error = error
        op.reason = reason
        // Only the reason is reported; the error string is stored on the object but not passed to
        // Command.
        Command.error(reason)
        op
    }

    /**
     * Detects if the current Operation was successful.
     * @return true if the operation was successful, otherwise false.
     */
    public boolean wasSuccessful() {
        // Compares with == instead of relying on Groovy truth, so an Operation whose ok was never
        // set (null) counts as unsuccessful.
        ok == true
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper()

        try {
            // Jackson builds the JSON from the object's properties; any serialization failure is
            // printed and the method falls through to return null instead of throwing.
            return mapper.writeValueAsString(this)
        } catch (Exception e) {
            e.printStackTrace()
        }

        null
    }
}
