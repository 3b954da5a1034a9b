/*
 * Accepts file names ending in .map, case-sensitively, to list the mapping tables.
 */
package com.example;

import java.io.File;
import java.io.FilenameFilter;

 class TXTFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.endsWith(".map");
    }
}
