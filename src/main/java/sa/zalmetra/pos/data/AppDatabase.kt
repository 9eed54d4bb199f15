/*
 * Holds the database version number as a compile-time constant.
 */
package sa.zalmetra.pos.data

const val DATABASE_VERSION = 48
