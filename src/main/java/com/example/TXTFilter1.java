/*
 * Accepts file names ending in .dat, case-sensitively, for readSelectedDirectory1.
 */
package com.example;

import java.io.File;
import java.io.FilenameFilter;

 class TXTFilter1 implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.endsWith(".dat");
    }
}
