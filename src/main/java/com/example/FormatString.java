package com.example;

public class FormatString 
{
     private String stence;
     private String fN;
    public  FormatString ( String sentence_, String fontName_ )
    {
        stence = sentence_;
        fN = fontName_; 
    }///FormatString
    /**
     * Starts with empty strings, so the getters return null only after a setter is given null.
     */
    public  FormatString ()
    {
        stence = "";
        fN = "";
    }///FormatString
      
    /**
     * Copies the whole sentence to an array on every call; an index outside 0..length-1 throws.
     */
    public char getCharacter (int index)
    {
        char[] car = stence.toCharArray();
        return  car[index] ;
    }///getCharacter
      
    public String getsentence ()
    {
        return  stence ;
    }///getsentence
    public void setsentence (String Value)
    {
        stence =  Value;
    }///setsentence
     
    public String getfontName ()
    {
        return  fN ;
    }///getfontName
    public void setfontName (String Value)
    {
        fN =  Value;
    }///setfontName
      
}///FormatString
