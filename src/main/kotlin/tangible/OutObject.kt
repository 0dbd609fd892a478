package tangible

//----------------------------------------------------------------------------------------
//	OutObject
//
//	Holder emulating a C# out parameter.
//----------------------------------------------------------------------------------------

open class OutObject<T>(var argValue: T?)
