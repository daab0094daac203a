/*
 * Named place-granularity levels from ADDRESS up through COUNTRY, with VOID last.
 */
package com.obdarel.filemanager.picturegrouping;

enum AdminLevel {
    ADDRESS,
    LOCALITY,
    SUBREGION,
    REGION,
    COUNTRY,
    VOID,
}
