/*
 * Loads the character mapping tables for the Lao conversion and rewrites text with them. The
 * constructor finds the Mapping folder, lists its .map files into files and builds one Hashtable
 * per file in fontmap, so it must finish before conversion is called. conversion then picks the
 * table for a 1-based group number and replaces each mapped character with one or two characters.
 */
package com.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class ConversionController  {

    private  File directory;
    private  File[] files;
    private  File file;
    /**
     * One table per .map file, indexed in the order listFiles returned the files; room for up to
     * 25 tables. Keys are Integer character codes, values are int[2] replacement pairs.
     */
    Hashtable[] fontmap;
    Hashtable fontgroup;
    /**
     * Scratch value holding the key of the line being parsed in CreateHashtableForFontCode.
     */
    int code;

    public ConversionController() throws Exception {
          try {
            String path = "C:/Program Files/Lao OpenOffice Plugin/Mapping";
            directory = new File(path);

            // C: is tried first and D: only when C: is missing; if neither exists, files and
            // fontmap stay null and conversion throws an IOException.
            if(!directory.exists())
            {
                // fall back to the mapping folder on drive D:
                directory = new File("D:/Program Files/Lao OpenOffice Plugin/Mapping");  
            }

            if (directory.exists() && directory.isDirectory()) {
                readSelectedDirectory();
                CreateHashtableForFontCode();
            }
        }///Try
          catch(Exception ex) {
            // Any failure, including a parse error in a map line, is rethrown as a plain Exception
            // that keeps only the message.
            throw new Exception(ex.getMessage());
        }
    }

    public void readSelectedDirectory() {
        System.out.println("Now Working in: " + directory.getAbsolutePath());
        // Only names ending in .map are kept; listFiles gives null if the folder cannot be listed.
        files = directory.listFiles(new TXTFilter());

    }

    public void readSelectedDirectory1() {
        System.out.println("Now Working in: " + directory.getAbsolutePath());
        // Lists the .dat files into files instead, replacing the .map listing.
        files = directory.listFiles(new TXTFilter1());

    }

    // Each map file line is "code:replacement[+second]" in hex; one table per file
    private void CreateHashtableForFontCode() throws IOException {
        fontmap = new Hashtable[25];
        int i = 0;
        for (File input : files) {
            fontmap[i] = new Hashtable();
            try (BufferedReader in = new BufferedReader(new FileReader(input))) {
                String text = "";
                while ((text = in.readLine()) != null) {
                    String[] temp = null;
                    // Lines of one character or none are skipped, so blank lines may stand between
                    // entries.
                    if (text.length() > 1) {
                        // Example: "61:100+101" splits to ["61","100","101"], mapping key 0x61 to
                        // {0x100, 0x101}; "61:100" leaves val[1] at 0, meaning there is no second
                        // character.
                        temp = text.split("[:+]");
                        int[] val = new int[2];
                        val[0] = 0;
                        val[1] = 0;
                        code = Integer.parseInt(temp[0], 16);
                        val[0] = Integer.parseInt(temp[1], 16);
                        if (temp.length > 2) {
                            val[1] = Integer.parseInt(temp[2], 16);
                        }
                        // A repeated code in the same file replaces the earlier entry.
                        fontmap[i].put(code, val);
                    }
                }//While
            }///Try
            catch (IOException e) {
                e.printStackTrace(System.err);
                System.out.println("Maps Loded Error");
                throw e;
            }//catch
            // Table positions stay aligned with file order.
            i++;
        }//For
    }

    public String conversion(String text,int group) throws IOException {

        int i = 0;
        String result = "";
        int[] val = new int[2];
        if (fontmap == null)
            throw new IOException("No Mapping folder on C: or D:");
        
        while (i < text.length()) {
            // Newline characters are dropped from the result, not copied.
            if (!(text.charAt(i) == '\n')) {
                // Group 1 reads fontmap[0], so group must run from 1 to the number of loaded
                // tables.
                if (fontmap[group - 1].containsKey((int) text.charAt(i))) {
                    val = (int[]) fontmap[group - 1].get((int) text.charAt(i));
                    result += (char) val[0];
                    // A second value of 0 marks an entry with a single replacement character.
                    if (val[1] != 0) {
                        result += (char) val[1];
                    }
                } //if
                else {
                    // Characters without an entry are copied unchanged.
                    result += text.charAt(i);
                }
            }//if newLine
            i++;
        }//while
        return result;
         
    }//conversion


}//ConversionController
