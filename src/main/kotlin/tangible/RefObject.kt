/*
 * Wraps a nullable value in the inherited mutable argValue, so a callee can read and reassign what
 * the caller holds.
 */
package tangible

//----------------------------------------------------------------------------------------
//	RefObject
//
//	Holder emulating a C# ref parameter.
//----------------------------------------------------------------------------------------

class RefObject<T> : OutObject<T> {
    constructor(argValue: T?) : super(argValue)

    /**
     * An ordinary method rather than a constructor: it overwrites argValue with refArg, which may
     * be null.
     */
    fun RefObject(refArg: T?) {
        argValue = refArg
    }
}
