/*
 * One timeline record; every field, including the timestamp string, is nullable.
 */
package bj.aiwibi.livreur

data class TimelineEntry(val at: String?, val from: String?, val to: String?, val action: String?, val note: String?)
