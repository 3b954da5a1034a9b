/*
 * Pairs a text string with a font name behind plain getters and setters; the no-argument
 * constructor starts both as empty strings.
 */
package com.example;

public class FormatString 
{
     private String sentence;
     private String fontName;
    public  FormatString ( String sentence_, String fontName_ )
    {
        sentence = sentence_;
        fontName = fontName_; 
    }///FormatString
    public  FormatString ()
    {
        sentence = "";
        fontName = "";
    }///FormatString
      
    public char getCharacter (int index)
    {
        // Copies the whole string to an array on each call; an index outside the string throws
        // ArrayIndexOutOfBoundsException.
        char[] car = sentence.toCharArray();
        return  car[index] ;
    }///getCharacter
      
    public String getsentence ()
    {
        return  sentence ;
    }///getsentence
    public void setsentence (String Value)
    {
        sentence =  Value;
    }///setsentence
     
    public String getfontName ()
    {
        return  fontName ;
    }///getfontName
    public void setfontName (String Value)
    {
        fontName =  Value;
    }///setfontName
      
}///FormatString
