// Stand-in for the host platform (kd.bos): the level of an operation message, written from the plug-ins' calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, FatalError
}
