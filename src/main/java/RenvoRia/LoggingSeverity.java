/*
 * Lists six logging severities, from ExtraDebug up to Fatal.
 */
package RenvoRia;

public enum LoggingSeverity {
    ExtraDebug, Debug, Info, Warning, Error, Fatal;
}
